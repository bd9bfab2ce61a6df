// Stand-in for Minecraft's recipe type: a named kind of recipe (crafting, smithing, ...).
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<ShapelessRecipe> CRAFTING = register("crafting");
    RecipeType<SmithingRecipe> SMITHING = register("smithing");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // toString gives the namespaced id here, unlike vanilla types, which print the bare name.
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, simple(id));
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        String name = id.toString();
        return new RecipeType<>() {
            @Override
            public String toString() { return name; }
        };
    }
}
