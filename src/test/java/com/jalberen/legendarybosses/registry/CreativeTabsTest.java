package com.jalberen.legendarybosses.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Start;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J54: the creative tabs as the client fills them when it joins a world. */
class CreativeTabsTest {
    private static Start game;

    /** What the game lists in a tab: its own generator's items, then what the mods add on the build event. */
    private static List<Item> contents(ResourceKey<CreativeModeTab> key) {
        return BuiltInRegistries.CREATIVE_MODE_TAB.getOrThrow(key).getDisplayItems().stream().map(ItemStack::getItem).toList();
    }

    private static List<String> ids(List<Item> items) {
        return items.stream().map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
    }

    @Test
    void theMainTabAndTheVanillaTabsListTheModsItems(@TempDir Path dir) {
        game = Start.boot(dir, Dist.CLIENT);
        ResourceKey<CreativeModeTab> mainKey = ModCreativeTabs.MAIN.getKey();
        List<Item> main = contents(mainKey);
        Map<String, List<String>> vanilla = Map.of(
                "combat", ids(contents(CreativeModeTabs.COMBAT)),
                "tools", ids(contents(CreativeModeTabs.TOOLS_AND_UTILITIES)),
                "ingredients", ids(contents(CreativeModeTabs.INGREDIENTS)),
                "functional", ids(contents(CreativeModeTabs.FUNCTIONAL_BLOCKS)),
                "eggs", ids(contents(CreativeModeTabs.SPAWN_EGGS)),
                "building", ids(contents(CreativeModeTabs.BUILDING_BLOCKS)));

        // The creator kit is on the class path here: its showcase items lead, and the wand is the icon.
        assertEquals(List.of("showcase_guide", "showcase_amulet", "showcase_wand", "legend_codex", "herobrine_spawn_egg"),
                ids(main).subList(0, 5));
        assertEquals(ModItems.SHOWCASE_WAND.get(), ModCreativeTabs.MAIN.get().getIconItem().getItem());
        assertEquals("Legendary Bosses", ModCreativeTabs.MAIN.get().getDisplayName().getString());
        assertEquals(List.of("corrupted_code", "void_fragment", "dread_soul", "molten_core", "white_ember", "creation_shard"),
                vanilla.get("ingredients"));
        assertEquals(List.of("herobrine_spawn_egg", "entity_303_spawn_egg", "null_spawn_egg", "notch_spawn_egg",
                "naeus_spawn_egg", "blackbone_spawn_egg"), vanilla.get("eggs"));
        assertEquals(List.of("legend_codex"), vanilla.get("tools"));
        assertEquals(List.of("herobrine_head"), vanilla.get("functional"));
        assertEquals(18, vanilla.get("combat").size());
        assertEquals(List.of(), vanilla.get("building"));

        // The game refuses a stack listed twice in one tab; and what a vanilla tab gets is in the main tab too.
        assertEquals(main.size(), new HashSet<>(main).size(), ids(main).toString());
        Set<String> inMain = new HashSet<>(ids(main));
        vanilla.forEach((tab, items) -> {
            assertEquals(items.size(), new HashSet<>(items).size(), tab);
            assertTrue(inMain.containsAll(items), tab + " " + items);
        });
        game.stop();
    }
}
