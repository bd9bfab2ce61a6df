// Stand-in for Minecraft's armor material: defense per piece type, enchantability, sound, repair, layers.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
                            Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness,
                            float knockbackResistance) {

    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }

    /** One texture layer of the worn armor. */
    public record Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
        public Layer(ResourceLocation assetName) {
            this(assetName, "", false);
        }

        public ResourceLocation texture(boolean innerModel) {
            return ResourceLocation.fromNamespaceAndPath(assetName.getNamespace(),
                    "textures/models/armor/" + assetName.getPath() + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }
    }
}
