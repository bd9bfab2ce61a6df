/*
 * Declares the mod's two blocks in one deferred block register. Each supplier builds its block
 * only when the register fires, so the holders resolve through get() only after that point.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.block.HerobrineHeadBlock;
import com.jalberen.legendarybosses.block.MoltenFloorBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private ModBlocks() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("legendarybosses");

    /**
     * A destroy time of -1 makes the floor unbreakable by mining, and the very large resistance
     * keeps explosions from removing it. It glows at full light 15, drops nothing, blocks piston
     * pushes and lets no mob spawn on it.
     */
    public static final DeferredBlock<Block> MOLTEN_FLOOR = BLOCKS.register("molten_floor", () -> new MoltenFloorBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE)
                    .lightLevel(state -> 15)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .sound(SoundType.BASALT)
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> false)));

    /**
     * strength(1.0F) sets both destroy time and blast resistance to 1, and a piston push breaks
     * the head rather than moving it.
     */
    public static final DeferredBlock<Block> HEROBRINE_HEAD = BLOCKS.register("herobrine_head", () -> new HerobrineHeadBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(1.0F)
                    .pushReaction(PushReaction.DESTROY)));
}
