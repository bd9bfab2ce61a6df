// Stand-in for Minecraft's creative tab: title, icon and the items its generator puts out, followed by
// what the mods add when NeoForge posts BuildCreativeModeTabContentsEvent for it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private ItemStack icon;

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.title;
        this.iconGenerator = builder.icon;
        this.displayItemsGenerator = builder.displayItems;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() {
        if (icon == null) icon = iconGenerator.get();
        return icon;
    }

    /** Runs the tab's generator, then posts the build event of a registered tab on each mod's bus; keeps what they gave, in order. */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        // Visibility is ignored, so search-only entries land in the tab too, and nothing is
        // checked, where Minecraft's builder throws on a repeated stack or a count other than 1.
        displayItemsGenerator.accept(parameters, (stack, visibility) -> displayItems.add(stack));
        // An unregistered tab just skips the event here; Minecraft throws for it.
        BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).ifPresent(key -> ModList.get().forEachModContainer((id, mod) ->
                displayItems.addAll(mod.getEventBus().post(new BuildCreativeModeTabContentsEvent(this, key)).getEntries())));
    }

    public Collection<ItemStack> getDisplayItems() { return Collections.unmodifiableList(displayItems); }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : displayItems) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {}

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item) { accept(new ItemStack(item)); }

        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }

        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItems = (parameters, output) -> {};

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItems = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
