package com.jalberen.legendarybosses.client.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The tiny self-cleaning ledger of Herobrine's fading afterimages. Ghosts are
 * queued per entity, drawn on request, and expired ones are swept as it goes.
 */
public final class HerobrineGhosts {
    /** Draws one ghost: world position, RGB 0..1, alpha 0..1. */
    @FunctionalInterface
    public interface Drawer {
        void draw(Vec3 at, float[] tint, float alpha);
    }

    /** One fading afterimage. */
    private record Ghost(Vec3 at, float[] tint, long born, int life, float strength) {}

    /** Ghosts keyed by entity id. */
    private static final Map<Integer, List<Ghost>> BY_ENTITY = new HashMap<>();

    /**
     * Package-private. Each add sweeps every entity's list, not just this one, so ghosts of an
     * entity that is no longer drawn still get dropped once any new ghost arrives.
     */
    static void add(int entity, Vec3 at, float[] tint, int life, float strength) {
        long now = now();
        // Sweep expired ghosts as new ones arrive.
        BY_ENTITY.values().removeIf(ghosts -> {
            // A ghost is spent once its age reaches its life. One born at tick 100 with life 20 is
            // gone from tick 120; a life of 0 or less is gone on the next sweep.
            ghosts.removeIf(g -> now - g.born >= g.life);
            return ghosts.isEmpty();
        });
        BY_ENTITY.computeIfAbsent(entity, k -> new ArrayList<>())
                .add(new Ghost(at, tint, now, life, strength));
    }

    /** Whether anything is queued for this entity. */
    public static boolean any(Entity entity) {
        // Can report true while every queued ghost has already expired, until the next add or
        // forEach sweeps them.
        return BY_ENTITY.containsKey(entity.getId());
    }

    /** Draws every live ghost of this entity, clearing out the spent ones. */
    public static void forEach(Entity entity, float partialTick, Drawer drawer) {
        List<Ghost> ghosts = BY_ENTITY.get(entity.getId());
        if (ghosts == null) return;
        long now = now();
        ghosts.removeIf(g -> now - g.born >= g.life);
        if (ghosts.isEmpty()) {
            BY_ENTITY.remove(entity.getId());
            return;
        }
        for (Ghost g : ghosts) {
            // Age in ticks plus the partial tick, over life. Age 10, partial 0.5, life 20 gives f
            // = 0.525 and alpha = strength × 0.2256.
            float f = (now - g.born + partialTick) / g.life;
            // Quadratic fade over the ghost's life.
            float alpha = g.strength * (1.0F - f) * (1.0F - f);
            // Ghosts that have faded to near nothing are skipped rather than drawn.
            if (alpha > 0.004F) drawer.draw(g.at, g.tint, alpha);
        }
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the clock reads 0.
        return mc.level != null ? mc.level.getGameTime() : 0L;
    }

    private HerobrineGhosts() {
    }
}
