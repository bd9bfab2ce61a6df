/*
 * Lays a soul-soil floor and, once the wave finishes, raises six graves around the arena, each a
 * wall block with a skull on top. Each tick the graves list is checked against the world. A grave
 * whose stone or skull is no longer in place is smashed and never counts again, and the survivors
 * feed two timers. While fighters are present and the boss is a NaeusEntity, a cooldown picks
 * standing graves in turn to raise from. Every 20 ticks the boss, whatever its type, heals from
 * the first standing grave in range, and both timers stop once no grave stands.
 */
package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.monument.MonumentLayout;
import com.jalberen.legendarybosses.monument.MonumentTrial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Naeus's domain: a graveyard.</b> Six graves stand around the ring. While any stand, Naeus
 * raises the dead from them and drinks from those near her.
 */
public class GraveyardDomain extends Domain {

    /**
     * Horizontal distance of each grave from the center.
     */
    private static final double GRAVE_RADIUS = 12.0;
    private static final int GRAVES = 6;
    /**
     * Ticks between raises, counted only while fighters are present.
     */
    private static final int RAISE_INTERVAL = 110;
    /**
     * Measured from the boss's position to the skull's center.
     */
    private static final double DRINK_RANGE = 6.0;
    /** Fraction of max HP healed once per second while a standing grave is within {@link #DRINK_RANGE}. */
    private static final float DRINK_SHARE = 0.004f;

    /**
     * One grave: its wall block, the skull above it, and whether it still counts.
     */
    private static final class Grave {
        final BlockPos stone;
        /**
         * Cleared once by smash; a grave never stands again.
         */
        boolean standing = true;

        Grave(BlockPos stone) {
            this.stone = stone;
        }

        BlockPos skull() {
            return stone.above();
        }
    }

    private final List<Grave> graves = new ArrayList<>();
    /**
     * The first raise comes after 140 ticks with fighters.
     */
    private int raiseCooldown = 140;
    /**
     * Round-robin counter into the standing list; it only grows.
     */
    private int next;
    private int age;

    public GraveyardDomain(MonumentTrial trial) {
        super(trial);
    }

    @Override
    protected void layout(List<Change> changes) {
        for (BlockPos pos : ring(3.5, 20.5)) {
            // Measured to the block's center, not its corner.
            double r = MonumentLayout.horizontalDistance(center, Vec3.atCenterOf(pos));
            // Position hash that scatters soul soil patches across the floor.
            long h = pos.getX() * 3129871L ^ pos.getZ() * 116129781L;
            // Bits 16 to 19 of this value pick the patches; the result depends only on the
            // position, so the same blocks are chosen every time.
            h = h * h * 42317861L + h * 11;
            // A solid soul-soil band from radius 17 to 18, plus the hashed patches. && binds
            // tighter than ||.
            if (r >= 17.0 && r < 18.0 || (h >> 16 & 0xF) < 4) {
                changes.add(new Change(pos, Blocks.SOUL_SOIL.defaultBlockState()));
            }
        }
        for (BlockPos pos : ring(0, 2.5)) {
            changes.add(new Change(pos, Blocks.SOUL_SOIL.defaultBlockState()));
        }
    }

    @Override
    protected ParticleOptions waveParticle() {
        return ParticleTypes.SOUL;
    }

