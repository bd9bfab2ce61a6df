/*
 * Checks CreationBlocks, the store of temporary blocks, on a freshly booted game. Blocks are
 * placed with an owner UUID and a lifetime in ticks, and some placements are refused. The test
 * then checks that an explosion leaves the placed blocks standing, that the timer puts the old
 * blocks back, and that a player's break is cancelled with the original block restored and no
 * drops. Whether a placement into solid ground is allowed depends on the first of place's two
 * flags.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Start;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J39: a boss's temporary blocks go back on their timer, and breaking one drops nothing and puts the original back. */
class CreationBlocksTest {
    @Test
    void temporaryBlocksRestoreOnTheirTimerAndDropNothingWhenBroken(@TempDir Path dir) {
        Start game = Start.boot(dir, Dist.CLIENT);
        ServerLevel level = game.level;
        // No boss entity is spawned; a random UUID is enough to own the blocks.
        UUID boss = UUID.randomUUID();
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        // The ground is the grass top block at (10, GROUND_TOP, 10), and air is the block just
        // above it.
        BlockPos ground = new BlockPos(10, Start.GROUND_TOP, 10), air = ground.above();

        // Into the ground (a solid rewrite) and onto the air above another spot.
        assertTrue(CreationBlocks.place(level, ground, obsidian, 40, boss, true, false));
        // With the first flag false, the empty block above the spot three east is accepted, while
        // that spot's solid grass is refused on the next line.
        assertTrue(CreationBlocks.place(level, air.east(3), obsidian, 40, boss, false, false));
        assertFalse(CreationBlocks.place(level, ground.east(3), obsidian, 40, boss, false, false), "terrain only goes into empty space");
        // The player's own block is refused even though it is empty.
        assertFalse(CreationBlocks.place(level, game.player.blockPosition(), obsidian, 40, boss, false, false), "not into a player");
        assertTrue(level.getBlockState(ground).is(Blocks.OBSIDIAN));

        // An explosion leaves them standing.
        level.explode(null, 10.5, Start.GROUND_TOP + 1, 11.5, 3, Level.ExplosionInteraction.TNT);
        // A power-3 TNT-style blast centred right next to the placed blocks still leaves the
        // obsidian in the ground.
        assertTrue(level.getBlockState(ground).is(Blocks.OBSIDIAN));

        // Forty-one ticks outlast the 40-tick lifetime given to both placed blocks.
        game.tick(41);
        assertTrue(level.getBlockState(ground).is(Blocks.GRASS_BLOCK), "the ground is back");
        assertTrue(level.getBlockState(air.east(3)).isAir());
        // Once a block is restored, the store no longer reports it as created.
        assertFalse(CreationBlocks.isCreated(level, ground));

        // The player breaks one: the break is stopped, the original returns, nothing drops.
        BlockPos broken = new BlockPos(-10, Start.GROUND_TOP, -10);
        // A lifetime of 10,000 ticks rules out the timer, so any restore seen here can only come
        // from the break.
        assertTrue(CreationBlocks.place(level, broken, obsidian, 10_000, boss, true, false));
        // The break event is posted straight on the bus, as if the player had broken the block.
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, broken, obsidian, game.player));
        assertTrue(event.isCanceled(), "the block's own break (and its drops) does not happen");
        assertTrue(level.getBlockState(broken).is(Blocks.GRASS_BLOCK));
        // No item entities lie within three blocks of the broken spot, so nothing dropped.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(broken).inflate(3)).isEmpty());
        // An ordinary block is not touched.
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, broken, level.getBlockState(broken), game.player)).isCanceled());
        game.stop();
    }
}
