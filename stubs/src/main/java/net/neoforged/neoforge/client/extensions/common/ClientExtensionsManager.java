// Stand-in for the store of registered client extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

public final class ClientExtensionsManager {
    private ClientExtensionsManager() {}

    /**
     * Item extensions only; NeoForge also keeps blocks, fluids and more.
     */
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public static Map<Item, IClientItemExtensions> items() {
        return ITEMS;
    }
}
