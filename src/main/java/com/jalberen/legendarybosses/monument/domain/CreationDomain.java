package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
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
import net.minecraft.world.phys.Vec3;

/**
 * The creation domain.
 *
 * <p>A grass rim, a gold ring and a small gold platform in the middle. Three cores of
 * glowstone stand on gold pedestals; while any stand, the boss heals, and the more stand, the
 * more often a fighter gets walled in by temporary glass. Breaking a core stops its share.
 */
public class CreationDomain extends Domain {

    /** Distance and angles of the three cores. */
    private static final double CORE_RADIUS = 11.0;
    /**
     * The cores are spaced 120 degrees apart.
     */
    private static final int[] CORE_ANGLES = {10, 130, 250};

    /** Share of max health healed per standing core each second. */
    private static final float MEND_SHARE = 0.002F;

    /**
     * How long each glass block of a cage lasts, passed to loose().
     */
    private static final int CAGE_TICKS = 90;

    private final List<BlockPos> cores = new ArrayList<>();
    /**
     * Parallel to cores; the same index refers to the same core.
     */
    private final List<Boolean> standing = new ArrayList<>();
    /**
     * Counts down only while at least one core stands and there are fighters.
     */
    private int cageCooldown = 160;
    private int age;

    public CreationDomain(MonumentTrial trial) {
        super(trial);
    }

    @Override
    protected void layout(List<Change> changes) {
        // The outer grass rim.
        for (BlockPos p : ring(16.5, 20.5)) {
            changes.add(new Change(p, Blocks.GRASS_BLOCK.defaultBlockState()));
        }
        // A gold ring around the middle.
        for (BlockPos p : ring(9.0, 10.0)) {
            changes.add(new Change(p, Blocks.GOLD_BLOCK.defaultBlockState()));
        }
        // A 3×3 gold platform with grass at its center.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                changes.add(new Change(center.offset(dx, 0, dz),
                        dx == 0 && dz == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.GOLD_BLOCK.defaultBlockState()));
            }
        }
    }

    @Override
    protected ParticleOptions waveParticle() {
        return ParticleTypes.HAPPY_VILLAGER;
    }

    @Override
    protected void rise(AbstractLegendBoss boss) {
        for (int angle : CORE_ANGLES) {
            BlockPos foot = floorAt(angle, CORE_RADIUS);
            // A gold pedestal topped with the glowstone core.
            fixed(foot.above(), Blocks.GOLD_BLOCK.defaultBlockState(), false);
            weakPoint(foot.above(2), Blocks.GLOWSTONE.defaultBlockState());
            cores.add(foot.above(2));
            standing.add(true);
            level.sendParticles(ParticleTypes.END_ROD, foot.getX() + 0.5, foot.getY() + 2.5,
                    foot.getZ() + 0.5, 20, 0.3, 0.6, 0.3, 0.05);
        }
        level.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 1.2F);
    }

    @Override
    public void tick(AbstractLegendBoss boss, List<ServerPlayer> fighters) {
        age++;
        int up = 0;
        for (int i = 0; i < cores.size(); i++) {
            if (!standing.get(i)) {
                continue;
            }
            BlockPos at = cores.get(i);
            // Any change to the glowstone shatters the core, however it happened.
            if (!level.getBlockState(at).is(Blocks.GLOWSTONE)) {
                shatter(i);
                continue;
            }
            up++;
            if (age % 20 == 0) {
                line(ParticleTypes.END_ROD, Vec3.atCenterOf(at), boss.position().add(0.0, 1.0, 0.0), 1.0);
            }
        }
        // With every core down there is no healing, and the cage countdown stays where it is.
        if (up == 0) {
            return;
        }
        // Each standing core heals the boss once a second.
        if (age % 20 == 0) {
            boss.heal(boss.getMaxHealth() * MEND_SHARE * up);
        }
        // Short-circuit: with no fighters the countdown is not decremented.
        if (!fighters.isEmpty() && --cageCooldown <= 0) {
            // With 1, 2 or 3 standing cores the delay is 230, 200 or 170 ticks.
            cageCooldown = 260 - up * 30;
            cage(fighters.get(random.nextInt(fighters.size())));
        }
    }

    /** Walls the player in with temporary glass, two blocks high. */
    private void cage(ServerPlayer player) {
        // Surrounds the player's feet block with 8 columns two blocks high, at most 16 glass
        // blocks.
        BlockPos at = player.blockPosition();
        int sealed = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int dy = 0; dy < 2; dy++) {
                    // Only placements that loose() reports as made are counted.
                    if (loose(at.offset(dx, dy, dz), Blocks.GLASS.defaultBlockState(), CAGE_TICKS)) {
                        sealed++;
                    }
                }
            }
        }
        // If nothing was placed, there is no sound or particle effect.
        if (sealed > 0) {
            level.sendParticles(ParticleTypes.END_ROD, at.getX() + 0.5, at.getY() + 1.0,
                    at.getZ() + 0.5, 16, 0.8, 0.6, 0.8, 0.02);
            level.playSound(null, at, SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1.5F, 0.8F);
        }
    }

    /** A core goes down: the core and its pedestal are restored. */
    private void shatter(int i) {
        standing.set(i, false);
        BlockPos crown = cores.get(i);
        // Restores the core and then the pedestal below it.
        restore(List.of(crown, crown.below()));
        level.sendParticles(ParticleTypes.END_ROD, crown.getX() + 0.5, crown.getY() + 0.5,
                crown.getZ() + 0.5, 30, 0.4, 0.4, 0.4, 0.1);
        level.playSound(null, crown, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0F, 1.2F);
        // Counted after this core is marked down, so it is not included.
        long left = standing.stream().filter(b -> b).count();
        if (left > 0L) {
            tell("notch.core", ChatFormatting.GOLD, left);
        } else {
            tell("notch.broken", ChatFormatting.GOLD);
        }
    }
}
