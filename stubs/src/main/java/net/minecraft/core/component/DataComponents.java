// Stand-in for Minecraft's data component registry: the component keys the mod reads and writes.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = saved("minecraft:custom_data",
            d -> d.copyTag(), t -> CustomData.of((CompoundTag) t));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = saved("minecraft:max_stack_size",
            IntTag::valueOf, t -> ((NumericTag) t).getAsInt());
    public static final DataComponentType<Integer> MAX_DAMAGE = saved("minecraft:max_damage",
            IntTag::valueOf, t -> ((NumericTag) t).getAsInt());
    public static final DataComponentType<Integer> DAMAGE = saved("minecraft:damage",
            IntTag::valueOf, t -> ((NumericTag) t).getAsInt());
    /**
     * Only the plain text is saved, so style and translation keys are lost; Minecraft stores the
     * full text component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = saved("minecraft:custom_name",
            c -> StringTag.valueOf(c.getString()), t -> Component.literal(t.getAsString()));
    /**
     * The value is saved by its enum constant name, such as RARE, whereas Minecraft writes the
     * lowercase name.
     */
    public static final DataComponentType<Rarity> RARITY = saved("minecraft:rarity",
            r -> StringTag.valueOf(r.name()), t -> Rarity.valueOf(t.getAsString()));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = saved(
            "minecraft:enchantment_glint_override", ByteTag::valueOf, t -> ((NumericTag) t).getAsByte() != 0);
    /**
     * This component and the next two are in-memory only here, so they are never saved; in
     * Minecraft, attribute modifiers, enchantments and trims are persistent.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("minecraft:attribute_modifiers", null, null);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS =
            new DataComponentType<>("minecraft:enchantments", null, null);
    public static final DataComponentType<ArmorTrim> TRIM =
            new DataComponentType<>("minecraft:trim", null, null);
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = saved(
            "minecraft:writable_book_content", WritableBookContent::save, WritableBookContent::load);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = saved(
            "minecraft:written_book_content", WrittenBookContent::save, WrittenBookContent::load);

    private static <T> DataComponentType<T> saved(String name, Function<T, Tag> save, Function<Tag, T> load) {
        return new DataComponentType<>(name, save, load);
    }
}
