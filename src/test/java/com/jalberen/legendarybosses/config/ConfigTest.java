/*
 * Writes an older, hand-edited TOML config into a temporary game directory before boot, then
 * checks both the values the mod reads and the file it saves back. The first test covers renamed
 * sections and keys, the replaced default mod list, and a disabled boss blocking its shrine. The
 * second checks that values the player changed, or that already use the new names, come through
 * migration untouched. Each test has its own directory and its own game, so nothing carries over
 * between them.
 */
package com.jalberen.legendarybosses.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import host.Start;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: an edited, older config file is migrated and read by the start, and its values steer the mod. */
class ConfigTest {
    /**
     * Relative to the game directory; this is the file the boot reads and rewrites.
     */
    private static final String FILE = "config/Legendary Bosses/legendarybosses.toml";

    /**
     * Overwrites the file with the lines joined by newlines plus a trailing newline, creating the
     * parent folders first.
     */
    private static Path write(Path dir, String... lines) throws Exception {
        Path file = dir.resolve(FILE);
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
        return file;
    }

    @Test
    void anOldEditedFileIsMigratedAndRead(@TempDir Path dir) throws Exception {
        // Uses the old names dreadlord and dreadlordDisarms and the old five-id list in its
        // original order.
        Path file = write(dir,
                "[difficulty]", "mode = \"VANILLA\"",
                "strongModList = [\"avaritia\", \"draconicevolution\", \"mekanism\", \"apotheosis\", \"tconstruct\"]",
                "[bosses.herobrine]", "enabled = false",
                "[bosses.dreadlord]", "healthMultiplier = 2.5",
                "[mechanics]", "dreadlordDisarms = false");

        // The file must be written before boot, so the migration sees it on start.
        Start game = Start.boot(dir, Dist.DEDICATED_SERVER);
        assertEquals(LBConfig.Mode.VANILLA, LBConfig.MODE.get());
        assertEquals(LBConfig.VANILLA, LBConfig.activeProfile());
        assertEquals(2.5, LBConfig.NAEUS.healthMultiplier.get(), "the [bosses.dreadlord] section is read as naeus");
        assertFalse(LBConfig.NAEUS_DISARMS.get(), "dreadlordDisarms is read as naeusDisarms");
        assertEquals(LBConfig.STRONG_MODS_DEFAULT, LBConfig.STRONG_MODS.get(), "the old five-id list is replaced");
        // Reads the saved file back: no "dreadlord" may remain, and "projecte" from the new
        // default list must appear.
        String saved = Files.readString(file);
        assertFalse(saved.contains("dreadlord"), saved);
        assertTrue(saved.contains("\"projecte\""), saved);

        // A disabled Herobrine: lighting his shrine only tells the player so, and the click is cancelled.
        BlockPos top = new BlockPos(4, Start.GROUND_TOP + 2, 4);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) game.level.setBlock(top.offset(dx, -1, dz), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        }
        game.level.setBlock(top, Blocks.NETHERRACK.defaultBlockState(), 3);
        for (Direction side : Direction.Plane.HORIZONTAL) game.level.setBlock(top.relative(side), Blocks.REDSTONE_TORCH.defaultBlockState(), 3);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
        // post returns the event, so its cancelled state can be checked after the handlers ran.
        PlayerInteractEvent.RightClickBlock click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player,
                InteractionHand.MAIN_HAND, top, new BlockHitResult(Vec3.atCenterOf(top), Direction.UP, top, false)));
        assertTrue(click.isCanceled());
        // Exactly one action-bar message is expected, nothing else.
        assertEquals(List.of("This legend is disabled in the config."),
                game.player.getActionBarMessages().stream().map(c -> c.getString()).toList());
        game.stop();
    }

    @Test
    void migrationsLeaveEditedOrNewerValuesAlone(@TempDir Path dir) throws Exception {
        // A reordered list is the player's own; a file with both names keeps both (no duplicate key).
        Path file = write(dir,
                "[difficulty]", "strongModList = [\"tconstruct\", \"avaritia\", \"draconicevolution\", \"mekanism\", \"apotheosis\"]",
                "[bosses.naeus]", "enabled = false",
                "[bosses.dreadlord]", "enabled = true");
        Start.runFresh(dir, "DEDICATED_SERVER", 0);
        // Parses the saved file with the TOML parser so the values can be read by dotted path.
        Config saved = TomlFormat.instance().createParser().parse(Files.readString(file));
        // The same five ids in a different order are kept as written, not swapped for the default.
        assertEquals(List.of("tconstruct", "avaritia", "draconicevolution", "mekanism", "apotheosis"), saved.get("difficulty.strongModList"));
        // The naeus value stays false, even though the dreadlord section says true.
        assertEquals(false, saved.get("bosses.naeus.enabled"));
    }
}
