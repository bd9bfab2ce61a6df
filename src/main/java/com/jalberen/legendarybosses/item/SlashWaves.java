/*
 * Server-side list of travelling slash waves. launch flattens the owner's look into a horizontal
 * direction, builds a Wave at the owner's mid-body and adds it to a static list. After each server
 * tick, every wave in the list advances once and is dropped when its tick reports it finished. The
 * list is also emptied when the server stops. Damage is fixed when the wave is created, and a set
 * of entity ids limits each wave to one hit per entity. The list is an unsynchronised ArrayList
 * shared with the tick handler, so launch belongs on the server thread.
 */
package com.jalberen.legendarybosses.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Slash waves launched from a player along their horizontal look direction.
 * In flight a wave deals {@value DAMAGE_SHARE} of the owner's attack damage to
 * everything it touches (once each, with a crit burst), and dies at walls or
 * after {@value LIFE_TICKS} ticks. Armour stands, the owner's pets and players
 * the owner may not harm are spared.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class SlashWaves {

    /** Blocks per tick. */
    private static final double SPEED = 1.2;
    /**
     * The age check runs after each move, so a wave advances 18 times and covers at most 21.6
     * blocks.
     */
    private static final int LIFE_TICKS = 18;
    /**
     * An owner attack of 10 gives waves that hit for 9.
     */
    private static final float DAMAGE_SHARE = 0.9f;

    /** Launches a slash wave toward the owner's current look direction. */
    public static void launch(ServerPlayer owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves almost no horizontal part, so the direction
        // falls back to the body yaw. Yaw 0 gives (0,0,1), south.
        if (dir.lengthSqr() < 1.0e-4) {
            double yaw = Math.toRadians(owner.getYRot());
            dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        // Flattening shortens the vector, for example to 0.5 at a 60-degree pitch, so it is
        // rescaled to unit length before SPEED multiplies it.
        dir = dir.normalize();
        // The wave spawns at 55% of the owner's height and 1.2 blocks ahead, clear of the owner's
        // own box.
        Vec3 spawn = owner.position().add(0, owner.getBbHeight() * 0.55, 0).add(dir.scale(1.2));
        ACTIVE.add(new Wave(owner.serverLevel(), owner, spawn, dir));
        owner.level().playSound(null, owner.blockPosition(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.7f);
        owner.level().playSound(null, owner.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    // ---- the waves themselves

    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.6f, 0.3f, 1.0f), 1.1f);
    /**
     * Half of the arc's sideways span, so the wave is 3.2 blocks wide.
     */
    private static final double HALF_WIDTH = 1.6;

    private static final List<Wave> ACTIVE = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // removeIf calls tick on every wave exactly once per server tick and drops those that
        // return true.
        ACTIVE.removeIf(Wave::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The list is static and outlives the server, so waves holding an old level and player are
        // discarded here.
        ACTIVE.clear();
    }

    private static final class Wave {
        private final ServerLevel level;
        private final ServerPlayer owner;
        /**
         * Entity ids are per-run integers, enough to tell apart targets within one wave's short
         * life.
         */
        private final Set<Integer> hit = new HashSet<>();
        private final float damage;
        private final Vec3 dir;
        private final Vec3 perp;
        private Vec3 pos;
        private int age;

        Wave(ServerLevel level, ServerPlayer owner, Vec3 spawn, Vec3 dir) {
            this.level = level;
            this.owner = owner;
            this.damage = (float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * DAMAGE_SHARE;
            this.pos = spawn;
            this.dir = dir;
            this.perp = new Vec3(-dir.z, 0, dir.x); // horizontal right-hand side
        }

        /** @return true once the wave should be retired */
        boolean tick() {
            // Only the cell at the wave's centre is probed, so a wall is detected only where the
            // centre line meets it.
            Vec3 next = pos.add(dir.scale(SPEED));
            BlockPos cell = BlockPos.containing(next);
            if (!level.isLoaded(cell)
                    || !level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) {
                // Blocked or unloaded ahead: burst and retire.
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y, pos.z,
                        12, 0.5, 0.3, 0.5, 0.05);
                // A blocked wave retires before moving or hitting anything that tick.
                return true;
            }
            pos = next;

            // The arc: nine dust points across the wave, apex pushed a little
            // ahead so the crest visibly leads.
            for (int i = 0; i <= 8; i++) {
                // s steps from -1.6 to 1.6 by 0.4. The bulge is 0.7 at the centre, 0.525 at s =
                // ±0.8 and zero at both ends.
                double s = -HALF_WIDTH + i * (2 * HALF_WIDTH / 8);
                double bulge = 0.7 * (1 - (s / HALF_WIDTH) * (s / HALF_WIDTH));
                Vec3 spot = pos.add(perp.scale(s)).add(dir.scale(bulge));
                level.sendParticles(DUST, spot.x, spot.y, spot.z, 1, 0, 0, 0, 0);
                // Indices 0, 4 and 8 put flames on the two tips and the apex.
                if (i % 4 == 0) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            spot.x, spot.y, spot.z, 1, 0.02, 0.02, 0.02, 0.0);
                }
            }
            // The sweep particle appears at ages 0, 2, 4 and so on, every other tick.
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, pos.x, pos.y, pos.z,
                        1, 0, 0, 0, 0);
            }

            // Harm whatever the arc touches this tick, once per target.
            AABB box = AABB.ofSize(pos, 4.2, 3.0, 4.2);
            // The query box is a coarse prefilter already limited by canHit. The slab test below
            // does the real shape check.
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::canHit)) {
                // The offset is measured to the victim's mid-height, so tall and short mobs are
                // compared at their centres.
                Vec3 rel = victim.position().add(0, victim.getBbHeight() * 0.5, 0).subtract(pos);
                // A hit needs the victim within 2.0 blocks sideways, 1.3 along the travel line and
                // 1.6 vertically of the wave centre.
                if (Math.abs(rel.dot(perp)) > HALF_WIDTH + 0.4
                        || Math.abs(rel.dot(dir)) > 1.3
                        || Math.abs(rel.y) > 1.6) continue;
                // The id is recorded before hurt is tried, so a target whose damage is refused,
                // for example during hurt cooldown, is not retried by this wave.
                if (!hit.add(victim.getId())) continue;
                if (victim.hurt(owner.damageSources().playerAttack(owner), damage)) {
                    // Vanilla knockback pushes away from the given x and z, so passing -dir shoves
                    // the victim along the wave's travel.
                    victim.knockback(0.5, -dir.x, -dir.z);
                    level.sendParticles(ParticleTypes.CRIT, victim.getX(),
                            victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                            10, 0.2, 0.3, 0.2, 0.2);
                }
            }
            // The age is incremented here, after the move and the hits, so the first tick runs at
            // age 0.
            return ++age >= LIFE_TICKS;
        }

        private boolean canHit(LivingEntity entity) {
            if (entity == owner || !entity.isAlive() || entity.isSpectator()) return false;
            if (entity instanceof ArmorStand) return false;
            if (entity instanceof TamableAnimal pet && pet.isOwnedBy(owner)) return false;
            // Other players are harmable only when the owner's canHarmPlayer check allows it.
            // Every other living entity that reaches this line can be hit.
            return !(entity instanceof Player player) || owner.canHarmPlayer(player);
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SlashWaves() {}
}
