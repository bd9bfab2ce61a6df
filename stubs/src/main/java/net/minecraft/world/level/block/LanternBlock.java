// Stand-in for Minecraft's LanternBlock: a lantern (standing or hanging).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;

    public LanternBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HANGING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only hanging is registered; the game's lantern also has waterlogged, so setting it
        // throws here.
        builder.add(HANGING);
    }
}
