/*
 * Draws Null's arena, then shrinks its floor. While fighters are present, a two-block band just
 * inside the current edge is erased on a timer and pushed onto a stack, and players caught low
 * beyond the edge are hurt and slowed. Damage to the boss fills a bank; each full share of max
 * health pops the newest band, restores it and moves the edge back out. Erasing lowers edge by
 * BAND and rewriting raises it by BAND, so edge always matches the bands still on the stack.
 */
package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.MonumentLayout;
import com.jalberen.legendarybosses.monument.MonumentTrial;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;

/**
 * <b>Null's domain.</b> A constricting circle of erased floor; damaging Null rewrites it.
 */
public class DeletionDomain extends Domain {

    /**
     * Width of each erased band, and the step the edge moves on each erase or rewrite.
     */
    private static final double BAND = 2.0;
    /**
     * From the starting edge of 20.5, six bands can go (down to an edge of 8.5); a seventh would
     * start at 6.5 and is refused.
     */
    private static final double MIN_RADIUS = 8.0;
    /**
     * Ticks between erasures, counted only while fighters are present.
     */
    private static final int ERASE_INTERVAL = 300;
    /** Fraction of max HP Null must lose to rewrite one ring. */
    private static final float REWRITE_SHARE = 0.06f;
    private static final float VOID_DAMAGE = 2.0f;

    /** Erased rings, newest on top, so Null rewrites in the reverse of the order it deleted. */
    private final Deque<List<BlockPos>> deleted = new ArrayDeque<>();
    /**
     * Outer radius of the floor still standing; it starts at the outer black ring drawn by layout.
     */
    private double edge = 20.5;
    /**
     * The first erase comes after 200 ticks with fighters, and later ones every ERASE_INTERVAL.
     */
    private int eraseCooldown = 200;
    /**
     * Damage carried toward the next rewrite.
     */
    private float damageBank;
    /**
     * Keeps the erase message to the first erase only.
     */
    private boolean told;
    private int age;
    public DeletionDomain(MonumentTrial trial) {
        super(trial);
    }

    @Override
    protected void layout(List<Change> changes) {
        // The outer black ring marks the starting edge; a black disc sits in the middle with a
        // white ring around it.
        for (BlockPos pos : ring(19.5, 20.5)) {
            changes.add(new Change(pos, Blocks.BLACK_CONCRETE.defaultBlockState()));
        }
        for (BlockPos pos : ring(0.0, 2.5)) {
            changes.add(new Change(pos, Blocks.BLACK_CONCRETE.defaultBlockState()));
        }
        for (BlockPos pos : ring(2.5, 3.5)) {
            changes.add(new Change(pos, Blocks.WHITE_CONCRETE.defaultBlockState()));
        }
    }

    @Override
    protected ParticleOptions waveParticle() {
        return ParticleTypes.SQUID_INK;
    }

    @Override
    protected void rise(AbstractLegendBoss boss) {
        level.playSound(null, center, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    @Override
    public void tick(AbstractLegendBoss boss, List<ServerPlayer> fighters) {
        age++;
        // The decrement sits after the isEmpty check, so the countdown freezes while no one is
        // fighting.
        if (!fighters.isEmpty() && --eraseCooldown <= 0) {
            eraseCooldown = ERASE_INTERVAL;
            eraseBand();
        }
        // Void checks run every 10 ticks, and only once at least one band is gone.
        if (age % 10 != 0 || deleted.isEmpty()) {
            return;
        }
        for (ServerPlayer player : fighters) {
            // A player is hit only when beyond the edge and also below the floor-height mark.
            if (MonumentLayout.horizontalDistance(center, player.position()) >= edge
                    && player.getY() < center.getY() + 0.6) {
                hit(player, boss, VOID_DAMAGE);
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, true, false));
                level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.2,
                        player.getZ(), 4, 0.3, 0.1, 0.3, 0.01);
            }
        }
    }

    /** Erase the floor band just inside the current edge. Collapse only, no kill. */
    private void eraseBand() {
        // At the minimum no band is erased, but the cooldown has already been reset.
        if (edge - BAND < MIN_RADIUS) {
            return;
        }
        List<BlockPos> band = ring(edge - BAND, edge);
        List<BlockPos> changed = new ArrayList<>();
        for (BlockPos pos : band) {
            BlockPos under = pos.below();
            // Each band position becomes air, with black concrete forced beneath it. Only the
            // positions that CreationBlocks reports as placed are recorded, so a rewrite touches
            // just those.
            if (fixed(under, Blocks.BLACK_CONCRETE.defaultBlockState(), true)) {
                changed.add(under);
            }
            if (fixed(pos, Blocks.AIR.defaultBlockState(), true)) {
                changed.add(pos);
            }
            if (random.nextInt(4) == 0) {
                level.sendParticles(ParticleTypes.SQUID_INK, pos.getX() + 0.5, pos.getY() + 0.8,
                        pos.getZ() + 0.5, 2, 0.3, 0.1, 0.3, 0.01);
            }
        }
        // The newest band is the innermost, so popping restores bands from the inside out as the
        // edge grows back.
        deleted.push(changed);
        edge -= BAND;
        level.playSound(null, center, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0f, 0.4f);
        if (!told) {
            told = true;
            tell("null.erase", ChatFormatting.GRAY);
        }
    }

    @Override
    public void onBossHurt(AbstractLegendBoss boss, float amount) {
        // With max health 500 the share is 30. A hit of 70 with two bands erased rewrites both and
        // leaves 10 in the bank.
        damageBank += amount;
        float share = boss.getMaxHealth() * REWRITE_SHARE;
        while (damageBank >= share && !deleted.isEmpty()) {
            damageBank -= share;
            restore(deleted.pop());
            edge += BAND;
            level.playSound(null, BlockPos.containing(MonumentLayout.floorCenter(center)), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 3.0f, 1.6f);
            tell("null.rewrite", ChatFormatting.WHITE);
        }
        // The cap means damage dealt while the floor is whole can prepay at most one rewrite for
        // the next erase.
        if (deleted.isEmpty()) {
            // Nothing left to rewrite; cap the bank at one share.
            damageBank = Math.min(damageBank, share);
        }
    }
}
