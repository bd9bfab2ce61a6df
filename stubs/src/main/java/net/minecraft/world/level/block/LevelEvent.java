// Stand-in for Minecraft's level event ids (client effects; the stand-in plays none).
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {}
}
