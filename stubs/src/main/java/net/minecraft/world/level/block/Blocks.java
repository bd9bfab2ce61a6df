// Stand-in for Minecraft's block constants the mod uses: each a real Block with its id and plain properties.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.PushReaction;

/**
 * Most blocks here are plain Block instances with strength 1.5 and 6.0. Minecraft gives many of
 * them their own block classes and hardness, so shapes, state properties and break times here
 * often differ from the game.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable().renderShape(RenderShape.INVISIBLE)));
    /**
     * Flowers, torches, fire, potted plants and short grass break instantly in Minecraft, with
     * hardness zero. Most of them carry 1.5 here.
     */
    public static final Block ALLIUM = register("allium", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ANVIL = register("anvil", new FallingBlock(Properties.of().strength(5.0F, 1200.0F)));
    public static final Block AZURE_BLUET = register("azure_bluet", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block BASALT = register("basalt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3_600_000.0F).pushReaction(PushReaction.BLOCK)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLACK_BANNER = register("black_banner", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().blockEntity(RenderShape.ENTITYBLOCK_ANIMATED)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHAIN = register("chain", new Block(Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block CHISELED_NETHER_BRICKS = register("chiseled_nether_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * Cobblestone has hardness 2.0 in Minecraft, not the 1.5 given here.
     */
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().strength(4.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block CORNFLOWER = register("cornflower", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().strength(50.0F, 1200.0F).lightLevel(state -> 10).pushReaction(PushReaction.BLOCK)));
    public static final Block DANDELION = register("dandelion", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    /**
     * Minecraft's planks have hardness 2.0 and blast resistance 3.0, not 1.5 and 6.0.
     */
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * Deepslate has hardness 3.0 in Minecraft, and its cobbled and tile forms have 3.5.
     */
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().strength(5.0F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    /**
     * This is a plain Block here, with no facing or triggered property, unlike Minecraft's
     * dispenser.
     */
    public static final Block DISPENSER = register("dispenser", new Block(Properties.of().strength(1.5F, 6.0F).blockEntity(RenderShape.MODEL)));
    public static final Block FIRE = register("fire", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().replaceable().lightLevel(state -> 15).pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * Glowstone has hardness 0.3 in Minecraft, not 1.5.
     */
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().strength(3.0F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().strength(0.6F)));
    public static final Block HONEYCOMB_BLOCK = register("honeycomb_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5.0F, 6.0F)));
    /**
     * Minecraft's lanterns have hardness 3.5, not 1.5.
     */
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15).pushReaction(PushReaction.DESTROY).noOcclusion()));
    /**
     * Concrete of every colour has hardness 1.8 in Minecraft, not 1.5.
     */
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MAGENTA_CONCRETE = register("magenta_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MAGENTA_STAINED_GLASS = register("magenta_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * Magma has hardness 0.5 in Minecraft.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 3)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * This is a plain Block here, so it lacks the connection properties of Minecraft's wall block.
     * The nether brick fence below is likewise a plain Block.
     */
    public static final Block MOSSY_STONE_BRICK_WALL = register("mossy_stone_brick_wall", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().strength(0.4F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * This is a plain Block here, without the axis property of Minecraft's pillar block; basalt is
     * the same.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F).pushReaction(PushReaction.BLOCK)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block ORANGE_CONCRETE = register("orange_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ORANGE_STAINED_GLASS = register("orange_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block PISTON = register("piston", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PISTON_HEAD = register("piston_head", new Block(Properties.of().strength(1.5F, 6.0F).pushReaction(PushReaction.BLOCK)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POPPY = register("poppy", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block POTTED_WITHER_ROSE = register("potted_wither_rose", new Block(Properties.of().strength(1.5F, 6.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block PURPLE_CONCRETE = register("purple_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> state.getValue(RedstoneLampBlock.LIT) ? 15 : 0)));
    /**
     * Minecraft's redstone torch has a LIT property and gives light 7 only while lit. This plain
     * Block always gives 7.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().lightLevel(state -> 7).pushReaction(PushReaction.DESTROY)));
    /**
     * Light is a fixed 7 here, whether or not the torch is lit, unlike Minecraft.
     */
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new RedstoneWallTorchBlock(Properties.of().strength(1.5F, 6.0F).noCollission().lightLevel(state -> 7).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * Terracotta has hardness 1.25 and blast resistance 4.2 in Minecraft.
     */
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().replaceable().pushReaction(PushReaction.DESTROY)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 15)));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new SkullBlock(Properties.of().strength(1.5F, 6.0F).pushReaction(PushReaction.DESTROY).blockEntity(RenderShape.ENTITYBLOCK_ANIMATED)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 10 : 0).blockEntity(RenderShape.MODEL)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().replaceable().lightLevel(state -> 10).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(Properties.of().strength(1.5F, 6.0F).lightLevel(state -> 10).pushReaction(PushReaction.DESTROY).noOcclusion()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(0.5F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().strength(0.5F)));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().lightLevel(state -> 10).pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().strength(1.5F, 6.0F).noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block TNT = register("tnt", new Block(Properties.of().strength(0.0F)));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block WHITE_STAINED_GLASS = register("white_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new SkullBlock(Properties.of().strength(1.5F, 6.0F).pushReaction(PushReaction.DESTROY).blockEntity(RenderShape.ENTITYBLOCK_ANIMATED)));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));

    static {
        // Only these two tags get members in this stub, and only the blocks listed. In Minecraft,
        // mineable_with_pickaxe also holds blocks such as iron blocks, diamond blocks and anvils.
        Block.tag(BlockTags.WITHER_SUMMON_BASE_BLOCKS, SOUL_SAND, SOUL_SOIL);
        Block.tag(BlockTags.MINEABLE_WITH_PICKAXE, ANDESITE, BASALT, BLACKSTONE, CHISELED_NETHER_BRICKS, CHISELED_STONE_BRICKS,
                COBBLED_DEEPSLATE, COBBLESTONE, COBBLESTONE_SLAB, CRACKED_NETHER_BRICKS, CRACKED_STONE_BRICKS, CRYING_OBSIDIAN,
                DEEPSLATE, DEEPSLATE_TILES, MAGMA_BLOCK, MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS, MOSSY_STONE_BRICK_WALL, NETHERRACK,
                NETHER_BRICKS, NETHER_BRICK_FENCE, OBSIDIAN, POLISHED_ANDESITE, POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS,
                QUARTZ_BLOCK, QUARTZ_BRICKS, RED_NETHER_BRICKS, STONE, STONE_BRICKS, STONE_BRICK_SLAB, BROWN_TERRACOTTA,
                RED_TERRACOTTA, WHITE_TERRACOTTA, BLACK_CONCRETE, LIGHT_BLUE_CONCRETE, LIGHT_GRAY_CONCRETE, MAGENTA_CONCRETE,
                ORANGE_CONCRETE, PURPLE_CONCRETE, RED_CONCRETE, WHITE_CONCRETE, YELLOW_CONCRETE);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
