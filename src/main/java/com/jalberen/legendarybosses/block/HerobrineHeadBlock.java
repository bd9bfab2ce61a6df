package com.jalberen.legendarybosses.block;

import net.minecraft.world.level.block.Block;

/**
 * The placeable Herobrine head. A plain block: it holds no state of its own, and
 * HerobrineTotemEvents finds it by its block when a totem is built in the Wither shape.
 */
public class HerobrineHeadBlock extends Block {

    /**
     * Strength, sound and piston behaviour all come from the properties ModBlocks passes in.
     */
    public HerobrineHeadBlock(Properties properties) {
        super(properties);
    }
}
