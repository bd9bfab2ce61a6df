/*
 * Boots a dedicated server on a world that already holds saved advancements under the old
 * dreadlord ids, and checks what the server does with them at start. The player's file has only
 * the old id and is rewritten to the Naeus advancement with its criterion and date, while a file
 * naming both ids is left unchanged, and the player still holds the advancement after loading.
 * Then the old entity id and the old spawn-egg id are shown to resolve to Naeus and its egg.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: the old dreadlord ids resolve to Naeus, and saved advancements are carried over at server start. */
class LegacyNamesTest {
    @Test
    void oldDreadlordIdsAndAdvancementsResolveToNaeus(@TempDir Path dir) throws Exception {
        // The player's advancements, saved by an older version, and another player's file that already has the new id.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + Start.PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        // The file is named by the offline-mode UUID for the booted player's name, so it is the
        // one the player loads.
        Path saved = dir.resolve("world/advancements/" + uuid + ".json");
        Files.createDirectories(saved.getParent());
        // The old advancement id and criterion name are both written here, along with a completion
        // date and DataVersion that must come back unchanged.
        Files.writeString(saved, "{\"legendarybosses:dreadlord_slayer\":{\"criteria\":{\"slay_dreadlord\":\"2025-01-01 12:00:00 +0000\"},"
                + "\"done\":true},\"DataVersion\":3955}");
        String both = "{\"legendarybosses:dreadlord_slayer\":{\"criteria\":{\"slay_dreadlord\":\"x\"}},"
                + "\"legendarybosses:naeus_slayer\":{\"criteria\":{\"slay_naeus\":\"x\"}}}";
        // A second file under a random UUID, so it belongs to no loaded player.
        Path other = Files.writeString(saved.resolveSibling(UUID.randomUUID() + ".json"), both);

        // Booted after both files are written, so the rewrite at server start sees them.
        Start game = Start.boot(dir, Dist.DEDICATED_SERVER);
        assertEquals("{\"legendarybosses:naeus_slayer\":{\"criteria\":{\"slay_naeus\":\"2025-01-01 12:00:00 +0000\"},"
                + "\"done\":true},\"DataVersion\":3955}", Files.readString(saved));
        // Rewriting this file would leave two entries with the same id, so it is kept as written.
        assertEquals(both, Files.readString(other), "a file that names both ids is left alone");
        assertTrue(game.player.getAdvancements().getOrStartProgress(
                game.server.getAdvancements().get(id("naeus_slayer"))).isDone(), "the player keeps his Naeus advancement");

        // A saved dreadlord and a saved dreadlord egg load as Naeus and its egg.
        assertInstanceOf(NaeusEntity.class, BuiltInRegistries.ENTITY_TYPE.get(id("dreadlord")).create(game.level));
        // A saved stack is built by hand with the old egg id and a count of 2.
        CompoundTag egg = new CompoundTag();
        egg.putString("id", "legendarybosses:dreadlord_spawn_egg");
        egg.putInt("count", 2);
        // Parsing maps the old id to the Naeus egg and keeps the count.
        ItemStack stack = ItemStack.parseOptional(game.server.registryAccess(), egg);
        assertSame(ModItems.NAEUS_SPAWN_EGG.get(), stack.getItem());
        assertEquals(2, stack.getCount());
        game.stop();
    }

    /**
     * Builds an id in the mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("legendarybosses", path);
    }
}
