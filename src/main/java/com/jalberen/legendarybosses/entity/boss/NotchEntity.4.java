package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.event.CreationBlocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Notch, fought over three phases: Creator, Architect and Creative.
 */
public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    /**
     * Order matters, because fireArrow adds the ordinal to arrow damage.
     */
    public enum Phase {CREATOR, ARCHITECT, CREATIVE}

    /**
     * Piston Crush.
     *
     * <p>Pistons flank the target's predicted ground point and snap in; anything caught
     * between a pair is struck, slowed and launched upward.
     */
    private boolean tickPistonCrush(ServerLevel level, LivingEntity t, int a) {
        // Creative doubles the rigs — four pistons pinning you from four sides.
        int rigs = creative() ? 2 : 1;
        final int WARN = 26;
        if (a == 0) {
            faceTowards(t);
            anim("command");
            Vec3 goal = onGround(level, lead(t, 10));
            // Kept in a field because later ticks read it, and they rely on tick 0 having run.
            moveDest = goal;
            // The rig's axis runs from him toward the goal.
            Vec3 h = horizontal(goal.subtract(position()));
            // A near-zero offset gives no usable axis, so his facing is used instead.
            moveDir = h.lengthSqr() < 1.0E-4 ? forward() : h.normalize();
            level.playSound(null, blockPosition(), SoundEvents.LEVER_CLICK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        for (int r = 0; r < rigs; r++) {
            // Rig r starts 12 ticks after the previous one, and all its events are timed from s.
            int s = r * 12; // staggered strike times
            Vec3 spot = moveDest;
            // Second rig crosses the first.
            Vec3 dir = r == 0 ? moveDir : new Vec3(-moveDir.z, 0, moveDir.x);
            Vec3 across = new Vec3(-dir.z, 0, dir.x);
            if (a == s) {
                // Telegraph: pistons, redstone lines and warning tiles.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 piston = spot.add(across.scale(side * 4.5)).add(0, 1.5, 0);
                    Vector3f facing = DisplayFx.vec(across.scale(-side));
                    nfx().piston(piston, facing, 3.0f, WARN, WARN + 12, WARN + 22);
                    nfx().redstoneLine(onGround(level, position()),
                            onGround(level, spot.add(across.scale(side * 4.5))), 3, WARN - 2, WARN + 4);
                }
                for (int i = -1; i <= 1; i++) {
                    nfx().tile(spot.add(across.scale(i * 2.0)), 1.9f,
                            Blocks.RED_CONCRETE.defaultBlockState(),
                            Blocks.REDSTONE_BLOCK.defaultBlockState(), WARN + 2);
                }
                level.playSound(null, BlockPos.containing(spot), SoundEvents.PISTON_CONTRACT,
                        SoundSource.HOSTILE, 2.0F, 0.5F);
            }
            // The extend sound plays two ticks before the crush at s + WARN + 1.
            if (a == s + WARN - 1)
                level.playSound(null, BlockPos.containing(spot), SoundEvents.PISTON_EXTEND,
                        SoundSource.HOSTILE, 3.0F, 0.6F);
            if (a == s + WARN + 1) { // THE CRUSH
                pulse(2);
                level.playSound(null, BlockPos.containing(spot), SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 2.5F, 0.5F);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.PISTON.defaultBlockState()),
                        spot.x, spot.y + 1.5, spot.z, 40, 0.6, 1.0, 0.6, 0.2);
                nfx().sparks(spot.add(0, 1.5, 0), 16, 2.5, 9);
                // Between the pairs: heavy, launches up, slowed.
                for (LivingEntity v : victims(new AABB(spot, spot).inflate(4, 3.5, 4))) {
                    Vec3 rel = horizontal(v.position().subtract(spot));
                    // Caught means within 3.2 blocks along the piston axis (the pistons stand at
                    // 4.5), within 1.8 across it, and from 1 below to 3 above the spot. strike is
                    // only tried once the box test passes, and the slow and launch follow only if
                    // it succeeds.
                    if (Math.abs(rel.dot(across)) < 3.2 && Math.abs(rel.dot(dir)) < 1.8
                            && v.getY() < spot.y + 3 && v.getY() > spot.y - 1 && strike(v, 2.0f)) {
                        v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                        v.setDeltaMovement(0, 0.9, 0);
                        // Makes the server send the new velocity to the client.
                        v.hurtMarked = true;
                    }
                }
            }
            if (a == s + WARN + 12)
                level.playSound(null, BlockPos.containing(spot), SoundEvents.PISTON_CONTRACT,
                        SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        // One rig ends at tick 44 and two at 56, both after the last crush at 27 or 39.
        return a >= (rigs - 1) * 12 + WARN + 18;
    }

    /** Per-move cooldowns. */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    /** Move to run next as part of a chain. */
    private Move chainNext;
    /**
     * Set at the start of a move and read on its later ticks. They hold only for the move that
     * last set them.
     */
    private Vec3 moveAnchor;
    private Vec3 moveDest;
    private Vec3 moveDir;
    /**
     * Holds TntBlast entries, which outlive the move that adds them.
     */
    private final List<Effect> effects = new ArrayList<>();
    private final List<BlockPos> moveBlocks = new ArrayList<>();

    private NotchFx nfx;

    /**
     * Cage.
     *
     * <p>Walls rise around the target layer by layer, then he leaps above the cage and
     * slams down into it. Part of the walls crumbles away afterwards.
     */
    private boolean tickCage(ServerLevel level, LivingEntity t, int a) {
        int radius = getPhase() == Phase.CREATOR ? 2 : 3;
        final int HEIGHT = 3;
        if (a == 0) {
            faceTowards(t);
            anim("place");
            BlockPos base = BlockPos.containing(t.getX(), groundY(level, t.getX(), t.getZ(), t.getY()),
                    t.getZ());
            moveDest = Vec3.atBottomCenterOf(base);
            // Only the edge of the square, and only where a block can go.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius || Math.abs(dz) == radius) {
                        for (int dy = 0; dy < HEIGHT; dy++) {
                            BlockPos pos = base.offset(dx, dy, dz);
                            // Only air or replaceable positions are recorded, so other blocks are
                            // left out of both placement and restore.
                            if (level.getBlockState(pos).isAir() || level.getBlockState(pos).canBeReplaced()) {
                                // Entries are only appended, so anything already in moveBlocks
                                // would be walled and restored too. Radius 2 gives 16 edge columns
                                // and radius 3 gives 24, three high, for at most 48 or 72
                                // positions.
                                moveBlocks.add(pos);
                            }
                        }
                    }
                }
            }
            nfx().gridSigil(moveDest, radius + 0.5f, 50, NotchFx.GOLD);
            level.playSound(null, base, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.5F, 1.4F);
        }
        Vec3 spot = moveDest;
        // One wall layer every two ticks.
        if (a == 6 || a == 8 || a == 10) {
            // Ticks 6, 8 and 10 map to layers 0, 1 and 2.
            int layer = (a - 6) / 2;
            BlockState wall = wallBlock();
            boolean placed = false;
            for (BlockPos pos : moveBlocks) {
                if (pos.getY() - BlockPos.containing(spot).getY() == layer) {
                    // A block gets the accent when x + z + layer is a multiple of 4. Java's signed
                    // remainder is still 0 for negative multiples, so the pattern holds at
                    // negative coordinates.
                    BlockState state = (pos.getX() + pos.getZ() + layer) % 4 == 0 ? accentBlock() : wall;
                    placed |= create(level, pos, state, 140, false);
                }
            }
            if (placed) {
                level.playSound(null, BlockPos.containing(spot), wall.getSoundType().getPlaceSound(),
                        SoundSource.HOSTILE, 1.8F, 0.8F + layer * 0.1F);
                pulse(1);
            }
        }
        if (a == 12) {
            anim("leap");
            moveAnchor = position();
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.HOSTILE, 1.5F, 0.5F);
            groundBurst(level, position(), 6);
        }
        // Arc up to a point above the cage.
        if (a >= 12 && a <= 26) {
            // f runs from 0 to 1 over ticks 12 to 26. The apex sits 2.5 above the higher of his
            // start and the point 7 above the cage floor.
            double f = (a - 12) / 14.0;
            Vec3 top = new Vec3(spot.x, spot.y + HEIGHT + 4.0, spot.z);
            Vec3 pos = NotchFx.parabola(moveAnchor, top, Math.max(moveAnchor.y, top.y) + 2.5, f);
            setPos(pos.x, pos.y, pos.z);
            setDeltaMovement(Vec3.ZERO);
            faceTowards(t);
        }
        if (a == 30) {
            stopTriggeredAnim("action", "leap");
            anim("air_slam");
        }
        // Drop straight down into the cage.
        if (a > 30 && a <= 33) {
            // Ticks 31, 32 and 33 give f = 1/3, 2/3 and 1, a three-tick drop from 7 above the
            // floor. From 27 to 30 he hangs in place with gravity off.
            double f = (a - 30) / 3.0;
            setPos(spot.x, Mth.lerp(f, spot.y + HEIGHT + 4.0, spot.y), spot.z);
            setDeltaMovement(Vec3.ZERO);
        }
        if (a == 33) { // THE SLAM
            // Gravity comes back only outside Creative.
            setNoGravity(creative());
            pulse(2);
            level.playSound(null, blockPosition(), (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.4F, 0.8F);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
            nfx().slashArc(chest(), getYRot(), 90.0f, 3.0f, 10.0f, 170.0f, 2, 6, 1.0f);
            nfx().cracks(spot, 10, 1.5, radius + 1.5, 34);
            nfx().ring(spot, 0.4f, radius + 2.0f, 6, NotchFx.GOLD, 0.35f);
            nfx().sparks(spot.add(0, 0.5, 0), 18, 3.0, 10);
            groundBurst(level, spot, 14);
            // The hit box reaches 0.6 past the walls.
            for (LivingEntity v : victims(new AABB(spot, spot).inflate(radius + 0.6, 3.0, radius + 0.6))) {
                if (strike(v, 1.8f)) {
                    Vec3 away = horizontal(v.position().subtract(spot));
                    // A victim on the centre has no direction away, so he knocks along his facing.
                    knock(v, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.4, 0.7);
                    mined(level, v);
                }
            }
        }
        if (a == 40) {
            for (BlockPos pos : moveBlocks) {
                // About one in three cage blocks still standing gets a crumble effect. restore
                // then runs over the whole list.
                if (CreationBlocks.isCreated(level, pos) && random.nextInt(3) == 0) {
                    nfx().crumble(Vec3.atCenterOf(pos), new BlockState[]{level.getBlockState(pos)}, 1, 1.5, 16);
                }
            }
            CreationBlocks.restore(level, moveBlocks);
            level.playSound(null, BlockPos.containing(spot), SoundEvents.STONE_BREAK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        return a >= 46;
    }

    /**
     * Dispenser Volley.
     *
     * <p>A ring of dispensers appears around the target, all facing it. Each fires a few
     * arrows in turn; a puff of smoke and a click come a few ticks before every shot.
     */
    private boolean tickDispensers(ServerLevel level, LivingEntity t, int a) {
        int count = creative() ? 8 : 6;
        int shots = 3;
        int spawnAt = 16;
        int interval = 14;
        // With six dispensers this is 16 + 12 + 42 + 6 = 76. The move returns six ticks earlier
        // (70, or 74 with eight), so the dispensers are still shown as the last arrows fly.
        int end = spawnAt + count * 2 + shots * interval + 6;
        if (a == 0) {
            faceTowards(t);
            anim("command");
            Vec3 center = onGround(level, t.position());
            for (int i = 0; i < count; i++) {
                // Each dispenser gets up to 0.2 radians of jitter, 6.5 blocks from the target's
                // ground point.
                double ang = i * Math.PI * 2.0 / count + random.nextDouble() * 0.2;
                // Alternating heights.
                Vec3 spot = center.add(Math.cos(ang) * 6.5, 1.4 + (i % 2) * 0.8, Math.sin(ang) * 6.5);
                // Spots are only appended here, so any left over would keep firing.
                moveSpots.add(spot);
                // Face the player.
                Vector3f face = DisplayFx.vec(horizontal(center.subtract(spot)).normalize());
                final Vec3 at = spot;
                // They pop in one after another, two ticks apart.
                later(i * 2, () -> {
                    nfx().facingBlock(Blocks.DISPENSER.defaultBlockState(), at,
                            face, 1.0f, end - a);
                    level.playSound(null, BlockPos.containing(at), SoundEvents.STONE_PLACE,
                            SoundSource.HOSTILE, 1.2F, 1.0F);
                });
            }
            level.playSound(null, blockPosition(), SoundEvents.LEVER_CLICK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        for (int i = 0; i < moveSpots.size(); i++) {
            Vec3 spot = moveSpots.get(i);
            for (int s = 0; s < shots; s++) {
                // Dispenser i fires at 16 + 2i + 14s, so the last of six fires at tick 54. Each
                // one appears at tick 2i, before its first tell at 12 + 2i.
                int fire = spawnAt + i * 2 + s * interval;
                if (a == fire - 4) { // the tell: a wisp from inside
                    tellParticles(level, ParticleTypes.SMOKE, spot.x, spot.y, spot.z,
                            4, 0.15, 0.15, 0.15, 0.01);
                    level.playSound(null, BlockPos.containing(spot), SoundEvents.DISPENSER_FAIL,
                            SoundSource.HOSTILE, 1.0F, 1.4F);
                }
                if (a == fire) fireArrow(level, spot, t);
            }
        }
        return a >= spawnAt + count * 2 + shots * interval;
    }

    /** Dispenser positions of the current move. */
    private final List<Vec3> moveSpots = new ArrayList<>();

    /** Loose one arrow out of a dispenser, aimed at the target's predicted mid-body. */
    private void fireArrow(ServerLevel level, Vec3 from, LivingEntity t) {
        Arrow arrow = new Arrow(level, from.x, from.y, from.z, new ItemStack(Items.ARROW), null);
        arrow.setOwner(this);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        // Phase order sets the damage: 3.5, 4.5 and 5.5.
        arrow.setBaseDamage(3.5 + getPhase().ordinal()); // harder in later phases
        Vec3 to = lead(t, 6).add(0, t.getBbHeight() * 0.5, 0).subtract(from);
        // Lifts the aim by 3% of the horizontal distance to offset arrow drop. At 6.5 blocks that
        // is about 0.2.
        arrow.shoot(to.x, to.y + to.horizontalDistance() * 0.03, to.z, 2.4f, 1.5f);
        if (creative()) arrow.igniteForSeconds(100);
        level.addFreshEntity(arrow);
        // Discard leftover arrows so nothing piles up.
        later(90, () -> { if (!arrow.isRemoved()) arrow.discard(); });
        level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 4, 0.1, 0.1, 0.1, 0.02);
        level.playSound(null, BlockPos.containing(from), SoundEvents.DISPENSER_LAUNCH,
                SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /**
     * Hotbar Volley — Notch flings blocks from his hotbar at the target.
     *
     * <p>Split across two "sweep" animations: the first throws up to five blocks, the
     * rest follow in the second. Later phases throw more blocks.
     */
    private boolean tickHotbarVolley(ServerLevel level, LivingEntity t, int a) {
        // Notch has a hotbar of his own OP blocks; he throws them at you.
        final int count = switch (getPhase()) {
            case CREATOR -> 4;
            case ARCHITECT -> 6;
            case CREATIVE -> 9;
        };
        // Shorter gap between throws in Creative.
        final int tight = creative() ? 2 : 3;
        if (a == 0 || (a == 16 && count > 5)) {
            faceTowards(t);
            anim("sweep");
        }
        boolean second = a >= 16;
        int start = second ? 19 : 3;
        int i = second ? 5 + (a - start) / tight : (a - start) / tight;
        // The first animation flings at most 5; the rest spill onto a second animation.
        int gate = Math.min(5, count);
        // The first batch must finish before tick 16, when second turns true. At gap 3 the fifth
        // throw lands on tick 15, so a longer gap would cut it off. In Creative (gap 2) the first
        // batch falls on ticks 3, 5, 7, 9 and 11, and the second on 19, 21, 23 and 25.
        if (!(second ? (a >= start && (a - start) % tight == 0 && i < count)
                : (a >= start && (a - start) % tight == 0 && i < gate))) {
            // nothing this tick
        } else {
            // Consecutive throws step four slots, offset by the entity's age so volleys start on
            // different blocks. HOTBAR must not be empty, or this divides by zero.
            int slot = (i * 4 + this.tickCount / 4) % HOTBAR.length;
            launchHotbarBlock(level, slot, t, creative() ? 10 : 12, true);
        }
        // Worked ends: Creator 3 + 4*3 + 8 = 23, Architect 19 + 1*3 + 6 = 28, Creative 19 + 4*2 +
        // 6 = 33.
        int end = count > 5 ? 19 + (count - 5) * tight + 6 : 3 + count * tight + 8;
        return a >= end;
    }

    /**
     * TNT Cannon.
     *
     * <p>A dispenser planted beside him fires TNT arcs at the target; each one lands,
     * primes and detonates through a {@link TntBlast} effect.
     */
    private boolean tickTntCannon(ServerLevel level, LivingEntity t, int a) {
        int shots = creative() ? 5 : 3;
        final int mount = 12, gap = 9;
        final int end = mount + shots * gap + 34;
        if (a == 0) {
            faceTowards(t);
            anim("place");
            // Beside him, low: a dispenser is something he PLANTED.
            moveAnchor = position().add(right().scale(1.8)).add(0, 0.6, 0);
            Vec3 aim = horizontal(t.position().subtract(moveAnchor));
            // A horizontal unit plus 0.7 up, normalised, gives about 35 degrees of elevation.
            aim = (aim.lengthSqr() < 1.0E-4 ? forward() : aim.normalize()).add(0, 0.7, 0).normalize();
            moveDir = aim;
            // The dispenser faces the horizontal aim.
            nfx().facingBlock(Blocks.DISPENSER.defaultBlockState(), moveAnchor,
                    DisplayFx.vec(horizontal(aim)), 1.2f, end);
            // An obsidian barrel along the aim.
            nfx().hingedBar(Blocks.OBSIDIAN.defaultBlockState(), moveAnchor,
                    DisplayFx.vec(aim), DisplayFx.vec(aim), 0.8f, 2.4f, 3, end, 0, end);
            Vec3 under = onGround(level, moveAnchor);
            nfx().part(Blocks.OBSIDIAN.defaultBlockState(), under,
                    new Vector3f(0, 0.3f, 0), new Quaternionf(),
                    new Vector3f(1.4f, 0.6f, 1.4f), 1, end);
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.STONE_PLACE,
                    SoundSource.HOSTILE, 1.6F, 0.6F);
        }
        for (int i = 0; i < shots; i++) {
            if (a == mount + i * gap) {
                anim("command");
                faceTowards(t);
                // 2.4 along the aim matches the barrel length, so shots leave its far end.
                Vec3 mouth = moveAnchor.add(moveDir.scale(2.4));
                // Leads the target by 18 ticks. Later shots then scatter up to 3 blocks each way.
                Vec3 to = onGround(level, lead(t, 18));
                // Shots after the first scatter around the target.
                if (i > 0) to = onGround(level, to.add((random.nextDouble() - 0.5) * 6, 0,
                        (random.nextDouble() - 0.5) * 6));
                Vec3 land = to.add(0, 0.5, 0);
                final int fly = 16, fuse = 14;
                nfx().thrownBlock(Blocks.TNT.defaultBlockState(), mouth, land, 4.0, fly, 0.9f);
                // Lasts fly + fuse + 2 = 32 ticks, just past detonation.
                nfx().staticRing(to, 3.2f, fly + fuse + 2, NotchFx.GOLD, 0.12f);
                // Scheduled after the flight time so the fuse starts when the TNT lands.
                later(fly, () -> {
                    nfx().tnt(land, fuse);
                    // The blast lives in the effects list, so it detonates even after the move has
                    // returned. With three shots the last lands at tick 46 and goes off at 60,
                    // while the move ends at 43.
                    effects.add(new TntBlast(land, fuse, 3.2, 1.2f));
                });
                level.sendParticles(ParticleTypes.EXPLOSION, mouth.x, mouth.y, mouth.z,
                        1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, mouth.x, mouth.y, mouth.z,
                        8, 0.2, 0.2, 0.2, 0.05);
                level.playSound(null, BlockPos.containing(mouth), (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.0F, 1.6F);
                level.playSound(null, BlockPos.containing(mouth), SoundEvents.TNT_PRIMED,
                        SoundSource.HOSTILE, 1.4F, 1.0F);
            }
        }
        // Three shots end at 43 and five at 61. The displays last until end (73 or 91), past the
        // last detonation at 60 or 78.
        return a >= mount + shots * gap + 4;

    }

    /**
     * Pick Block.
     *
     * <p>He marks the target with an outline; if the target is still inside the mark a
     * few ticks later, it is teleported right in front of him, slowed, and the pick combo
     * is chained next.
     */
    private boolean tickPickBlock(ServerLevel level, LivingEntity t, int a) {
        if (a == 0) {
            faceTowards(t);
            anim("pick");
            AABB box = t.getBoundingBox().inflate(1.0, 0.4, 1.0);
            moveAnchor = box.getCenter();
            // The mark: an outline around the target.
            nfx().outline(new Vec3(box.minX, box.minY, box.minZ),
                    new Vec3(box.maxX, box.maxY, box.maxZ), NotchFx.OUTLINE, 0.06f, 6, 16);
            level.playSound(null, t.blockPosition(), (SoundEvent) SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.HOSTILE, 2.0F, 0.6F);
            if (t instanceof ServerPlayer p) p.sendSystemMessage(
                    Component.translatable("message.legendarybosses.notch.pick_block")
                            .withStyle(ChatFormatting.GRAY,
                                    ChatFormatting.ITALIC));
        }
        if (a < 11) faceTowards(t);
        // THE PICK: still inside the mark means you get pulled in front of him.
        if (a == 11) {
            AABB box = new AABB(moveAnchor, moveAnchor).inflate(1.3, 1.4, 1.3);
            // The target's mid-body must still be within 1.3 blocks horizontally and 1.4
            // vertically of the mark's centre.
            if (box.contains(t.position().add(0, t.getBbHeight() * 0.5, 0))) {
                // The slot is 2.3 blocks ahead, at the ground height below that point.
                Vec3 slot = position().add(forward().scale(2.3));
                double ty = groundY(level, slot.x, slot.z, getY());
                nfx().sparks(t.position().add(0, 1, 0), 10, 1.5, 8);
                t.teleportTo(slot.x, ty, slot.z);
                t.setDeltaMovement(Vec3.ZERO);
                // Sends the zeroed velocity to the client along with the teleport.
                t.hurtMarked = true;
                // Slowed after being deposited.
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2));
                nfx().assemble(t.position().add(0, 1, 0), 10, 1.8, 6);
                level.playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP,
                        SoundSource.HOSTILE, 2.0F, 0.5F);
                // Chain straight into the pick combo.
                chainNext = Move.PICK_COMBO;
                // Zeroing the cooldown keeps the chained combo from being held back.
                moveCooldowns.put(Move.PICK_COMBO, 0);
            } else {
                level.playSound(null, BlockPos.containing(moveAnchor), (SoundEvent) SoundEvents.UI_BUTTON_CLICK.value(),
                        SoundSource.HOSTILE, 2.0F, 1.4F);
            }
        }
        return a >= 18;
    }
}
