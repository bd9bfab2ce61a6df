package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.MonumentLayout;
import com.jalberen.legendarybosses.monument.MonumentTrial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * THE BLACKBONE'S CAMP. A soul-soil field crossed by nether brick paths, with
 * four standards (a nether brick fence pole carrying a black banner) around the
 * centre. While any standard stands, it sends surges of ash toward the nearest
 * fighter, hurting and withering those caught in them, and heals the boss when
 * it stays close.
 *
 * <p>Breaking a standard's pole or banner topples it; once every standard has
 * fallen, no new surges are sent and the healing stops.</p>
 */
public class WitherCampDomain extends Domain {

    public static final Block STANDARD_POLE = Blocks.NETHER_BRICK_FENCE;
    public static final Block STANDARD_TOP = Blocks.BLACK_BANNER;
    private static final double STANDARD_RADIUS = 12.0;
    private static final int STANDARDS = 4;

    private static final int SURGE_INTERVAL = 120; // 6s between volleys
    private static final double SURGE_SPEED = 1.25; // blocks per tick
    private static final double SURGE_LENGTH = 26.0;
    private static final float SURGE_DAMAGE = 7f;
    private static final int SURGE_WITHER_TICKS = 80;
    private static final double RALLY_RANGE = 6.0;
    private static final float RALLY_SHARE = 0.004f; // of max health per second

    /** One standard: nether brick fence pole with a banner on top. */
    private static final class Standard {
        final BlockPos pole;
        boolean standing = true;

        Standard(BlockPos pole) {
            this.pole = pole;
        }

        BlockPos top() {
            return pole.above();
        }
    }

    /** A crawling ash lane: spawn, heading, and the fighters it has hit. */
    private static final class Surge {
        final Vec3 from;
        final Vec3 dir;
        final Set<ServerPlayer> hit = new HashSet<>();
        double run;

        Surge(Vec3 from, Vec3 dir) {
            this.from = from;
            this.dir = dir;
        }
    }

    private final List<Standard> standards = new ArrayList<>();
    private final List<Surge> surges = new ArrayList<>();
    private int surgeCooldown = 100;
    private int next;
    private int age;

    public WitherCampDomain(MonumentTrial trial) {
        super(trial);
    }

    @Override
    protected void layout(List<Change> changes) {
        for (BlockPos pos : ring(0, 20.5)) {
            // A coordinate hash, so the same block always gets the same material when the layout
            // is rebuilt. noise is 0..15.
            long h = pos.getX() * 3129871L ^ pos.getZ() * 116129781L;
            h = h * h * 42317861L + h * 11;
            int noise = (int) ((h >> 16) & 0xF);
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            BlockState state;
            // The paths are the 3-wide strips where |dx| <= 1 or |dz| <= 1. 3/16 of their blocks
            // are cracked.
            if (Math.abs(dx) > 1 && Math.abs(dz) > 1) {
                // Mostly soul soil, with patches of coarse dirt, blackstone and soul sand.
                state = noise < 8 ? Blocks.SOUL_SOIL.defaultBlockState()
                        : noise < 12 ? Blocks.COARSE_DIRT.defaultBlockState()
                                : noise < 14 ? Blocks.BLACKSTONE.defaultBlockState()
                                        : Blocks.SOUL_SAND.defaultBlockState();
            } else {
                // Nether brick paths along both axes through the centre, some cracked.
                state = noise < 3 ? Blocks.CRACKED_NETHER_BRICKS.defaultBlockState()
                        : Blocks.NETHER_BRICKS.defaultBlockState();
            }
            changes.add(new Change(pos, state));
        }
    }

    @Override
    protected ParticleOptions waveParticle() {
        return ParticleTypes.ASH;
    }

    @Override
    protected void rise(AbstractLegendBoss boss) {
        // Four standards, evenly spaced around the centre.
        for (int i = 0; i < STANDARDS; i++) {
            // Angles 45, 135, 225 and 315.
            double angle = i * 360.0 / STANDARDS + 45;
            BlockPos floor = floorAt(angle, STANDARD_RADIUS);
            Standard standard = new Standard(floor.above());
            weakPoint(standard.pole, STANDARD_POLE.defaultBlockState());
            weakPoint(standard.top(), STANDARD_TOP.defaultBlockState());
            standards.add(standard);
            level.sendParticles(ParticleTypes.ASH,
                    standard.top().getX() + 0.5, standard.top().getY() + 1.0,
                    standard.top().getZ() + 0.5, 30, 0.4, 0.6, 0.4, 0.0);
        }
        level.playSound(null, center, SoundEvents.WITHER_SKELETON_AMBIENT,
                SoundSource.HOSTILE, 3.0f, 0.4f);
    }

