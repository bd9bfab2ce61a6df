// Stand-in for Minecraft's block state: a block with property values, answering from its Properties.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return owner.isTagged(tag); }

    public boolean is(Holder<Block> holder) { return holder.value() == owner; }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean canBeReplaced() { return owner.properties().replaceable || owner.properties().isAir; }

    /**
     * Always empty here, whatever the block; in the game the fluid state comes from the block.
     */
    public FluidState getFluidState() { return FluidState.EMPTY; }

    public RenderShape getRenderShape() { return owner.renderShapeOf(this); }

    public boolean hasBlockEntity() { return owner.properties().hasBlockEntity; }

    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    /**
     * Either a full cube or nothing; the game uses each block's real shape, such as half height
     * for a bottom slab.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public boolean blocksMotion() { return owner.hasCollision(); }

    public boolean canOcclude() { return owner.properties().canOcclude(); }

    public PushReaction getPistonPushReaction() { return owner.properties().getPushReaction(); }

    public SoundType getSoundType() { return owner.properties().getSoundType(); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().getMapColor(); }
}
