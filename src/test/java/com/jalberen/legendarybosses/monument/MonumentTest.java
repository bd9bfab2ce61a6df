/*
 * Generates one monument on the flat test ground and checks its layout, its guard against
 * building, breaking, buckets and explosions, the statues' offerings and the BlackBone pit. The
 * static fields hold the one booted game and its monument. The tests therefore run in @Order, and
 * each sees the world and the player's progress as earlier tests left them. The helpers site,
 * generate, statue, offer and breakAs drive the structure, statues and block events the way the
 * game calls them. MonumentTrialTest reuses these helpers.
 */
package com.jalberen.legendarybosses.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.registry.ModStructures;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J22 the monument generates on the flat ground, J23 its guard, J24 offerings at its statues and the BlackBone pit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonumentTest {
    /**
     * Static and shared by the whole class, so every ordered test works in the same world folder.
     */
    @TempDir
    static Path dir;
    static Start game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * The monument's middle block on the floor, set once in boot; every position in the tests is
     * an offset from it.
     */
    static BlockPos center;

    @BeforeAll
    static void boot() {
        // A dedicated-server boot: no client side is involved here.
        game = Start.boot(dir, Dist.DEDICATED_SERVER);
        level = game.level;
        player = game.player;
        StructureStart start = generate(level, new ChunkPos(0, 0));
        assertTrue(start.isValid(), "the monument finds its site on the flat ground");
        // The first piece of the start is the MonumentPiece, which knows the centre.
        center = ((MonumentPiece) start.getPieces().get(0)).center();
    }

    /** The monument's start for the chunk, as the game asks the structure: valid where it finds its site. */
    static StructureStart site(ServerLevel level, ChunkPos chunk) {
        Structure monument = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ModStructures.MONUMENT_KEY);
        // A new RandomState from the level seed on each call, so the same chunk gives the same
        // answer while the ground is unchanged; the rough-ground test relies on this to see its
        // added stone.
        return monument.generate(level.registryAccess(), level.getGenerator(), new RandomState(level.getSeed()), level.getSeed(), chunk, level);
    }

    /** As the game generates a structure: its point for the chunk, then each chunk it covers places its pieces. */
    static StructureStart generate(ServerLevel level, ChunkPos chunk) {
        StructureStart start = site(level, chunk);
        // An invalid start is returned as is, with nothing registered or placed.
        if (!start.isValid()) return start;
        // The start is registered with the level's structure manager before any block is placed,
        // as world generation does.
        level.structureManager().addStart(start);
        BoundingBox box = start.getBoundingBox();
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives, e.g.
        // minX -23 >> 4 = -2, so chunks at negative coordinates are covered too.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos c = new ChunkPos(cx, cz);
                // Each call is clipped to one chunk's full column, from the lowest build height to
                // the top, so the pieces are placed chunk by chunk as in real generation.
                start.placeInChunk(level, level.structureManager(), level.getGenerator(), level.random,
                        new BoundingBox(c.getMinBlockX(), level.getMinBuildHeight(), c.getMinBlockZ(),
                                c.getMaxBlockX(), level.getMaxBuildHeight() - 1, c.getMaxBlockZ()), c);
            }
        }
        return start;
    }

    static MonumentStatueEntity statue(ServerLevel level, BlockPos center, Legend legend) {
        // The search box is the centre block grown 32 blocks each way; the result is null when no
        // statue of that legend is there yet.
        return level.getEntitiesOfClass(MonumentStatueEntity.class, new AABB(center).inflate(32),
                s -> s.legend() == legend).stream().findFirst().orElse(null);
    }

    /** The player right-clicks the statue holding the stack, as the game calls it. */
    static void offer(ServerPlayer player, MonumentStatueEntity statue, ItemStack stack) {
        // The given stack object goes into the hand, so the caller sees the statue take items from
        // its count.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        statue.interact(player, InteractionHand.MAIN_HAND);
    }

    static String last(List<Component> messages) {
        // The text of the newest chat message, or an empty string when there is none.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    @Test
    @Order(1)
    void generatesArenaWallAlcovesAndStatues() {
        // The centre lies one above the ground top.
        assertEquals(Start.GROUND_TOP + 1, center.getY(), "the floor lies on the grass");
        assertTrue(level.getBlockState(center).is(Blocks.CHISELED_STONE_BRICKS), "the centre stone");
        // Along the X axis, 20 blocks each way from the centre (41 blocks), the floor is solid and
        // the block above it is clear.
        for (int d = -20; d <= 20; d++) {
            assertFalse(level.getBlockState(center.offset(d, 0, 0)).isAir(), "the arena floor at " + d);
            assertTrue(level.getBlockState(center.offset(d, 1, 0)).isAir(), "cleared above the floor at " + d);
        }
        // A buttress of the ring wall stands due west (-X), eight to ten blocks high.
        BlockState buttress = level.getBlockState(center.offset(-22, 1, 0));
        assertTrue(buttress.is(Blocks.POLISHED_ANDESITE), buttress.toString());
        // The gate at +Z stays open.
        assertTrue(level.getBlockState(center.offset(0, 1, 22)).isAir(), "the gate");
        for (Legend legend : Legend.values()) {
            MonumentStatueEntity statue = statue(level, center, legend);
            // A legend without an alcove has no statue at generation time.
            if (!legend.hasAlcove()) {
                assertNull(statue, "BlackBone lies in the pit the Notch statue digs");
                continue;
            }
            assertNotNull(statue, legend + "'s statue");
            BlockPos pedestal = MonumentLayout.pedestal(center, legend);
            // Each statue stands exactly where MonumentLayout puts it and keeps the centre it
            // belongs to.
            assertEquals(MonumentLayout.statuePos(center, legend), statue.position());
            assertFalse(level.getBlockState(pedestal.above()).isAir(), legend + "'s pedestal");
            assertEquals(center, statue.center());
        }
    }

    /** A player breaks a block as the game does it: BreakEvent, and the block goes unless it was cancelled. */
    static boolean breakAs(ServerPlayer player, BlockPos pos) {
        // Posts the BreakEvent first; a cancelled event leaves the block untouched and returns
        // false.
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) return false;
        // Flag 3 sends the block update to neighbours and to clients.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        return true;
    }

    @Test
    @Order(2)
    void guardKeepsTheMonumentWhole() {
        // The wall block is the west buttress; the outside block is ground level (one below the
        // floor) 45 blocks east.
        BlockPos wall = center.offset(-22, 1, 0), outside = center.offset(45, -1, 0);
        // The guard's answer to item use depends on where the player stands, so the player starts
        // inside the ring.
        player.moveTo(center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5);
        assertFalse(breakAs(player, wall), "a survival player cannot break the wall");
        assertTrue(level.getBlockState(wall).is(Blocks.POLISHED_ANDESITE));
        assertTrue(breakAs(player, outside), "outside the monument the ground breaks");
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, center.above(), Blocks.DIRT.defaultBlockState(),
                level.getBlockState(center), player)).isCanceled(), "no placing inside");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled(),
                "no bucket inside");
        // The same bucket use, with the player moved outside, is no longer cancelled.
        player.moveTo(outside.getX() + 0.5, outside.getY() + 1, outside.getZ() + 0.5);
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled(),
                "a bucket outside is fine");
        // Creative mode gets past the guard; survival is set back for the later tests. The
        // buttress block is air from here on.
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        assertTrue(breakAs(player, wall), "a creative player may build and break");
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);

        // An explosion at the wall leaves its blocks; one outside makes its crater.
        BlockPos stone = center.offset(0, 1, -22);
        BlockState before = level.getBlockState(stone);
        // A TNT-strength explosion of power 4 against the north wall leaves the wall block as it
        // was.
        level.explode(null, stone.getX() + 0.5, stone.getY() + 0.5, stone.getZ() + 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        assertEquals(before, level.getBlockState(stone));
        // The same explosion on open ground 45 blocks south clears the ground block.
        BlockPos field = center.offset(0, -1, 45);
        level.explode(null, field.getX() + 0.5, field.getY() + 0.5, field.getZ() + 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        assertTrue(level.getBlockState(field).isAir());
    }

    @Test
    @Order(3)
    void statuesCountOfferingsAndNotchWaitsForTheGuardians() {
        // Back inside the ring for the offerings.
        player.moveTo(center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5);
        MonumentStatueEntity herobrine = statue(level, center, Legend.HEROBRINE);
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        // A diamond is refused: the count stays 1 and the statue says in chat what it asks for.
        offer(player, herobrine, diamond);
        assertEquals(1, diamond.getCount(), "the statue refuses what it does not ask for");
        assertTrue(player.getChatMessages().stream().anyMatch(m -> m.getString().startsWith("The statue of Herobrine asks for")),
                player.getChatMessages().toString());
        ItemStack apples = new ItemStack(Items.GOLDEN_APPLE, 5);
        // Five apples offered three times: the statue takes one each time up to the two it asks
        // for, so it holds 2 and the stack drops to 3.
        offer(player, herobrine, apples);
        offer(player, herobrine, apples);
        offer(player, herobrine, apples);
        assertEquals(2, herobrine.offered(Items.GOLDEN_APPLE), "two apples asked, a third refused");
        assertEquals(3, apples.getCount());
        // The offering is still incomplete after the apples.
        assertFalse(herobrine.offeringComplete());

        MonumentStatueEntity notch = statue(level, center, Legend.NOTCH);
        ItemStack golden = new ItemStack(Items.ENCHANTED_GOLDEN_APPLE);
        offer(player, notch, golden);
        // Notch takes nothing while sealed, and the newest chat message says so.
        assertEquals(0, notch.offered(Items.ENCHANTED_GOLDEN_APPLE), "Notch is sealed");
        assertTrue(last(player.getChatMessages()).startsWith("The statue of Notch is sealed"), last(player.getChatMessages()));
        // Every guardian is credited directly through MonumentProgress, with no trial fought.
        for (Legend guardian : MonumentTrial.guardians()) MonumentProgress.restore(player, guardian);
        offer(player, notch, golden);
        assertEquals(1, notch.offered(Items.ENCHANTED_GOLDEN_APPLE), "restored guardians open Notch");
    }

    @Test
    @Order(4)
    void notchStatueDigsTheBlackBonePit() {
        // Forty ticks let the Notch statue dig the pit and BlackBone's statue appear.
        game.tick(40);
        MonumentStatueEntity blackbone = statue(level, center, Legend.BLACKBONE);
        assertNotNull(blackbone, "BlackBone lies in the pit");
        assertEquals(MonumentLayout.statuePos(center, Legend.BLACKBONE), blackbone.position());
        // The pit, top to bottom: red glass cover at the centre, air two below, red nether brick
        // floor four below.
        assertTrue(level.getBlockState(center).is(Blocks.RED_STAINED_GLASS), "the pit's cover");
        assertTrue(level.getBlockState(center.below(4)).is(Blocks.RED_NETHER_BRICKS), "the pit's floor");
        assertTrue(level.getBlockState(center.below(2)).isAir());
        // Right-clicking the cover offers to the statue below.
        ItemStack skull = new ItemStack(Items.WITHER_SKELETON_SKULL);
        player.setItemInHand(InteractionHand.MAIN_HAND, skull);
        // A right-click on the cover from above cancels the block click and hands the skull to the
        // statue below, emptying the one-item stack.
        PlayerInteractEvent.RightClickBlock click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player,
                InteractionHand.MAIN_HAND, center, new BlockHitResult(Vec3.atCenterOf(center), Direction.UP, center, false)));
        assertTrue(click.isCanceled());
        assertEquals(1, blackbone.offered(Items.WITHER_SKELETON_SKULL));
        assertTrue(skull.isEmpty());
    }

    @Test
    @Order(5)
    void noSiteOnRoughGroundOrBelowTheSea() {
        // Away from the monument the flat ground makes a site (middle block -41, -41; its ring reaches 23 blocks out).
        ChunkPos chunk = new ChunkPos(-3, -3);
        // Before the change, the chunk's site is valid.
        assertTrue(site(level, chunk).isValid());
        // A point 23 blocks east of that site's middle, on the floor level.
        BlockPos east = new BlockPos(-41 + 23, Start.GROUND_TOP + 1, -41);
        // Eleven stone blocks stacked from the floor level upward.
        for (int y = 0; y < 11; y++) level.setBlock(east.above(y), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(site(level, chunk).isValid(), "eleven blocks of relief");
        assertFalse(site(level, new ChunkPos(6, 0)).isValid(), "past the ground, bare bottom of the world below the sea");
    }
}
