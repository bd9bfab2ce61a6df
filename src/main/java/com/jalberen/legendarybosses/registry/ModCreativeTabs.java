/*
 * Builds the mod's single creative tab, whose icon and contents both depend on the creator kit
 * switch. The icon supplier and the displayItems lambda run later, when the game builds the tab,
 * so by then they read ModItems holders that are already registered. Items appear in the tab in
 * the order of the accept calls.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.util.CreatorKit;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private ModCreativeTabs() {}

    /**
     * Tabs registered here get ids in the legendarybosses namespace, so this tab's id is
     * legendarybosses:main.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "legendarybosses");

    /**
     * The tab icon is the wand only when the creator kit is enabled, otherwise the greatsword.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.legendarybosses"))
            .icon(() -> new ItemStack(CreatorKit.ENABLED
                    ? ModItems.SHOWCASE_WAND.get()
                    : ModItems.HEROBRINE_GREATSWORD.get()))
            .displayItems((parameters, output) -> {
                // Creator kit items go first and appear only when the kit is enabled. Ordinary
                // play shows neither them nor the wand icon.
                if (CreatorKit.ENABLED) {
                    output.accept(ModItems.SHOWCASE_GUIDE.get());
                    output.accept(ModItems.SHOWCASE_AMULET.get());
                    output.accept(ModItems.SHOWCASE_WAND.get());
                }
                // The codex leads, followed by spawn eggs, gear and materials.
                output.accept(ModItems.LEGEND_CODEX.get());
                // Each boss gets its own spawn egg, in the same order as the entity types are
                // declared.
                output.accept(ModItems.HEROBRINE_SPAWN_EGG.get());
                output.accept(ModItems.ENTITY_303_SPAWN_EGG.get());
                output.accept(ModItems.NULL_SPAWN_EGG.get());
                output.accept(ModItems.NOTCH_SPAWN_EGG.get());
                output.accept(ModItems.NAEUS_SPAWN_EGG.get());
                output.accept(ModItems.BLACKBONE_SPAWN_EGG.get());
                // Gear comes after the eggs. An item missing from this list is still registered
                // but does not appear in this tab.
                output.accept(ModItems.HEROBRINE_GREATSWORD.get());
                output.accept(ModItems.ENTITY_303_SCYTHE.get());
                output.accept(ModItems.ENTITY_303_HOOD.get());
                output.accept(ModItems.NULL_HALO.get());
                output.accept(ModItems.CREATION_PICKAXE.get());
                output.accept(ModItems.DREAD_BLADE.get());
                output.accept(ModItems.MOLTEN_GREATSWORD.get());
                output.accept(ModItems.ENTITY_303_CLOAK.get());
                output.accept(ModItems.NULL_GREAVES.get());
                output.accept(ModItems.VENOM_STRIKE.get());
                output.accept(ModItems.NETHER_CROWN.get());
                output.accept(ModItems.BLACKBONE_PLATE.get());
                output.accept(ModItems.MINERS_PICKAXE.get());
                output.accept(ModItems.HEROBRINE_SCARF.get());
                output.accept(ModItems.CREATOR_CAPE.get());
                output.accept(ModItems.DREAD_SIGIL.get());
                output.accept(ModItems.MOLTEN_HEART.get());
                output.accept(ModItems.HEROBRINE_EYE.get());
                output.accept(ModItems.HEROBRINE_HEAD.get());
                // The six rebirth materials follow the order of the boss ranks 1 to 6 that drop
                // them, from corrupted code at rank 1 to creation shard at rank 6.
                output.accept(ModItems.CORRUPTED_CODE.get());
                output.accept(ModItems.VOID_FRAGMENT.get());
                output.accept(ModItems.DREAD_SOUL.get());
                output.accept(ModItems.MOLTEN_CORE.get());
                output.accept(ModItems.WHITE_EMBER.get());
                output.accept(ModItems.CREATION_SHARD.get());
            })
            .build());
}
