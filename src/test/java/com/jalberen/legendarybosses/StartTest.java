/*
 * Runs the mod twice in one folder: the first run writes both config files with their defaults,
 * one value in each is edited, and the second boot must report both files read and return the
 * edited values. That second game is then checked by reflection for registered entries, and for
 * the attribute sets of the mod's living entity types.
 */
package com.jalberen.legendarybosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.config.LBClientConfig;
import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import host.Start;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1, J2: the mod loads through the start, and its config files are written, then read back. */
class StartTest {
    /**
     * Paths under the config folder; the same strings key both the first run's file report and the
     * second game's configFiles map.
     */
    private static final String COMMON = "Legendary Bosses/legendarybosses.toml";
    private static final String CLIENT = "Legendary Bosses/legendarybosses-client.toml";

    @Test
    void bootsTheModAndReadsItsConfigBack(@TempDir Path dir) throws Exception {
        // A first game, in a fresh copy of the stand-in and the mod, writes both files with their defaults.
        Map<String, Object> first = Start.runFresh(dir, "CLIENT", 5);
        assertEquals(List.of(COMMON + " (written)", CLIENT + " (written)"), first.get("config files"));
        Path common = dir.resolve("config").resolve(COMMON), client = dir.resolve("config").resolve(CLIENT);
        // Each replace matches the exact default line, so if the written default text changes, the
        // file is left as it was and the CUSTOM and false checks below fail.
        Files.writeString(common, Files.readString(common).replace("mode = \"AUTO\"", "mode = \"CUSTOM\""));
        Files.writeString(client, Files.readString(client).replace("nullVoidDarkness = true", "nullVoidDarkness = false"));

        // The second game, here, reads them back.
        Start game = Start.boot(dir, Dist.CLIENT);
        assertEquals(Map.of(COMMON, "read", CLIENT, "read"), game.configFiles);
        assertEquals(LBConfig.Mode.CUSTOM, LBConfig.MODE.get());
        assertEquals(false, LBClientConfig.NULL_VOID_DARKNESS.get());
        // Left unedited, so it reads back as its written default.
        assertEquals(true, LBClientConfig.SHOW_DISCORD_PROMPT.get());

        // Every DeferredRegister that a mod class holds was attached: each entry is bound to its registry's value.
        int registers = 0;
        for (String name : game.modClasses) {
            if (name.startsWith("com.jalberen.legendarybosses.mixin.")) continue; // mixins are never loaded as classes
            // Loaded without running static initializers; reading a static field below still
            // initializes the class if it has not been initialized yet.
            for (Field field : Class.forName(name, false, getClass().getClassLoader()).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || !DeferredRegister.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                DeferredRegister<?> register = (DeferredRegister<?>) field.get(null);
                Registry<?> registry = BuiltInRegistries.REGISTRY.get(register.getRegistryKey().location());
                for (DeferredHolder<?, ?> entry : register.getEntries()) {
                    assertTrue(entry.isBound(), entry.getId() + " of " + name + "." + field.getName() + " is not registered");
                    // Same object, not an equal one: the holder must hand out exactly what the
                    // registry stores under its id.
                    assertSame(registry.get(entry.getId()), entry.get(), entry.getId().toString());
                }
                registers++;
            }
        }
        // Counts registers, not entries, so adding or dropping a register changes this number.
        assertEquals(12, registers, "DeferredRegisters found");

        // Every living entity type of the mod has its attributes.
        int living = 0;
        for (DeferredHolder<EntityType<?>, ? extends EntityType<?>> type : ModEntityTypes.ENTITY_TYPES.getEntries()) {
            // Creating an instance is how a type is judged living; a type whose create returns
            // null is skipped too, since null is never an instance.
            if (!(type.get().create(game.level) instanceof LivingEntity)) continue;
            @SuppressWarnings("unchecked")
            EntityType<? extends LivingEntity> livingType = (EntityType<? extends LivingEntity>) type.get();
            assertTrue(game.attributes.containsKey(livingType), type.getId() + " has no attributes");
            assertSame(game.attributes.get(livingType), DefaultAttributes.getSupplier(livingType), type.getId().toString());
            living++;
        }
        assertEquals(11, living, "living entity types");
        // Matching 11 here means no attribute set was collected for any type outside the mod's
        // living ones.
        assertEquals(11, game.attributes.size(), "attribute sets");

        // tick returns the game itself, so stop can be chained.
        game.tick(20).stop();
    }
}
