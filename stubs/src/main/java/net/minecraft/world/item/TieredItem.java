// Stand-in for Minecraft's tiered item: durability, enchantability and repair from its tier.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }

    @Override
    public int getEnchantmentValue() { return tier.getEnchantmentValue(); }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return tier.getRepairIngredient().test(repair) || super.isValidRepairItem(stack, repair);
    }
}
