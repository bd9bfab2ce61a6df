// Stand-in for Minecraft's recipe ingredient: a set of items a stack may be, with JSON and network codecs.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Entries here can only name items; Minecraft's ingredient also accepts item tag entries in JSON
 * and matches against them, and NeoForge adds custom ingredient types.
 */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** JSON forms: {"item": "ns:id"} or a list of those; an empty list is the empty ingredient. */
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);

    /** The item ids, count first. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                buf.writeVarInt(ingredient.items.size());
                for (Item item : ingredient.items) buf.writeUtf(BuiltInRegistries.ITEM.getKey(item).toString());
            },
            buf -> {
                int n = buf.readVarInt();
                List<Item> items = new ArrayList<>();
                for (int i = 0; i < n; i++) items.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())));
                return new Ingredient(items);
            });

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient of() { return EMPTY; }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike like : items) {
            Item item = like.asItem();
            if (item != Items.AIR && !list.contains(item)) list.add(item);
        }
        return list.isEmpty() ? EMPTY : new Ingredient(list);
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks).filter(s -> !s.isEmpty()).map(ItemStack::getItem).toArray(ItemLike[]::new));
    }

    public static Ingredient of(Stream<ItemStack> stacks) { return of(stacks.toArray(ItemStack[]::new)); }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.isEmpty();
        return !stack.isEmpty() && items.contains(stack.getItem());
    }

    public ItemStack[] getItems() {
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() { return items.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof Ingredient i && i.items.equals(items); }

    @Override
    public int hashCode() { return items.hashCode(); }

    @Override
    public String toString() { return "Ingredient" + items; }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
                List<Item> items = new ArrayList<>();
                DataResult<Map<String, T>> map = ops.getMap(input);
                List<T> entries = new ArrayList<>();
                if (map.isSuccess()) entries.add(input);
                else {
                    DataResult<Stream<T>> list = ops.getStream(input);
                    if (list.isError()) return DataResult.error(() -> "Not an ingredient: " + input);
                    list.getOrThrow().forEach(entries::add);
                }
                for (T entry : entries) {
                    DataResult<Map<String, T>> fields = ops.getMap(entry);
                    if (fields.isError()) return DataResult.error(() -> "Not an ingredient entry: " + entry);
                    T id = fields.getOrThrow().get("item");
                    if (id == null) return DataResult.error(() -> "Ingredient entry needs an \"item\": " + entry);
                    DataResult<Item> item = BuiltInRegistries.ITEM.byNameCodec().parse(ops, id);
                    if (item.isError()) return DataResult.error(() -> item.message());
                    if (item.getOrThrow() == Items.AIR) return DataResult.error(() -> "Air is not an ingredient");
                    items.add(item.getOrThrow());
                }
                if (items.isEmpty() && !allowEmpty) return DataResult.error(() -> "Item array cannot be empty");
                return DataResult.success(Pair.of(items.isEmpty() ? EMPTY : new Ingredient(items), ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
                if (input.items.isEmpty() && !allowEmpty) return DataResult.error(() -> "Item array cannot be empty");
                List<T> out = new ArrayList<>();
                for (Item item : input.items) {
                    Map<String, T> fields = new LinkedHashMap<>();
                    fields.put("item", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()));
                    out.add(ops.createMap(fields));
                }
                return DataResult.success(out.size() == 1 ? out.get(0) : ops.createList(out.stream()));
            }
        };
    }
}
