package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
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

/**
 * Registered on the mod's event bus so the tick and stop handlers below run.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class GearTasks {

    private GearTasks() {}

    /**
     * at is an absolute game time in that task's own level.
     */
    private record Task(ServerLevel level, long at, Runnable run) {}
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<DisplayFx> FX = new ArrayList<>();

    /** Run {@code run} after {@code ticks} game ticks. */
    public static void later(ServerLevel level, int ticks, Runnable run) {
        // Never due sooner than next tick: 0 or negative ticks become 1. At game time 100, 20
        // ticks runs at 120.
        TASKS.add(new Task(level, level.getGameTime() + Math.max(1, ticks), run));
    }

    /** A fresh effect group, ticked + cleared by this class. */
    public static DisplayFx fx(ServerLevel level) {
        // The group is ticked every server tick until it reports empty, then dropped.
        DisplayFx f = new DisplayFx(level);
        FX.add(f);
        return f;
    }

    /** The attacker's attack damage attribute. */
    public static float attack(LivingEntity owner) {
        return (float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /** True for entities this gear may strike — never the bearer, never their own side. */
    public static boolean canHit(Player owner, LivingEntity e) {
        // Excludes the bearer, dead entities and spectators.
        if (e == owner || !e.isAlive() || e.isSpectator()) return false;
        if (e instanceof ArmorStand) return false;
        if (e instanceof TamableAnimal pet && pet.isOwnedBy(owner)) return false;
        // Any entity owned by this player.
        if (e instanceof OwnableEntity own && owner.getUUID().equals(own.getOwnerUUID())) return false;
        if (e instanceof DreadSkeletonEntity sk && sk.isFollowerOf(owner)) return false;
        if (e instanceof Player p && !owner.canHarmPlayer(p)) return false;
        return true;
    }

    /** Living foes inside {@code box}. */
    public static List<LivingEntity> targets(ServerPlayer owner, AABB box) {
        return owner.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                e -> canHit(owner, e));
    }

    /**
     * Strike a foe as the bearer. Non-boss victims lose their hurt immunity first,
     * so hits in quick succession still land.
     */
    public static boolean hit(ServerPlayer owner, LivingEntity e, float amount) {
        // Bosses keep their hurt immunity, so rapid hits can't bypass it. Returns whether the
        // damage landed.
        if (!(e instanceof AbstractLegendBoss)) e.invulnerableTime = 0;
        return e.hurt(owner.damageSources().playerAttack(owner), amount);
    }

    /**
     * A spot near {@code around} where the player's whole box fits, free of liquid, with
     * solid ground just below. Returns the foot position, or {@code null} if there's none.
     */
    public static Vec3 standingSpot(ServerPlayer player, Vec3 around) {
        ServerLevel level = player.serverLevel();
        // Tries heights from one block above the floored y down to two below, highest first; the
        // first fit wins.
        for (int dy = 1; dy >= -2; dy--) {
            Vec3 feet = new Vec3(around.x, Math.floor(around.y) + dy, around.z);
            AABB box = player.getBoundingBox().move(feet.subtract(player.position()));
            // The whole box must be free of blocks and of liquid.
            if (!level.noCollision(player, box) || level.containsAnyLiquid(box)) continue;
            // A box lowered by 0.2 that collides means there is ground just below.
            if (!level.noCollision(player, box.move(0, -0.2, 0))) return feet;
        }
        return null;
    }

    /** The farthest stand-able spot in direction {@code dir} within {@code max} blocks, or {@code null}. */
    public static Vec3 farthestSpot(ServerPlayer player, Vec3 dir, double max) {
        ServerLevel level = player.serverLevel();
        Vec3 step = new Vec3(dir.x, 0, dir.z);
        // A straight-up or zero direction has no horizontal part, so there is nothing to step
        // along.
        if (step.lengthSqr() < 1.0e-4) return null;
        step = step.normalize();
        Vec3 best = null;
        // Samples every half block; max 8 gives 16 samples.
        for (double d = 0.5; d <= max; d += 0.5) {
            Vec3 feet = player.position().add(step.scale(d));
            AABB body = player.getBoundingBox().move(feet.subtract(player.position()));
            // Shrinking by 0.05 keeps boxes that only touch a block face from counting as blocked.
            if (!level.noCollision(player, body.inflate(-0.05))) {
                // blocked: try one block up, else stop at the furthest good spot before the wall
                Vec3 up = feet.add(0, 1, 0);
                if (!level.noCollision(player,
                        player.getBoundingBox().move(up.subtract(player.position())).inflate(-0.05))) {
                    return best;
                }
                feet = up;
            }
            Vec3 stand = standingSpot(player, feet);
            // A gap without a spot doesn't end the scan; best keeps the last spot found.
            if (stand != null) best = stand;
        }
        return best;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!TASKS.isEmpty()) {
            // Loops over a copy so run() may add tasks. Tasks added this way wait until the next
            // tick at the earliest.
            for (Task t : List.copyOf(TASKS)) {
                // Each task compares against its own level's clock.
                if (t.level.getGameTime() >= t.at) {
                    TASKS.remove(t);
                    t.run.run();
                }
            }
        }
        if (!FX.isEmpty()) {
            for (DisplayFx f : List.copyOf(FX)) {
                f.tick();
                if (f.isEmpty()) FX.remove(f);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Pending work is dropped so nothing carries into the next server started in the same
        // process.
        TASKS.clear();
        FX.forEach(DisplayFx::clear);
        FX.clear();
    }
}
