/*
 * Registers a /legendarybosses command tree for operators (permission level 2), but only when
 * CreatorKit.ENABLED is set. The altar subcommand clears a 3x3x4 space in front of the calling
 * player, builds the chosen altar pattern and hands over its trigger item. monument wake finds the
 * nearest statue of a legend around the source and starts its trial unless one is already running
 * there. monument restore hands the player and legend to MonumentProgress.restore and reports
 * success.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.monument.Legend;
import com.jalberen.legendarybosses.monument.MonumentProgress;
import com.jalberen.legendarybosses.monument.MonumentTrials;
import com.jalberen.legendarybosses.util.CreatorKit;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Creator-kit-only commands for showing off the mod (see {@link CreatorKit}). */
@EventBusSubscriber(modid = "legendarybosses")
public final class ShowcaseCommands {

    /** Altars the command can build, lowercase for command arguments. */
    private enum Altar {
        /**
         * Each constant becomes a literal through its lowercased name, so ENTITY_303 is typed as
         * entity_303 and BLACKBONE as blackbone.
         */
        HEROBRINE, ENTITY_303, NULL, NOTCH, NAEUS, BLACKBONE
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Returning here skips the register call at the end, so this handler adds no
        // /legendarybosses command at all.
        if (!CreatorKit.ENABLED) return;

        var altar = Commands.literal("altar");
        for (Altar type : Altar.values()) {
            // Every constant gets its own literal node, and the lambda captures that loop's
            // constant, so no argument parsing is needed to tell the altars apart.
            altar.then(Commands.literal(type.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> build(ctx.getSource(), type)));
        }

        var wake = Commands.literal("wake");
        var restore = Commands.literal("restore");
        // One wake node and one restore node are made per legend, both keyed by Legend.id().
        for (Legend legend : Legend.values()) {
            wake.then(Commands.literal(legend.id())
                    .executes(ctx -> wakeStatue(ctx.getSource(), legend)));
            restore.then(Commands.literal(legend.id())
                    .executes(ctx -> restoreStatue(ctx.getSource(), legend)));
        }

        // The permission check sits on the root, so it guards every subcommand below it: altar
        // <type>, monument wake <legend> and monument restore <legend>.
        event.getDispatcher().register(Commands.literal("legendarybosses")
                .requires(src -> src.hasPermission(2))
                .then(altar)
                .then(Commands.literal("monument").then(wake).then(restore)));
    }

    /**
     * /legendarybosses altar &lt;name&gt; — builds the altar 3 blocks in front of the
     * player and gives the player its trigger item, dropping it if the inventory is full.
     */
    private static int build(CommandSourceStack source, Altar type) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the server
        // console, so nothing is built or given.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Three blocks along the player's horizontal facing, at foot level; a player at (10, 64,
        // 10) facing north gets center (10, 64, 7).
        BlockPos center = player.blockPosition().relative(player.getDirection(), 3);

