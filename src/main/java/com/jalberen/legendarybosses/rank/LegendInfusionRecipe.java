package com.jalberen.legendarybosses.rank;

import com.jalberen.legendarybosses.registry.ModRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

/**
 * Smithing recipe that stamps a rank onto gear.
 * <ul>
 *   <li><b>Template</b> — the {@code material} ingredient.</li>
 *   <li><b>Base</b> — an infusable item exactly one rank below {@code rank}.</li>
 *   <li><b>Addition</b> — must stay empty.</li>
 *   <li><b>Result</b> — a single copy of the base with its stored rank set to {@code rank}.</li>
 * </ul>
 * The rank is clamped to {@code 1..LegendRank.top()}.
 */
public class LegendInfusionRecipe implements SmithingRecipe {
    private final Ingredient material;
    private final int rank;

    public LegendInfusionRecipe(Ingredient material, int rank) {
        this.material = material;
        // The clamp uses top() as it is when the recipe is built. With a top of 6, rank 0 becomes
        // 1 and rank 9 becomes 6. Both codecs go through this constructor.
        this.rank = Math.max(1, Math.min(LegendRank.top(), rank));
    }

    public Ingredient material() {
        return material;
    }

    public int rank() {
        return rank;
    }

    @Override
    public boolean isTemplateIngredient(ItemStack stack) {
        return material.test(stack);
    }

    /** An infusable item currently at exactly {@code rank - 1}. */
    @Override
    public boolean isBaseIngredient(ItemStack stack) {
        // The rank-1 recipe takes unranked infusable items. Built-in gear only fits the recipe one
        // above its built-in rank, because of() includes that rank.
        return LegendRank.isInfusable(stack) && LegendRank.of(stack) == rank - 1;
    }

    @Override
    public boolean isAdditionIngredient(ItemStack stack) {
        // No addition slot.
        return false;
    }

    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        return material.test(input.template())
                && isBaseIngredient(input.base())
                && input.addition().isEmpty();
    }

    @Override
    public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
        // The result is always one item that keeps the base's other data, whatever the base count.
        ItemStack out = input.base().copyWithCount(1);
        LegendRank.set(out, rank);
        return out;
    }

    /** No static output; the result is derived from the base in {@link #assemble}. */
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Marked special below because there is no fixed result to show.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.LEGEND_INFUSION.get();
    }

    public static final class Serializer implements RecipeSerializer<LegendInfusionRecipe> {
        /**
         * A recipe file with an empty material fails to decode. The rank is clamped on load.
         */
        private static final MapCodec<LegendInfusionRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC_NONEMPTY.fieldOf("material").forGetter(r -> r.material),
                Codec.INT.fieldOf("rank").forGetter(r -> r.rank)
        ).apply(i, LegendInfusionRecipe::new));

        /**
         * The clamped rank is sent, and the receiving side clamps it again against its own top().
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, LegendInfusionRecipe> STREAM_CODEC =
                StreamCodec.composite(
                        Ingredient.CONTENTS_STREAM_CODEC, r -> r.material,
                        ByteBufCodecs.VAR_INT, r -> r.rank,
                        LegendInfusionRecipe::new);

        @Override
        public MapCodec<LegendInfusionRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, LegendInfusionRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
