package com.jalberen.legendarybosses.monument.domain;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.event.CreationBlocks;
import com.jalberen.legendarybosses.monument.MonumentLayout;
import com.jalberen.legendarybosses.monument.MonumentTrial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A trial's arena effect. Its blocks are placed through {@link CreationBlocks} in a wave that
 * sweeps outward from the center, and {@link #end} clears them again.
 */
public abstract class Domain {

    /** Effectively permanent; {@link #end} clears the blocks. */
    protected static final int LIFETIME = 36_000;

    /** One block a domain draws. */
    protected record Change(BlockPos pos, BlockState state) {
    }

    protected final MonumentTrial trial;
    protected final ServerLevel level;
    protected final BlockPos center;
    protected final RandomSource random;

    private final List<Change> wave = new ArrayList<>();
    private int waveDone;

    protected Domain(MonumentTrial trial) {
        this.trial = trial;
        this.level = trial.level();
        this.center = trial.center();
        // Uses the level's random source rather than one of its own.
        this.random = level.random;
    }

    /**
     * List every block this domain draws in its opening wave.
     */
    protected abstract void layout(List<Change> changes);

    /**
     * Called once the wave is complete; sets up whatever the domain raises.
     */
    protected abstract void rise(AbstractLegendBoss boss);

    /**
     * Drive the domain's behaviour once per server tick.
     */
    public abstract void tick(AbstractLegendBoss boss, List<ServerPlayer> fighters);

    /**
     * The boss just took {@code amount} damage. Most domains have no use for it.
     */
    public void onBossHurt(AbstractLegendBoss boss, float amount) {
    }

    /** Strip this domain's blocks, fixed and loose. */
    public void end() {
        // Wave and fixed blocks go under the trial id, and weak points and loose blocks under the
        // loose id, so both calls are needed.
        CreationBlocks.restoreAll(level, trial.id());
        CreationBlocks.restoreAll(level, trial.looseId());
    }

    // ---- The wave ----

    /**
     * Lay out the blocks and sort them nearest-first, so the wave sweeps outward from the center.
     */
    public void beginWave() {
        wave.clear();
        layout(wave);
        Vec3 middle = Vec3.atCenterOf(center);
        // Squared distance gives the same order without a square root. List.sort is stable, so
        // equally distant blocks keep their layout order.
        wave.sort(Comparator.comparingDouble(c -> c.pos().distToCenterSqr(middle)));
        waveDone = 0;
    }

    /**
     * Place the wave up to time-index {@code t} (0..{@link #waveTicks}).
     */
    public void tickWave(int t) {
        // Fraction of the wave due by tick t, rounded up. With 400 blocks, t = 0 places 8 and t =
        // 49 places all 400. The fraction is clamped at 1, and the outer min keeps ceil from
        // passing the size.
        int upTo = Math.min(wave.size(),
                (int) Math.ceil(wave.size() * Math.min(1.0, (t + 1) / (double) waveTicks())));
        // waveDone only grows, so a smaller t places nothing and skipped ticks are caught up in
        // one call.
        while (waveDone < upTo) {
            Change change = wave.get(waveDone);
            CreationBlocks.place(level, change.pos(), change.state(), LIFETIME, trial.id(),
                    true, true);
            // Particles mark only every seventh block in sweep order (0, 7, 14, ...).
            if (waveDone % 7 == 0) {
                waveParticle(change.pos());
            }
            waveDone++;
        }
    }

    /**
     * Length of the wave in ticks.
     */
    public static int waveTicks() {
        return 50;
    }

    /**
     * Place the rest of the wave, then rise.
     */
    public void finishWave(AbstractLegendBoss boss) {
        // waveTicks() clamps the fraction to 1, so every remaining block is placed before rise.
        tickWave(waveTicks());
        rise(boss);
    }

    /**
     * Particle that marks the wave front.
     */
    protected abstract ParticleOptions waveParticle();

    private void waveParticle(BlockPos pos) {
        level.sendParticles(waveParticle(), pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                2, 0.3, 0.1, 0.3, 0.01);
    }

    /**
     * Block owned by the trial for its whole lifetime.
     */
    protected boolean fixed(BlockPos pos, BlockState state, boolean replaceSolid) {
        // Fixed blocks may replace solid blocks. Weak points and loose blocks never do, and loose
        // blocks also take a caller-chosen lifetime and a different last flag.
        return CreationBlocks.place(level, pos, state, LIFETIME, trial.id(),
                replaceSolid, true);
    }

    /**
     * Weak point: placed under the loose id, never over solid blocks, clears with the trial.
     */
    protected boolean weakPoint(BlockPos pos, BlockState state) {
        return CreationBlocks.place(level, pos, state, LIFETIME, trial.looseId(),
                false, true);
    }

    /**
     * Loose block with an explicit lifetime.
     */
    protected boolean loose(BlockPos pos, BlockState state, int ticks) {
        return CreationBlocks.place(level, pos, state, ticks, trial.looseId(), false, false);
    }

    protected void restore(List<BlockPos> positions) {
        CreationBlocks.restore(level, positions);
    }

    // ---- Geometry the domains share ----

    protected BlockPos floorAt(double angle, double radius) {
        return MonumentLayout.ringFloor(center, angle, radius);
    }

    protected List<BlockPos> ring(double min, double max) {
        return MonumentLayout.floorRing(center, min, max);
    }

    protected void hit(ServerPlayer player, AbstractLegendBoss boss, float amount) {
        // Scaled by the boss's damage scale, e.g. 2 damage at scale 1.5 deals 3.
        player.hurt(boss.damageSources().mobAttack(boss), amount * boss.getDamageScale());
    }

    protected void tell(String key, ChatFormatting color, Object... args) {
        // Keys get the shared prefix: "null.erase" becomes
        // message.legendarybosses.monument.null.erase.
        trial.broadcast(Component.translatable("message.legendarybosses.monument." + key, args)
                .withStyle(color, ChatFormatting.ITALIC));
    }

    /**
     * Particles along a segment.
     */
    protected void line(ParticleOptions particle, Vec3 from, Vec3 to, double step) {
        Vec3 d = to.subtract(from);
        double length = d.length();
        // Skips coincident endpoints, which would otherwise mean dividing by a near-zero length.
        if (length < 0.001) {
            return;
        }
        Vec3 dir = d.scale(1.0 / length);
        // step must be positive or this never ends. Length 3.0 with step 0.6 gives up to six
        // particles, and rounding can drop the last.
        for (double s = 0; s <= length; s += step) {
            Vec3 p = from.add(dir.scale(s));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }
}
