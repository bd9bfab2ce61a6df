package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.registry.ModItems;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * The Creation Pickaxe, Notch's rank-6 pickaxe: one step above the Miner's Pickaxe in every
 * stat, with no ability of its own.
 */
public class CreationPickaxeItem extends PickaxeItem {

    /** Netherite-level mining tier, repaired with Creation Shards like the rest of rank 6. */
    public static final Tier TIER = new Tier() {
        @Override public int getUses() { return 9000; }
        @Override public float getSpeed() { return 14.0f; }
        @Override public float getAttackDamageBonus() { return 6.0f; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() {
            return BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
        }
        @Override public int getEnchantmentValue() { return 25; }
        @Override public Ingredient getRepairIngredient() {
            // Read only when a repair is checked, long after the items have registered.
            return Ingredient.of(ModItems.CREATION_SHARD);
        }
    };

    public CreationPickaxeItem(Properties props) {
        // The damage modifier is 6 plus the tier bonus of 6, so 12 on top of the player's base.
        // Attack speed is 4 − 2.4 = 1.6 swings per second.
        super(TIER, props.attributes(PickaxeItem.createAttributes(TIER, 6.0f, -2.4f)));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint shows always, whether or not the item is enchanted.
        return true;
    }
}
