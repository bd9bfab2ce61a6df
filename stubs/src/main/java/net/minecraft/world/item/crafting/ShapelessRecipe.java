// Stand-in for Minecraft's shapeless crafting recipe: its ingredients in any order give a result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements Recipe<CraftingInput> {
    public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = new RecipeSerializer<>() {
        private final Codec<ItemStack> result = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
                Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)).apply(i, ItemStack::new));
        private final MapCodec<ShapelessRecipe> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC_NONEMPTY.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients),
                result.fieldOf("result").forGetter(r -> r.result)).apply(i, ShapelessRecipe::new));
        private final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> stream = StreamCodec.composite(
                Ingredient.CONTENTS_STREAM_CODEC.apply(ByteBufCodecs.list()), r -> r.ingredients,
                ItemStack.STREAM_CODEC, r -> r.result, ShapelessRecipe::new);

        @Override
        public MapCodec<ShapelessRecipe> codec() { return codec; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() { return stream; }
    };

    final List<Ingredient> ingredients;
    final ItemStack result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStack result) {
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    /** Every ingredient takes one distinct non-empty stack, and no stack is left over. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> left = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) left.add(input.getItem(i));
        if (left.size() != ingredients.size()) return false;
        // Each ingredient takes the first remaining stack it accepts, with no backtracking, so
        // this stub can reject a grid Minecraft accepts: ingredients [A or B, A] with stacks [A,
        // B] give A to the first, leave only B for the second and return false, where the game's
        // matching finds the pairing.
        for (Ingredient ingredient : ingredients) {
            int at = 0;
            while (at < left.size() && !ingredient.test(left.get(at))) at++;
            if (at == left.size()) return false;
            left.remove(at);
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return width * height >= ingredients.size(); }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public RecipeSerializer<?> getSerializer() { return SERIALIZER; }

    @Override
    public RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
