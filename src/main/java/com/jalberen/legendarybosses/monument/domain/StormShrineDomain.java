package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.MonumentTrial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.phys.Vec3;

/**
 * THE STORM'S SHRINE. Four netherrack pillars topped with fire stand around the
 * arena, each carrying redstone wall torches on its sides. While any pillar
 * stands, the boss keeps resistance, lightning strikes are marked under random
 * fighters and fall after a short warning, and the boss now and then teleports
 * onto a standing pillar.
 *
 * <p>Knocking off all torches of a pillar topples it; once every pillar has
 * fallen, the shrine's effects stop.</p>
 */
public class StormShrineDomain extends Domain {

    private static final double PILLAR_RADIUS = 13.0;
    private static final int[] PILLAR_ANGLES = {45, 135, 225, 315};
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST};
    private static final int STRIKE_WARNING = 30;
    private static final double STRIKE_RADIUS = 2.2;
    private static final float STRIKE_DAMAGE = 7f;

    /** One standing pillar: fire, its core, the torches on it, and the floor plinth. */
    private static final class Pillar {
        final BlockPos core;
        final List<BlockPos> torches = new ArrayList<>();
        boolean standing = true;

        Pillar(BlockPos core) {
            this.core = core;
        }

        /**
         * Listed top-down: the fire and torches come before the core they rest on, then the core,
         * then the plinth below it.
         */
        List<BlockPos> blocks() {
            List<BlockPos> all = new ArrayList<>();
            all.add(core.above());
            all.addAll(torches);
            all.add(core);
            all.add(core.below());
            return all;
        }
    }

    /** Marked ground a lightning bolt will fall on. */
    private static final class Strike {
        final Vec3 at;
        int ticks = STRIKE_WARNING;

        Strike(Vec3 at) {
            this.at = at;
        }
    }

    private final List<Pillar> pillars = new ArrayList<>();
    private final List<Strike> strikes = new ArrayList<>();
    /**
     * First strike comes 100 ticks into the fight and the first teleport 200 ticks in.
     */
    private int strikeCooldown = 100;
    private int blinkCooldown = 200;
    private int age;

    public StormShrineDomain(MonumentTrial trial) {
        super(trial);
    }

    @Override
    protected void layout(List<Change> changes) {
        // Netherrack on the rim, and a gold ring around a netherrack centre block.
        for (BlockPos pos : ring(18, 19.5)) {
            changes.add(new Change(pos, Blocks.NETHERRACK.defaultBlockState()));
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                changes.add(new Change(center.offset(dx, 0, dz),
                        dx == 0 && dz == 0 ? Blocks.NETHERRACK.defaultBlockState()
                                : Blocks.GOLD_BLOCK.defaultBlockState()));
            }
        }
    }

    @Override
    protected ParticleOptions waveParticle() {
        return ParticleTypes.FLAME;
    }

    @Override
    protected void rise(AbstractLegendBoss herobrine) {
        // A thunderstorm over the monument for the trial.
        level.setWeatherParameters(0, 20 * 60 * 30, true, true);

        // Fire on the centre block.
        fixed(center.above(), Blocks.FIRE.defaultBlockState(), false);

        for (int angle : PILLAR_ANGLES) {
            BlockPos floor = floorAt(angle, PILLAR_RADIUS);
            // Plinth one block above the floor, core two above, fire three above.
            Pillar pillar = new Pillar(floor.above(2));
            // The gilded plinth, hard into the floor.
            fixed(floor.above(1), Blocks.GOLD_BLOCK.defaultBlockState(), false);
            // Netherrack core with fire on top.
            fixed(pillar.core, Blocks.NETHERRACK.defaultBlockState(), false);
            fixed(pillar.core.above(), Blocks.FIRE.defaultBlockState(), false);

            // Things to hit: a redstone wall torch on every side, to knock down.
            for (Direction side : SIDES) {
                BlockPos torch = pillar.core.relative(side);
                if (weakPoint(torch, Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                        .setValue(RedstoneWallTorchBlock.FACING, side))) {
                    pillar.torches.add(torch);
                }
            }
            pillars.add(pillar);

            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                // Visual only, so the bolt itself does no harm. Strike damage is applied by hand
                // below.
                bolt.moveTo(Vec3.atBottomCenterOf(pillar.core.above()));
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }
    }

    @Override
    public void tick(AbstractLegendBoss herobrine, List<ServerPlayer> fighters) {
        age++;

        // Pillar health: a pillar whose torches are all knocked off topples.
        int standing = 0;
        for (Pillar pillar : pillars) {
            if (!pillar.standing) {
                continue;
            }
            // Torches no longer in the world are dropped. If weakPoint placed none, the list
            // starts empty and the pillar topples on the first tick.
            pillar.torches.removeIf(b -> !level.getBlockState(b).is(Blocks.REDSTONE_WALL_TORCH));
            if (pillar.torches.isEmpty()) {
                topple(pillar);
                continue;
            }
            standing++;
            if (age % 10 == 0) {
                line(ParticleTypes.SMALL_FLAME, Vec3.atCenterOf(pillar.core.above()),
                        herobrine.position().add(0, 1.0, 0), 0.8);
            }
        }
        // With every pillar down there is no resistance, no striking and no teleport. Pending
        // strikes were already cleared in topple.
        if (standing == 0) {
            return;
        }

        // Resistance for the boss while any pillar stands.
        if (age % 20 == 0) {
            // 40-tick Resistance I, renewed every 20 ticks so it never lapses, ambient and without
            // particles.
            herobrine.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, true, false));
        }

        // The striking: marked ground, then the bolt falls.
        if (!fighters.isEmpty() && --strikeCooldown <= 0) {
            // Four pillars give 90 ticks between strikes and one pillar gives 135.
            strikeCooldown = 150 - standing * 15; // more pillars, faster strikes
            ServerPlayer victim = fighters.get(random.nextInt(fighters.size()));
            strikes.add(new Strike(victim.position()));
            level.playSound(null, victim.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.0f, 0.5f);
        }
        Iterator<Strike> iterator = strikes.iterator();
        while (iterator.hasNext()) {
            Strike strike = iterator.next();
            // A strike added this tick is counted down in the same loop, so its bolt falls 30
            // ticks after it is marked. Sparks show on even ticks only.
            if (--strike.ticks > 0) {
                if (strike.ticks % 2 == 0) {
                    // The ring shrinks as the strike nears, from the full 2.2 at 30 ticks left to
                    // 0.88 near zero. At 15 ticks it is 2.2 * (0.4 + 0.3) = 1.54.
                    double r = STRIKE_RADIUS * (0.4 + 0.6 * strike.ticks / STRIKE_WARNING);
                    for (int i = 0; i < 12; i++) {
                        // Twelve sparks, 30 degrees apart, with the ring turning 0.2 radians per
                        // tick.
                        double a = i * Math.PI / 6.0 + strike.ticks * 0.2;
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                strike.at.x + Math.cos(a) * r, strike.at.y + 0.1,
                                strike.at.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
                    }
                }
                continue;
            }
            // A visual-only bolt; damage falls on fighters inside the marked area.
            iterator.remove();
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(strike.at);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            for (ServerPlayer player : fighters) {
                // The bound is STRIKE_RADIUS squared (2.2 * 2.2). The distance is 3D, so the vertical
                // check only bounds how far above or below the mark a fighter may be.
                if (player.position().distanceToSqr(strike.at) <= STRIKE_RADIUS * STRIKE_RADIUS
                        && Math.abs(player.getY() - strike.at.y) < 3) {
                    hit(player, herobrine, STRIKE_DAMAGE);
                    player.igniteForSeconds(3);
                }
            }
        }

        // The boss now and then teleports onto a random standing pillar and regenerates.
        if (--blinkCooldown <= 0 && !herobrine.isMidMove() && herobrine.getTarget() != null) {
            // Waits 260 to 339 ticks until the next teleport.
            blinkCooldown = 260 + random.nextInt(80);
            List<Pillar> lit = pillars.stream().filter(p -> p.standing).toList();
            // lit cannot be empty here, because standing > 0 this tick and pillars only topple in
            // the loop above.
            Pillar to = lit.get(random.nextInt(lit.size()));
            Vec3 from = herobrine.position();
            Vec3 dest = Vec3.atBottomCenterOf(to.core.above());
            level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 1, from.z,
                    30, 0.3, 0.8, 0.3, 0.03);
            herobrine.teleportTo(dest.x, dest.y, dest.z);
            herobrine.getNavigation().stop();
            // Regeneration II for 60 ticks.
            herobrine.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, true, false));
            level.sendParticles(ParticleTypes.FLAME, dest.x, dest.y + 1, dest.z,
                    40, 0.3, 0.8, 0.3, 0.05);
            level.playSound(null, to.core, SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 1.5f, 0.5f);
            level.playSound(null, to.core, SoundEvents.FIRECHARGE_USE,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
        }
    }

    private void topple(Pillar pillar) {
        pillar.standing = false;
        restore(pillar.blocks());
        Vec3 at = Vec3.atCenterOf(pillar.core);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 0.5, 0.8, 0.5, 0.0);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 12, 0.4, 0.4, 0.4, 0.0);
        level.playSound(null, pillar.core, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.2f, 0.7f);
        long left = pillars.stream().filter(p -> p.standing).count();
        if (left > 0) {
            tell("herobrine.pillar", ChatFormatting.GOLD, left);
        } else {
            // Pending strikes are cancelled.
            strikes.clear();
            tell("herobrine.broken", ChatFormatting.GOLD);
        }
    }

    @Override
    public void end() {
        super.end();
        // Clear weather for 6000 ticks (5 minutes) after the trial, with rain and thunder off.
        level.setWeatherParameters(6000, 0, false, false);
    }
}
