// Stand-in for NeoForge's built-in item abilities the mod checks.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SHIELD_BLOCK = ItemAbility.get("shield_block");

    private ItemAbilities() {
    }
}
