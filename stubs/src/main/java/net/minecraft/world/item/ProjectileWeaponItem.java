// Stand-in for Minecraft's ranged weapon base (bow, crossbow).
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public abstract int getDefaultProjectileRange();
}
