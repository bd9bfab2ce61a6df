/*
 * Runs the creator kit's /legendarybosses commands through the server's own dispatcher, typed by
 * an operator on a dedicated server. The tests run in a fixed order and share one spot three
 * blocks ahead of the player. The first builds each altar there in turn and checks its blocks and
 * trigger item, the second clears the spot and checks that a non-operator or an unknown altar
 * changes nothing, and the third places monument statues to test waking a trial and recording a
 * restoration. Block layouts are written as nine-letter strings read through a key of single
 * letters.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.monument.Legend;
import com.jalberen.legendarybosses.monument.MonumentLayout;
import com.jalberen.legendarybosses.monument.MonumentProgress;
import com.jalberen.legendarybosses.monument.MonumentTrials;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J74, J75: the creator kit's /legendarybosses commands, typed by an operator and run by the server's dispatcher. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShowcaseCommandsTest {
    /**
     * JUnit makes one temporary directory for the whole class, and the server is booted into it.
     */
    @TempDir
    static Path dir;
    static Start game;
    static ServerLevel level;
    static ServerPlayer player;
    /** Three blocks ahead of the player, at its feet: where the altars stand. */
    static BlockPos spot;

    @BeforeAll
    static void boot() {
        // A dedicated server with no client; commands run as the player's command source.
        game = Start.boot(dir, Dist.DEDICATED_SERVER);
        level = game.level;
        player = game.player;
        // The player is made an operator, which the commands require.
        game.server.getPlayerList().op(player.getGameProfile());
        // Taken from the player's position and facing at boot, so every test refers to the same
        // blocks.
        spot = player.blockPosition().relative(player.getDirection(), 3);
    }

    /** The player types the command (without its slash); the server runs it. */
    static int type(String command) {
        // Returns the command's result: 1 when these commands succeed, 0 when they are refused or
        // fail.
        return game.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    static String lastChat() {
        List<Component> chat = player.getChatMessages();
        // Throws if the player has had no chat message yet.
        return chat.get(chat.size() - 1).getString();
    }

    /**
     * Each letter in a layer string names a block; a letter missing from the key would match
     * nothing.
     */
    static final Map<Character, Block> KEY = Map.ofEntries(Map.entry('.', Blocks.AIR), Map.entry('G', Blocks.GOLD_BLOCK),
            Map.entry('R', Blocks.REDSTONE_TORCH), Map.entry('N', Blocks.NETHERRACK), Map.entry('O', Blocks.OBSIDIAN),
            Map.entry('S', Blocks.SOUL_TORCH), Map.entry('B', Blocks.REDSTONE_BLOCK), Map.entry('g', Blocks.GRASS_BLOCK),
            Map.entry('L', Blocks.SOUL_SOIL), Map.entry('K', Blocks.SKELETON_SKULL), Map.entry('C', Blocks.SOUL_CAMPFIRE),
            Map.entry('n', Blocks.NETHER_BRICKS), Map.entry('W', Blocks.WITHER_SKELETON_SKULL), Map.entry('F', Blocks.NETHER_BRICK_FENCE));

    /** The 3×3 column at the spot, four layers from the feet up: each layer nine blocks, rows north to south. */
    static void assertColumn(String name, String... layers) {
        // Layers not given are expected to be all air, up to four layers.
        for (int y = 0; y < 4; y++) {
            String layer = y < layers.length ? layers[y] : ".........";
            for (int i = 0; i < 9; i++) {
                // Index i gives x = i % 3 − 1 and z = i / 3 − 1; for example, i = 5 is one block
                // east, on the middle row.
                BlockPos pos = spot.offset(i % 3 - 1, y, i / 3 - 1);
                assertTrue(level.getBlockState(pos).is(KEY.get(layer.charAt(i))), name + ": " + pos + " is " + level.getBlockState(pos));
            }
        }
    }

    @Test
    @Order(1)
    void altarCommandClearsTheSpotBuildsTheAltarAndGivesItsTrigger() {
        // A stone block on the top layer, in the south-east corner; every altar's check expects
        // air there, so the command must clear it.
        level.setBlock(spot.offset(1, 3, 1), Blocks.STONE.defaultBlockState(), 3); // something in the way
        // A local record pairing an altar's command name, the name expected in chat, its trigger
        // item and its layers.
        record Altar(String name, String said, Item trigger, String... layers) {}
        // Built one after another on the same spot: each clears what the one before left.
        for (Altar altar : List.of(
                new Altar("herobrine", "Herobrine", Items.FLINT_AND_STEEL, "GGGGGGGGG", ".R.RNR.R."),
                new Altar("entity_303", "Entity 303", Items.WRITABLE_BOOK, "OOOOOOOOO", "S.S.B.S.S"),
                new Altar("notch", "Notch", Items.ENCHANTED_GOLDEN_APPLE, "GGGGgGGGG"),
                new Altar("naeus", "Naeus", Items.TOTEM_OF_UNDYING, "LLLLLLLLL", "C.C.K.C.C"),
                new Altar("blackbone", "Blackbone", Items.NETHERITE_INGOT, "nnnnnnnnn", "F.F.W.F.F"),
                // null is thrown as a tag: nothing is built, what stands there stays.
                new Altar("null", "Null", Items.NAME_TAG, "nnnnnnnnn", "F.F.W.F.F"))) {
            // An empty inventory puts the trigger in slot 0.
            player.getInventory().clearContent();
            assertEquals(1, type("legendarybosses altar " + altar.name()), altar.name());
            assertTrue(lastChat().contains(altar.said()), lastChat());
            assertColumn(altar.name(), altar.layers());
            ItemStack given = player.getInventory().getItem(0);
            assertTrue(given.is(altar.trigger()), altar.name() + " gave " + given);
            // Entity 303's book must carry the text 303 on its first page.
            if (given.is(Items.WRITABLE_BOOK)) assertEquals("303", given.get(DataComponents.WRITABLE_BOOK_CONTENT).pages().get(0).raw());
            // Null's tag must be named null.
            if (given.is(Items.NAME_TAG)) assertEquals("null", given.get(DataComponents.CUSTOM_NAME).getString());
        }

        // A full inventory: the trigger is dropped at the player.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.EMERALD, 64));
        // The command still succeeds when the trigger cannot fit in the inventory.
        assertEquals(1, type("legendarybosses altar notch"));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(2))
                .stream().anyMatch(e -> e.getItem().is(Items.ENCHANTED_GOLDEN_APPLE)), "the apple lies at the player");
        player.getInventory().clearContent();
    }

    @Test
    @Order(2)
    void withoutLevelTwoOrWithAnUnknownAltarNothingRuns() {
        // The altar left by the first test is cleared, so any block found later came from a
        // command that should have been refused.
        for (int y = 0; y < 4; y++) {
            for (BlockPos pos : BlockPos.betweenClosed(spot.offset(-1, y, -1), spot.offset(1, y, 1))) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // Without operator level the dispatcher does not offer the command at all, so it reads as
        // unknown.
        game.server.getPlayerList().deop(player.getGameProfile());
        assertEquals(0, type("legendarybosses altar herobrine"));
        assertTrue(lastChat().startsWith("Unknown or incomplete command"), lastChat());
        game.server.getPlayerList().op(player.getGameProfile());
        // An altar name outside the known list fails the same way.
        assertEquals(0, type("legendarybosses altar wither"));
        assertTrue(lastChat().startsWith("Unknown or incomplete command"), lastChat());
        assertColumn("refused");
        assertTrue(player.getInventory().isEmpty(), "no trigger given: " + player.getInventory().items);
    }

    /** A statue of the legend for a monument centred there, standing where the monument puts it. */
    static MonumentStatueEntity statue(Legend legend, BlockPos center) {
        // The statue is set up for its legend and monument centre, then placed and turned as the
        // monument layout puts it.
        MonumentStatueEntity statue = ModEntityTypes.MONUMENT_STATUE.get().create(level);
        statue.setup(legend, center);
        Vec3 at = MonumentLayout.statuePos(center, legend);
        statue.moveTo(at.x, at.y, at.z, MonumentLayout.yawToward(center, at), 0f);
        // Spawning must succeed, or the tests below would run without this statue.
        assertTrue(level.addFreshEntity(statue));
        return statue;
    }

    @Test
    @Order(3)
    void monumentWakeBeginsTheNearestStatuesTrialAndRestoreRecordsIt() {
        // Statues stand one block above the top of the ground.
        int y = Start.GROUND_TOP + 1;
        // Herobrine's statue stands about 25 blocks east of its monument's centre.
        statue(Legend.HEROBRINE, new BlockPos(70, y, 0)); // beyond 64 blocks
        statue(Legend.NAEUS, new BlockPos(-20, y, 10)); // near, but another legend
        assertEquals(0, type("legendarybosses monument wake herobrine"));
        assertEquals("No statue of that legend within 64 blocks.", lastChat());

        BlockPos nearer = new BlockPos(-20, y, 0), farther = new BlockPos(20, y, 30);
        MonumentStatueEntity near = statue(Legend.HEROBRINE, nearer);
        statue(Legend.HEROBRINE, farther);
        // An offering is made so its clearing can be checked.
        near.setOffered(Items.GOLDEN_APPLE, 1);
        // Of the two Herobrine statues in range, the wake picks the one whose monument lies
        // nearer.
        assertEquals(1, type("legendarybosses monument wake herobrine"));
        assertNotNull(MonumentTrials.at(level, nearer), "the nearest statue's trial begins");
        assertNull(MonumentTrials.at(level, farther));
        assertEquals(0, near.offered(Items.GOLDEN_APPLE), "what was offered is cleared");
        // A second wake at the same monument is refused while the first trial runs.
        assertEquals(0, type("legendarybosses monument wake herobrine"));
        assertEquals("A trial is already running here.", lastChat());
        // At most 200 ticks are given for the statue to wake.
        for (int i = 0; i < 200 && !near.isAwake(); i++) game.tick(1);
        assertTrue(near.isAwake(), "the statue wakes");
        assertEquals(1, level.getEntitiesOfClass(HerobrineEntity.class, new AABB(nearer).inflate(40)).size(), "Herobrine stands");

        // Restoring records Naeus for the player without a statue being needed.
        assertEquals(1, type("legendarybosses monument restore naeus"));
        assertEquals("You restored the statue of Naeus!", lastChat());
        assertTrue(MonumentProgress.hasRestored(player, Legend.NAEUS));
    }
}
