package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The pit under a monument's center where {@link Legend#BLACKBONE} lies as a dormant statue: a 5×5
 * Nether-brick shaft four blocks deep, roofed with red stained glass. Right-clicking the glass cover
 * (or iron bars) hands the held item to the statue below as an offering.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class BlackBonePit {

    public static final int VERSION = 1;

    private static final int HALF_WIDTH = 2; // 5×5 opening in the floor
    private static final int DEPTH = 4;      // floors dug under the arena floor
    private static final Block COVER = Blocks.RED_STAINED_GLASS;

    /** Digs the shaft under a monument and places BLACKBONE's dormant statue in it. */
    public static boolean dig(ServerLevel level, BlockPos center) {
        // Every chunk under the 7×7 area around the shaft must be loaded. When that fails or a
        // trial runs here, nothing is changed and false is returned.
        if (!level.hasChunksAt(center.offset(-HALF_WIDTH - 1, 0, -HALF_WIDTH - 1), center.offset(HALF_WIDTH + 1, 0, HALF_WIDTH + 1))
                || MonumentTrials.at(level, center) != null) return false; // not loaded, or a trial is running

        BlockState nether = Blocks.NETHER_BRICKS.defaultBlockState();
        for (int dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx++) {
            for (int dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz++) {
                // The rim is the outer ring of the 5×5 (|dx| or |dz| = 2) and forms the shaft
                // wall.
                boolean rim = Math.abs(dx) == HALF_WIDTH || Math.abs(dz) == HALF_WIDTH;
                boolean rimCorner = Math.abs(dx) == HALF_WIDTH && Math.abs(dz) == HALF_WIDTH;
                boolean rimMiddle = rim && (dx == 0 || dz == 0);
                boolean corner = Math.abs(dx) == 1 && Math.abs(dz) == 1; // diagonal neighbours of the center
                // y = -4 is the floor and y = 0 is the cover layer at the center's own height.
                for (int y = -DEPTH; y <= 0; y++) {
                    final BlockState state;
                    // Wall cracks use floorMod so that negative sums still land in 0..3 and every
                    // dig gives the same pattern. For example, dx=2, dz=-1, y=-1 sums to -4,
                    // remainder 0, so that brick is cracked. Lanterns hang at (1,1) and (-1,-1)
                    // under the cover, and roses sit at (1,-1) and (-1,1) one block above the
                    // floor.
                    if (y == -DEPTH) {
                        // The floor uses plain bricks under the wall and the four diagonal cells,
                        // and red bricks on the center cross.
                        state = rim || corner ? nether : Blocks.RED_NETHER_BRICKS.defaultBlockState();
                    } else if (rim) {
                        // chiselled corners on top, chiselled middles halfway down, cracked bricks scattered
                        if (y == 0) state = rimCorner ? Blocks.CHISELED_NETHER_BRICKS.defaultBlockState() : nether;
                        else if (rimMiddle && y == -2) state = Blocks.CHISELED_NETHER_BRICKS.defaultBlockState();
                        else state = Math.floorMod(dx * 7 + dz * 13 + y * 5, 4) == 0
                                ? Blocks.CRACKED_NETHER_BRICKS.defaultBlockState() : nether;
                    }
                    else if (y == 0) state = COVER.defaultBlockState();
                    else if (y == -1 && corner && dx == dz) state = Blocks.LANTERN.defaultBlockState()
                            .setValue(LanternBlock.HANGING, true); // hanging lanterns in two opposite corners
                    else if (y == -3 && corner && dx != dz) state = Blocks.POTTED_WITHER_ROSE.defaultBlockState();
                    else state = Blocks.AIR.defaultBlockState();
                    // Flag 2 sends each change to clients without notifying neighbouring blocks.
                    level.setBlock(center.offset(dx, y, dz), state, Block.UPDATE_CLIENTS);
                }
            }
        }

        // Keep one dormant statue of him down there.
        boolean present = !level.getEntitiesOfClass(MonumentStatueEntity.class,
                new AABB(center).inflate(HALF_WIDTH + 2.0, 4 + 1.0, HALF_WIDTH + 2.0),
                s -> s.legend() == Legend.BLACKBONE).isEmpty();
        // The box reaches 4 blocks out and 5 up and down from the center, which covers the statue
        // 3 below it, so digging again keeps a single statue.
        if (!present) {
            // create can return null; then no statue is placed, but the dig still returns true.
            var statue = ModEntityTypes.MONUMENT_STATUE.get().create(level);
            if (statue != null) {
                Vec3 at = MonumentLayout.statuePos(center, Legend.BLACKBONE);
                statue.setup(Legend.BLACKBONE, center);
                // Yaw 180 faces north (-Z).
                statue.moveTo(at.x, at.y, at.z, 180.0f, 0.0f);
                level.addFreshEntity(statue);
            }
        }
        return true;
    }

    /** Right-clicking the pit's cover or iron bars offers the held item to a dormant BLACKBONE statue nearby. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        BlockPos pos = event.getPos();
        // Only the server handles offerings; client-side clicks return without being cancelled.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState clicked = level.getBlockState(pos);
        if (!clicked.is(COVER) && !clicked.is(Blocks.IRON_BARS)) return;

        // From the cover at the center's height, the statue 3 blocks down lies within this 4-block
        // vertical reach.
        for (var statue : level.getEntitiesOfClass(MonumentStatueEntity.class,
                new AABB(pos).inflate(2, 4, 2),
                s -> s.legend() == Legend.BLACKBONE && !s.isAwake())) {
            // Only the first matching statue receives the item.
            MonumentOfferings.offer(statue, player, event.getItemStack());
            // Consume the interaction whatever the offering did.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
    }

    private BlackBonePit() {}
}
