// Stand-in for Minecraft's bucket item (the mod only tests for the type).
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }
}
