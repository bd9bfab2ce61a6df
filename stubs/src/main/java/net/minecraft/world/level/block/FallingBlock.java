// Stand-in for Minecraft's falling block (gravel, anvils): a marker class, blocks do not fall here.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) { super(properties); }
}
