package com.jalberen.legendarybosses.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The molten floor of the Black Bone crater. Its only state is {@link #COOLED}; the crater lays
 * its magma seams as cooled floor.
 */
public class MoltenFloorBlock extends Block {

    /**
     * False by default, so a floor block placed without a state is still molten.
     */
    public static final BooleanProperty COOLED = BooleanProperty.create("cooled");

    public MoltenFloorBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(COOLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(COOLED);
    }
}
