package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;

/**
 * Carries the old dreadlord names over to naeus.
 *
 * - Registered aliases route the old ids to the renamed ones.
 * - The config's old keys are renamed in the user's own file.
 * - Advancement files are rewritten before the server loads them.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegacyNames {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LegacyNames() {}

    /** Maps the old dreadlord registry ids to naeus. */
    public static void registerAliases() {
        // Saved entities and items carrying the old ids resolve to the naeus entries through these
        // aliases.
        ModEntityTypes.ENTITY_TYPES.addAlias(id("dreadlord"), id("naeus"));
        ModItems.ITEMS.addAlias(id("dreadlord_spawn_egg"), id("naeus_spawn_egg"));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("legendarybosses", path);
    }

    /**
     * Rename the dreadlord config keys to naeus in the user's config file, unless the
     * new keys are already there.
     */
    public static void migrateConfig() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("Legendary Bosses/legendarybosses.toml");
        try {
            // No config file means there is nothing to migrate.
            if(!Files.isRegularFile(file)) return;
            String text = Files.readString(file, StandardCharsets.UTF_8);
            String migrated = text;
            // Each guard checks the original text. A new key already present skips the rename,
            // since renaming would leave the TOML with a duplicate key.
            if(!text.contains("naeusDisarms"))
                migrated = migrated.replace("dreadlordDisarms", "naeusDisarms");
            if(!text.contains("[bosses.naeus]"))
                migrated = migrated.replace("[bosses.dreadlord]", "[bosses.naeus]");
            // If nothing changed, the file is left untouched.
            if(migrated.equals(text)) return;
            Files.writeString(file, migrated, StandardCharsets.UTF_8);
            LOGGER.info("Moved the dreadlord options to naeus in {}", file);
        } catch(IOException e) {
            LOGGER.warn("Could not migrate {}", file, e);
        }
    }

    /**
     * Rewrite old advancement ids to the naeus ones in saved player advancements,
     * skipping files that already name the new id.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        Path dir = event.getServer().getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR);
        if(!Files.isDirectory(dir)) return;
        // A read or write error on one file ends the whole loop, since the catch sits outside it.
        try(DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for(Path file : files) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // Files naming both ids are skipped entirely, so the JSON never ends up with the
                // same key twice.
                if(!text.contains("legendarybosses:dreadlord_slayer")
                        || text.contains("legendarybosses:naeus_slayer"))
                    continue;
                // slay_dreadlord is replaced anywhere in the file, not only inside the advancement
                // id.
                Files.writeString(file, text.replace("legendarybosses:dreadlord_slayer",
                        "legendarybosses:naeus_slayer")
                        .replace("slay_dreadlord", "slay_naeus"), StandardCharsets.UTF_8);
            }
        } catch(IOException e) {
            LOGGER.warn("Could not migrate advancements in {}", dir, e);
        }
    }
}
