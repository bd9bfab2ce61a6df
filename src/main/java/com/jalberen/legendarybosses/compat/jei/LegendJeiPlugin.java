/*
 * Registers a custom JEI category keyed by INFUSION, with the smithing table as its catalyst. Its
 * entries are InfusionDisplay records collected from the client level's recipe manager. Each entry
 * places the materials, bases and outputs in three slots, then draws an arrow and the rank
 * description beneath them. The base and output slots are focus-linked, so they cycle through the
 * paired gear together.
 */
package com.jalberen.legendarybosses.compat.jei;

import com.jalberen.legendarybosses.compat.InfusionDisplay;
import com.jalberen.legendarybosses.rank.LegendRank;
import com.jalberen.legendarybosses.registry.ModItems;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** JEI integration: a dedicated category showing each Legend infusion alongside the gear it accepts and produces. */
@JeiPlugin
public class LegendJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "jei_plugin");

    /**
     * The same type is used in registerRecipes, registerRecipeCatalysts and getRecipeType, and
     * this is what ties the registered displays to the category.
     */
    public static final RecipeType<InfusionDisplay> INFUSION =
            RecipeType.create("legendarybosses", "legend_infusion", InfusionDisplay.class);

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new InfusionCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        Minecraft mc = Minecraft.getInstance();
        // Recipes come only from the client level, so if no level is loaded when JEI calls this,
        // no infusion entries are added.
        if (mc.level != null) {
            registration.addRecipes(INFUSION, InfusionDisplay.collect(mc.level.getRecipeManager()));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Lists the smithing table as the block where these infusions are performed.
        registration.addRecipeCatalyst(Items.SMITHING_TABLE, INFUSION);
    }

    private static final class InfusionCategory implements IRecipeCategory<InfusionDisplay> {
        private final IGuiHelper gui;
        private final IDrawable icon;

        InfusionCategory(IGuiHelper gui) {
            this.gui = gui;
            // The icon is built once and returned on every call to getIcon.
            icon = gui.createDrawableItemStack(new ItemStack(ModItems.CREATION_SHARD.get()));
        }

        @Override
        public RecipeType<InfusionDisplay> getRecipeType() {
            return INFUSION;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("gui.legendarybosses.legend_infusion");
        }

        @Override
        public IDrawable getIcon() {
            return icon;
        }

        /**
         * 130 pixels wide, enough for the output slot at x 79 and the rank text.
         */
        @Override
        public int getWidth() {
            return 130;
        }

        @Override
        public int getHeight() {
            return 30;
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, InfusionDisplay recipe, IFocusGroup focuses) {
            // Each slot is drawn one pixel in from its background, which is offset by -1; for
            // example, the material slot at 1,1 has its frame drawn from 0,0.
            builder.addSlot(RecipeIngredientRole.INPUT, 1, 1)
                    .setBackground(gui.getSlotDrawable(), -1, -1)
                    .addItemStacks(recipe.materials());
            IRecipeSlotBuilder base = builder.addSlot(RecipeIngredientRole.INPUT, 19, 1)
                    .setBackground(gui.getSlotDrawable(), -1, -1)
                    .addItemStacks(recipe.bases());
            IRecipeSlotBuilder output = builder.addSlot(RecipeIngredientRole.OUTPUT, 79, 1)
                    .setBackground(gui.getSlotDrawable(), -1, -1)
                    .addItemStacks(recipe.outputs());
            // Linking makes the base and output slots show the same index, so each base appears
            // beside its own result. This relies on bases and outputs having equal length, which
            // InfusionDisplay keeps by adding one of each per item.
            builder.createFocusLink(base, output);
        }

        @Override
        public void draw(
                InfusionDisplay recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
            // The arrow sits at x 46, between the base slot starting at 19 and the output slot at
            // 79.
            gui.getRecipeArrow().draw(graphics, 46, 1);
            Component line = LegendRank.describe(recipe.rank());
            // The rank text is drawn white with a shadow at y 21, below the 18-pixel slot row.
            graphics.drawString(Minecraft.getInstance().font, line, 0, 21, 0xFFFFFF, true);
        }
    }
}