        // Clear the spot first, except for the NULL altar, which builds nothing.
        if (type != Altar.NULL) {
            // betweenClosed is inclusive, so this clears x and z from -1 to 1 and y from 0 to 3
            // around the center: 36 blocks.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, 0, -1), center.offset(1, 3, 1))) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }

        ItemStack trigger;
        switch (type) {
            case HEROBRINE -> {
                // Gold floor at the center's height, netherrack one block above the center, and a
                // redstone torch on each of its four horizontal sides.
                fill(level, center, Blocks.GOLD_BLOCK);
                level.setBlockAndUpdate(center.above(), Blocks.NETHERRACK.defaultBlockState());
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    level.setBlockAndUpdate(center.above().relative(side),
                            Blocks.REDSTONE_TORCH.defaultBlockState());
                }
                trigger = new ItemStack(Items.FLINT_AND_STEEL);
            }
            case ENTITY_303 -> {
                fill(level, center, Blocks.OBSIDIAN);
                BlockPos core = center.above();
                level.setBlockAndUpdate(core, Blocks.REDSTONE_BLOCK.defaultBlockState());
                // The four diagonal corners at core height, leaving the redstone block with empty
                // sides.
                for (int[] c : new int[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
                    level.setBlockAndUpdate(core.offset(c[0], 0, c[1]),
                            Blocks.SOUL_TORCH.defaultBlockState());
                }
                // A writable book whose single page reads "303".
                trigger = new ItemStack(Items.WRITABLE_BOOK);
                trigger.set(DataComponents.WRITABLE_BOOK_CONTENT,
                        new WritableBookContent(List.of(Filterable.passThrough("303"))));
            }
            case NOTCH -> {
                fill(level, center, Blocks.GOLD_BLOCK);
                // The fill must come first: the center is then overwritten, leaving grass ringed
                // by eight gold blocks.
                level.setBlockAndUpdate(center, Blocks.GRASS_BLOCK.defaultBlockState());
                trigger = new ItemStack(Items.ENCHANTED_GOLDEN_APPLE);
            }
            case NAEUS -> {
                fill(level, center, Blocks.SOUL_SOIL);
                BlockPos skull = center.above();
                level.setBlockAndUpdate(skull, Blocks.SKELETON_SKULL.defaultBlockState());
                for (int[] c : new int[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
                    level.setBlockAndUpdate(skull.offset(c[0], 0, c[1]),
                            Blocks.SOUL_CAMPFIRE.defaultBlockState());
                }
                trigger = new ItemStack(Items.TOTEM_OF_UNDYING);
            }
            case BLACKBONE -> {
                fill(level, center, Blocks.NETHER_BRICKS);
                BlockPos skull = center.above();
                // Same layout as the NAEUS altar, but with nether bricks, a wither skeleton skull
                // and nether brick fences.
                level.setBlockAndUpdate(skull, Blocks.WITHER_SKELETON_SKULL.defaultBlockState());
                for (int[] c : new int[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
                    level.setBlockAndUpdate(skull.offset(c[0], 0, c[1]),
                            Blocks.NETHER_BRICK_FENCE.defaultBlockState());
                }
                trigger = new ItemStack(Items.NETHERITE_INGOT);
            }
            // Only NULL reaches here; no blocks are cleared or placed, and the player just gets a
            // name tag named "null".
            default -> {
                trigger = new ItemStack(Items.NAME_TAG);
                trigger.set(DataComponents.CUSTOM_NAME, Component.literal("null"));
            }
        }
        // If the inventory cannot take the item, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(trigger)) {
            player.drop(trigger, false);
        }
        // For example message.legendarybosses.showcase.altar.entity_303; passing false keeps the
        // message from being broadcast to other operators.
        String key = "message.legendarybosses.showcase.altar." + type.name().toLowerCase(Locale.ROOT);
        source.sendSuccess(() -> Component.translatable(key).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * /legendarybosses monument wake &lt;legend&gt; — starts the trial of the nearest statue
     * of that legend within 64 blocks of the command source.
     */
    private static int wakeStatue(CommandSourceStack source, Legend legend) {
        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        MonumentStatueEntity statue = null;
        // The box is the source's block grown by 64 on every side, a cube about 129 blocks wide
        // rather than a sphere; only statues of the requested legend pass the filter.
        for (MonumentStatueEntity candidate : level.getEntitiesOfClass(
                MonumentStatueEntity.class, new AABB(BlockPos.containing(at)).inflate(64),
                s -> s.legend() == legend)) {
            // Keeps the smallest squared distance; on a tie the statue found first stays.
            if (statue == null || candidate.distanceToSqr(at) < statue.distanceToSqr(at)) {
                statue = candidate;
            }
        }
        if (statue == null) {
            source.sendFailure(Component.translatable("message.legendarybosses.showcase.no_monument"));
            return 0;
        }
        // A trial already registered at the statue's center blocks a second one.
        if (MonumentTrials.at(level, statue.center()) != null) {
            source.sendFailure(Component.translatable("message.legendarybosses.monument.busy"));
            return 0;
        }
        statue.clearOffered();
        // getPlayer returns null when the source is not a player, and that null is passed on to
        // begin unchanged.
        MonumentTrials.begin(level, statue, source.getPlayer());
        return 1;
    }

    /** /legendarybosses monument restore &lt;legend&gt; — restores the legend's monument for the player. */
    private static int restoreStatue(CommandSourceStack source, Legend legend) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MonumentProgress.restore(player, legend);
        source.sendSuccess(() -> Component.translatable(
                "message.legendarybosses.monument.restored", legend.displayName()).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** Fills the 3x3 square centred on the given position at a fixed Y. */
    private static void fill(ServerLevel level, BlockPos center, Block block) {
        // Nine blocks, dx and dz from -1 to 1, all at the center's Y.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlockAndUpdate(center.offset(dx, 0, dz), block.defaultBlockState());
            }
        }
    }

    /**
     * Never instantiated; all members are static.
     */
    private ShowcaseCommands() {
    }
}
