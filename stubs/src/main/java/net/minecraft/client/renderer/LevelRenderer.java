// Stand-in for the level renderer: it draws nothing; light colour comes from a world without a
// light engine (open sky, no block light).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    private int ticks;

    public void tick() {
        ticks++;
    }

    public int getTicks() { return ticks; }

    /** Packed light at a position: the stand-in level has no light engine, so full sky light and no block light. */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }
}
