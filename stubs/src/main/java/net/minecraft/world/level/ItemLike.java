// Stand-in for Minecraft's item-like: anything that names an item (items, blocks).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
