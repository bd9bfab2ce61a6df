package com.jalberen.legendarybosses.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * An item with a Legend ability that can be fired for its wearer, server-side.
 */
public interface LegendAbilityItem {
    /** @return whether the ability fired. */
    boolean fireLegendAbility(ServerPlayer player, ItemStack stack);
}
