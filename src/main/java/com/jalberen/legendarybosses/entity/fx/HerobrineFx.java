package com.jalberen.legendarybosses.entity.fx;

import com.jalberen.legendarybosses.particle.HerobrineFxOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Herobrine particle effects.
 *
 * Every method is server-side and sends one {@link HerobrineFxOptions}
 * particle to each player within {@link #RANGE}.
 */
public final class HerobrineFx {

    private HerobrineFx() {}

    public static final int WHITE = 3;

    /** Players farther than this from the effect do not receive it. */
    private static final double RANGE = 96;

    /** A slash aimed along the horizontal part of {@code forward}. */
    public static void slash(ServerLevel level, Vec3 at, Vec3 forward, int phase,
                             float trail, float center, float outer, float from, float to) {
        // Y is dropped before normalizing, so pitch never reaches the particle; only the
        // horizontal direction is sent.
        Vec3 across = new Vec3(forward.x, 0, forward.z).normalize();
        // -1 in the entity slot means the effect is attached to no entity; attached effects pass
        // the entity's id instead.
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.SLASH, phase, -1,
                (float) across.x, (float) across.z, trail, center, outer, from, to));
    }

    /** Shockwave with the default wall of 1.05. */
    public static void shock(ServerLevel level, Vec3 at, int phase,
                             float wavefront, float farthest) {
        shock(level, at, phase, wavefront, farthest, 1.05f);
    }

    public static void shock(ServerLevel level, Vec3 at, int phase,
                             float wavefront, float farthest, float wall) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.SHOCK, phase, -1,
                wavefront, farthest, wall, 0, 0, 0, 0));
    }

    /** A shockwave without the wall. */
    public static void sweep(ServerLevel level, Vec3 at, int phase,
                             float wavefront, float farthest) {
        shock(level, at, phase, wavefront, farthest, 0f);
    }

    public static void crescent(ServerLevel level, Vec3 at, Vec3 forward, int phase,
                                float swingFrom, float swingTo, float trail, int arc) {
        // Unlike slash, forward's x and z go as given and are not normalized, so its length
        // reaches the particle.
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.CRESCENT, phase, -1,
                (float) forward.x, (float) forward.z, swingFrom, swingTo, trail, arc, 0));
    }

    /** A blink from {@code from} to {@code to}, attached to {@code boss}. */
    public static void blink(ServerLevel level, Entity boss, Vec3 from, Vec3 to, int phase) {
        Vec3 move = to.subtract(from);
        // The particle sits at from and carries the offset to to, not to itself.
        send(level, from, new HerobrineFxOptions(HerobrineFxOptions.Kind.BLINK, phase, boss.getId(),
                (float) move.x, (float) move.y, (float) move.z, 0, 0, 0, 0));
    }

    /** Burst with the default of 11 rays. */
    public static void burst(ServerLevel level, Vec3 at, int phase, float scatter) {
        burst(level, at, phase, scatter, 11);
    }

    public static void burst(ServerLevel level, Vec3 at, int phase, float scatter, int count) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.BURST, phase, -1,
                scatter, count, 0, 0, 0, 0, 0));
    }

    /** A flare at the eyes of {@code boss}, attached to it. */
    public static void eyeFlare(ServerLevel level, Entity boss, int phase, float value, int ticks) {
        // The eye position is taken once, at send time.
        send(level, boss.getEyePosition(), new HerobrineFxOptions(HerobrineFxOptions.Kind.FLARE, phase, boss.getId(),
                value, ticks, 0, 0, 0, 0, 0));
    }

    /** The same flare at a fixed point. */
    public static void flare(ServerLevel level, Vec3 at, int phase, float value, int ticks) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.FLARE, phase, -1,
                value, ticks, 0, 0, 0, 0, 0));
    }

    public static void sparks(ServerLevel level, Vec3 at, int phase, int n, float spread, float rise) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.SPARKS, phase, -1,
                n, spread, rise, 0, 0, 0, 0));
    }

    public static void dust(ServerLevel level, Vec3 at, int n, float spread, float size) {
        // Dust always goes out with phase 0.
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.DUST, 0, -1,
                n, spread, size, 0, 0, 0, 0));
    }

    public static void embers(ServerLevel level, Vec3 at, int phase, int n, float spread, float fill) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.EMBERS, phase, -1,
                n, spread, fill, 0, 0, 0, 0));
    }

    /** A danger zone owned by {@code owner}. */
    public static void zone(ServerLevel level, Entity owner, Vec3 at, int phase,
                            float blast, int life, float tint) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.ZONE, phase, owner.getId(),
                blast, life, tint, 0, 0, 0, 0));
    }

    /** As {@link #zone}, with the tracking flag set. */
    public static void trackedZone(ServerLevel level, Entity owner, Vec3 at, int phase,
                                   float blast, int life, float tint) {
        // The 1 in the fourth value slot is the tracking flag; zone() sends 0 there.
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.ZONE, phase, owner.getId(),
                blast, life, tint, 1f, 0, 0, 0));
    }

    public static void rect(ServerLevel level, Entity owner, Vec3 at, int phase,
                            float halfA, float halfB, int life) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.RECT, phase, owner.getId(),
                halfA, halfB, life, 0, 0, 0, 0));
    }

    public static void vortex(ServerLevel level, Entity owner, Vec3 at, int phase,
                              float radius, float page, int life) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.VORTEX, phase, owner.getId(),
                radius, page, life, 0, 0, 0, 0));
    }

    public static void pillar(ServerLevel level, Vec3 at, int phase, float width,
                              float height, int life) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.PILLAR, phase, -1,
                width, height, life, 0, 0, 0, 0));
    }

    /** A streak from {@code a} to {@code b}. */
    public static void streak(ServerLevel level, Vec3 a, Vec3 b, int phase, float width, int life) {
        Vec3 run = b.subtract(a);
        // Sent as the run from a, with the particle placed at a; crack does the same.
        send(level, a, new HerobrineFxOptions(HerobrineFxOptions.Kind.STREAK, phase, -1,
                (float) run.x, (float) run.y, (float) run.z, width, life, 0, 0));
    }

    /** A ground crack from {@code a} to {@code b}. */
    public static void crack(ServerLevel level, Vec3 a, Vec3 b, int phase, float width, int life) {
        Vec3 run = b.subtract(a);
        send(level, a, new HerobrineFxOptions(HerobrineFxOptions.Kind.CRACK, phase, -1,
                (float) run.x, (float) run.y, (float) run.z, width, life, 0, 0));
    }

    /** A comet starting at {@code at}, moving with {@code velocity}. */
    public static void comet(ServerLevel level, Entity owner, Vec3 at, Vec3 velocity,
                             int phase, float value, int scatter) {
        send(level, at, new HerobrineFxOptions(HerobrineFxOptions.Kind.COMET, phase, owner.getId(),
                (float) velocity.x, (float) velocity.y, (float) velocity.z, value, scatter, 0, 0));
    }

    /** Rays attached to {@code boss}. */
    public static void rays(ServerLevel level, Entity boss, int phase, int darkness) {
        send(level, boss.position(), new HerobrineFxOptions(HerobrineFxOptions.Kind.RAYS, phase, boss.getId(),
                darkness, 0, 0, 0, 0, 0, 0));
    }

    /** Cut every effect attached to {@code boss}. */
    public static void cancel(ServerLevel level, Entity boss) {
        // Only the entity id matters here; every value slot is zero.
        send(level, boss.position(), new HerobrineFxOptions(HerobrineFxOptions.Kind.CANCEL, 0, boss.getId(),
                0, 0, 0, 0, 0, 0, 0));
    }

    // ------------------------------------------------------------------
    // DETONATION
    // ------------------------------------------------------------------

    /** An explosion without particles that still pushes hit players and plays the explosion sound. */
    public static void quietExplosion(ServerLevel level, Entity base, Vec3 at,
                                      float power, Explosion.BlockInteraction interaction) {
        Explosion detonation = new Explosion(level, base, at.x, at.y, at.z, power, false, interaction);
        // A true result means an event cancelled the explosion, so nothing is hit and no sound
        // plays.
        if (EventHooks.onExplosionStart(level, detonation)) return;
        // explode() works out the hit blocks and entities and applies damage and push.
        // finalizeExplosion(false) breaks blocks without spawning particles.
        detonation.explode();
        detonation.finalizeExplosion(false);
        // The server-side push is not sent to the player on its own; hurtMarked makes the server
        // sync the new velocity.
        for (Player player : detonation.getHitPlayers().keySet()) player.hurtMarked = true;
        // Passing a null player plays the sound to everyone nearby at volume 4. The pitch is (1 ±
        // 0.2) × 0.7, so it lies between 0.56 and 0.84.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                4f, (1f + (level.random.nextFloat() - level.random.nextFloat()) * 0.2f) * 0.7f);
    }

    /** Block interaction for a mob explosion, honouring mob griefing and the drop-decay game rule. */
    public static Explosion.BlockInteraction mobExplosionBlocks(ServerLevel level, Entity base) {
        // When griefing is denied, no blocks break at all.
        if (!EventHooks.canEntityGrief(level, base)) return Explosion.BlockInteraction.KEEP;
        // With the rule on, the destroyed blocks' drops decay instead of all dropping.
        return level.getGameRules().getBoolean(GameRules.RULE_MOB_EXPLOSION_DROP_DECAY)
                ? Explosion.BlockInteraction.DESTROY_WITH_DECAY
                : Explosion.BlockInteraction.DESTROY;
    }

    private static void send(ServerLevel level, Vec3 origin, HerobrineFxOptions options) {
        // Sent per player with force set, so the particle shows regardless of client particle settings.
        for (ServerPlayer player : level.players()) {
            // The distance is squared against 96² = 9216. The test is strict, so a player exactly
            // 96 blocks away gets nothing.
            if (player.distanceToSqr(origin) < RANGE * RANGE) {
                // One particle with zero spread and speed sits exactly at origin; every effect
                // parameter travels inside options.
                level.sendParticles(player, options, true, origin.x, origin.y, origin.z,
                        1, 0, 0, 0, 0);
            }
        }
    }
}