    @Override
    protected void rise(AbstractLegendBoss boss) {
        for (int i = 0; i < GRAVES; i++) {
            // Angles 30, 90, 150, 210, 270 and 330 degrees, 60 apart.
            BlockPos floor = floorAt(30 + i * 360.0 / GRAVES, GRAVE_RADIUS);
            // The stone sits one block above the floor and the skull one above that.
            Grave grave = new Grave(floor.above());
            float face = MonumentLayout.yawToward(center, Vec3.atCenterOf(grave.skull()));
            // Placement results are ignored, so a grave whose blocks did not place is still listed
            // and is smashed on the first tick that finds it missing.
            weakPoint(grave.stone, Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState());
            weakPoint(grave.skull(), Blocks.SKELETON_SKULL.defaultBlockState()
                    .setValue(SkullBlock.ROTATION, RotationSegment.convertToSegment(face)));
            graves.add(grave);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, grave.stone.getX() + 0.5,
                    grave.stone.getY() + 0.2, grave.stone.getZ() + 0.5, 12, 0.3, 0.1, 0.3, 0.03);
        }
        level.playSound(null, center, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    @Override
    public void tick(AbstractLegendBoss boss, List<ServerPlayer> fighters) {
        age++;

        List<Grave> standing = new ArrayList<>();
        for (Grave grave : graves) {
            if (!grave.standing) {
                continue;
            }
            if (!level.getBlockState(grave.stone).is(Blocks.MOSSY_STONE_BRICK_WALL)
                    || !level.getBlockState(grave.skull()).is(Blocks.SKELETON_SKULL)) {
                // Stone or skull is gone, whatever broke it.
                smash(grave);
                continue;
            }
            standing.add(grave);
            if (age % 15 == 0) {
                level.sendParticles(ParticleTypes.SOUL, grave.skull().getX() + 0.5,
                        grave.skull().getY() + 0.6, grave.skull().getZ() + 0.5, 1, 0.15, 0.1, 0.15, 0.01);
            }
        }

        // Once every grave is smashed, raising and healing both stop.
        if (standing.isEmpty()) {
            return; // No graves left standing.
        }

        // Raise.
        if (!fighters.isEmpty() && --raiseCooldown <= 0 && boss instanceof NaeusEntity naeus) {
            raiseCooldown = RAISE_INTERVAL;
            // The index wraps over the current standing list, so the turn shifts as graves fall.
            // For example, next 7 with 4 standing picks index 3.
            Grave grave = standing.get(next++ % standing.size());
            // The spawn point is 1.5 blocks from the stone's base along the direction toward the
            // arena center.
            Vec3 at = Vec3.atBottomCenterOf(grave.stone).add(
                    Vec3.atCenterOf(center).subtract(Vec3.atCenterOf(grave.stone)).normalize().scale(1.5));
            // Particles show only when raiseFromGrave reports success; the cooldown is reset
            // either way.
            if (naeus.raiseFromGrave(level, at)) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 0.2, at.z,
                        10, 0.3, 0.1, 0.3, 0.03);
            }
        }

        // Drink from the first standing grave in range.
        if (age % 20 == 0) {
            for (Grave grave : standing) {
                Vec3 skull = Vec3.atCenterOf(grave.skull());
                // A squared comparison avoids a square root.
                if (boss.position().distanceToSqr(skull) <= DRINK_RANGE * DRINK_RANGE) {
                    // With max health 500, each drink heals 2.
                    boss.heal(boss.getMaxHealth() * DRINK_SHARE);
                    line(ParticleTypes.SOUL, skull, boss.position().add(0, 1.2, 0), 0.6);
                    // Only one grave heals per drink, even if several are in range.
                    break;
                }
            }
        }
    }

    private void smash(Grave grave) {
        // The flag is cleared before counting, so left excludes this grave: the first smash
        // reports 5, and the sixth takes the broken message.
        grave.standing = false;
        restore(List.of(grave.skull(), grave.stone));
        Vec3 at = Vec3.atCenterOf(grave.stone);
        level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.5, at.z, 16, 0.3, 0.4, 0.3, 0.05);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.03);
        level.playSound(null, grave.stone, SoundEvents.SKELETON_DEATH, SoundSource.HOSTILE, 1.5f, 0.5f);
        long left = graves.stream().filter(g -> g.standing).count();
        if (left > 0) {
            tell("naeus.grave", ChatFormatting.DARK_PURPLE, left);
        } else {
            tell("naeus.broken", ChatFormatting.DARK_PURPLE);
        }
    }
}
