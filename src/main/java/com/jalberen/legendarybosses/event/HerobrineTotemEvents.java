/*
 * Watches block placements on the server and, when the placed block could complete a Herobrine
 * totem, searches nearby for a Herobrine head that sits on a Wither-shaped frame. The first head
 * found on a complete frame sends one styled chat line to every player within hearing range of
 * that head.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.registry.ModBlocks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Whispers to nearby players when a Herobrine totem is built in the Wither shape. */
@EventBusSubscriber(modid = "legendarybosses")
public final class HerobrineTotemEvents {
    /**
     * The range is squared before it is compared with squared distances, so 32 blocks becomes
     * 1024.
     */
    private static final double HEAR_RANGE = 32.0;

    private HerobrineTotemEvents() {}

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Client-side placements are ignored, so the whisper is sent only from the server.
        if(!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState placed = event.getPlacedBlock();
        if(!isHead(placed)
                && !placed.is(Blocks.WITHER_SKELETON_SKULL)
                && !placed.is(BlockTags.WITHER_SUMMON_BASE_BLOCKS)) return;

        // A skull or base block can complete a totem too, so look for a head around the placed block.
        BlockPos pos = event.getPos();
        // The box reaches one block out on each side and up to two blocks above the placed block,
        // because the lowest base block sits two below the head. For example, a base block placed
        // at y=64 finds a head at y=66.
        for(BlockPos head : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 2, 1))) {
            if(!isHead(level.getBlockState(head))) continue;

            // The Wither shape standing on its bed of wither-summon blocks.
            if(isFrame(level, head, Direction.EAST) || isFrame(level, head, Direction.SOUTH)) {
                // Returning after the first match sends one message per placement, even when two
                // heads complete frames at the same time.
                whisper(level, head);
                return;
            }
        }
    }

    private static boolean isHead(BlockState state) {
        return state.is(ModBlocks.HEROBRINE_HEAD.get());
    }

    /** The Wither shape: T of base blocks, two deep, skulls flanking the head. */
    private static boolean isFrame(LevelAccessor level, BlockPos head, Direction side) {
        BlockPos body = head.below();
        // With EAST, the arms are checked east and west of the body; with SOUTH, they are checked
        // north and south.
        return isBase(level, body)
                && isBase(level, body.below())
                && isBase(level, body.relative(side))
                && isBase(level, body.relative(side.getOpposite()))
                && level.getBlockState(head.relative(side)).is(Blocks.WITHER_SKELETON_SKULL)
                && level.getBlockState(head.relative(side.getOpposite())).is(Blocks.WITHER_SKELETON_SKULL);
    }

    private static boolean isBase(LevelAccessor level, BlockPos pos) {
        return level.getBlockState(pos).is(BlockTags.WITHER_SUMMON_BASE_BLOCKS);
    }

    private static void whisper(ServerLevel level, BlockPos head) {
        Component line = Component.translatable("message.legendarybosses.herobrine_totem")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
        for(ServerPlayer player : level.players()) {
            // Distance is measured from the centre of the head block.
            if(player.distanceToSqr(head.getX() + 0.5, head.getY() + 0.5, head.getZ() + 0.5)
                    <= HEAR_RANGE * HEAR_RANGE) {
                player.sendSystemMessage(line);
            }
        }
    }
}
