// Stand-in for the view frustum: a box; everything is visible when it is unbounded.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private final AABB bounds;

    /** A frustum that sees everything. */
    public Frustum() {
        this(null);
    }

    /** A frustum that sees what intersects the box. */
    public Frustum(AABB bounds) {
        this.bounds = bounds;
    }

    public boolean isVisible(AABB box) {
        return bounds == null || bounds.intersects(box);
    }
}
