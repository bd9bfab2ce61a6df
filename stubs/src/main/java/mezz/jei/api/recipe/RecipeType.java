// Stand-in for a JEI recipe type: uid and recipe class.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/**
 * A record of uid and class, where create joins namespace and path into the uid.
 */
public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    public ResourceLocation getUid() { return uid; }
    public Class<? extends T> getRecipeClass() { return recipeClass; }
}