    @Override
    public void tick(AbstractLegendBoss boss, List<ServerPlayer> fighters) {
        age++;

        // Surges already launched keep travelling even after the standards fall.
        tickSurges(boss, fighters);

        List<Standard> standing = new ArrayList<>();
        for (Standard standard : standards) {
            if (!standard.standing) {
                continue;
            }
            if (level.getBlockState(standard.pole).is(STANDARD_POLE)
                    && level.getBlockState(standard.top()).is(STANDARD_TOP)) {
                standing.add(standard);
                if (age % 8 == 0) {
                    level.sendParticles(ParticleTypes.ASH,
                            standard.top().getX() + 0.5, standard.top().getY() + 1.4,
                            standard.top().getZ() + 0.5, 3, 0.2, 0.3, 0.2, 0.0);
                }
                continue;
            }
            // Topples when either the pole or the banner no longer matches.
            topple(standard); // pole or banner is gone
        }
        if (standing.isEmpty()) {
            return; // no standards left: no new surges, no healing
        }

        // Each interval the next standing standard sends a surge toward the
        // nearest fighter.
        if (!fighters.isEmpty() && --surgeCooldown <= 0) {
            surgeCooldown = SURGE_INTERVAL;
            // Round robin over the standards still up, so the order shifts as standards fall.
            Standard standard = standing.get(next++ % standing.size());
            Vec3 from = Vec3.atBottomCenterOf(standard.pole);
            ServerPlayer aim = fighters.stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(from)))
                    .orElse(null);
            if (aim != null) {
                Vec3 d = new Vec3(aim.getX() - from.x, 0, aim.getZ() - from.z);
                // A fighter straight above the pole gives a zero heading, which cannot be
                // normalized. That volley is skipped, but the cooldown is still reset.
                if (d.lengthSqr() > 1.0E-4) {
                    surges.add(new Surge(from, d.normalize()));
                    level.playSound(null, standard.pole, SoundEvents.WITHER_SHOOT,
                            SoundSource.HOSTILE, 1.2f, 0.6f);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 2.0,
                            from.z, 10, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }

        if (age % 20 == 0) {
            // The first standing standard within range heals the boss.
            for (Standard standard : standing) {
                Vec3 top = Vec3.atCenterOf(standard.top());
                if (boss.position().distanceToSqr(top) <= RALLY_RANGE * RALLY_RANGE) {
                    // Heals once per second however many standards are in range. At 300 max health
                    // that is 1.2 per second.
                    boss.heal(boss.getMaxHealth() * RALLY_SHARE);
                    line(ParticleTypes.ASH, top, boss.position().add(0, 1.2, 0), 0.6);
                    break;
                }
            }
        }
    }

    /** Ticks every live surge: advance, mark the path, and hit whoever stands in it. */
    private void tickSurges(AbstractLegendBoss boss, List<ServerPlayer> fighters) {
        Iterator<Surge> iterator = surges.iterator();
        while (iterator.hasNext()) {
            Surge surge = iterator.next();
            surge.run += SURGE_SPEED;
            Vec3 p = surge.from.add(surge.dir.scale(surge.run));
            if (surge.run > SURGE_LENGTH
                    || MonumentLayout.horizontalDistance(center, p) > 20.0) {
                iterator.remove();
                continue;
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.3, p.z,
                    3, 0.3, 0.1, 0.3, 0.01);
            level.sendParticles(ParticleTypes.ASH, p.x, p.y + 0.5, p.z, 6, 0.4, 0.3, 0.4, 0.0);
            for (ServerPlayer player : fighters) {
                // 2.6 is about 1.61 squared. The distance test runs first, so a fighter is
                // recorded only when in range, and add() returning false stops a second hit from
                // the same surge.
                if (player.position().distanceToSqr(p) < 2.6 && surge.hit.add(player)) {
                    hit(player, boss, SURGE_DAMAGE);
                    // Wither II for 80 ticks (4 seconds), credited to the boss.
                    player.addEffect(new MobEffectInstance(MobEffects.WITHER,
                            SURGE_WITHER_TICKS, 1), boss);
                }
            }
        }
    }

    private void topple(Standard standard) {
        standard.standing = false;
        // Banner first, then the pole it stands on.
        restore(List.of(standard.top(), standard.pole));
        Vec3 at = Vec3.atCenterOf(standard.pole);
        level.sendParticles(ParticleTypes.ASH, at.x, at.y + 0.5, at.z, 30, 0.3, 0.6, 0.3, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.03);
        level.playSound(null, standard.pole, SoundEvents.WITHER_SKELETON_DEATH,
                SoundSource.HOSTILE, 1.2f, 0.6f);
        long left = standards.stream().filter(s -> s.standing).count();
        if (left > 0) {
            tell("blackbone.vent", ChatFormatting.GOLD, left);
        } else {
            tell("blackbone.broken", ChatFormatting.GOLD);
        }
    }
}
