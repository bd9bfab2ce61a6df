package com.jalberen.legendarybosses.util;

import com.jalberen.legendarybosses.config.LBConfig;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Soft compatibility with Avaritia. Items are resolved by registry name and other members
 * via reflection, so with Avaritia absent the sets are empty and the checks simply fail.
 */
public final class AvaritiaCompat {
    private static final String MOD_ID = "avaritia";

    /**
     * Resolved once when this class first loads; names not in the item registry are dropped, so
     * loading this before items register leaves every set empty for the session.
     */
    private static final Set<Item> INFINITY_ARMOR = itemSet(
            "infinity_helmet", "infinity_chestplate", "infinity_pants", "infinity_leggings", "infinity_boots");
    private static final Set<Item> INFINITY_WEAPONS = itemSet(
            "infinity_sword", "infinity_bow", "infinity_crossbow", "infinity_trident", "infinity_axe");
    /** Empty when the installed Avaritia has no Infinity Shield. */
    private static final Set<Item> INFINITY_SHIELD = itemSet("infinity_shield");
    private static final Set<Item> INFINITY_BOOTS = itemSet("infinity_boots");

    /**
     * Config suppliers of the net.byAqua3 Avaritia port, used to replicate its Infinity Boots
     * speed ability ({@link #avaritiaNeoBootsPush}); null when that port is not present.
     */
    private static final Supplier<?> NEO_BOOTS_SPEED = neoConfig("speed");
    private static final Supplier<?> NEO_BOOTS_SPEED_VALUE = neoConfig("speedValue");

    /**
     * Returns null when the class or field is missing or the field is not a Supplier.
     */
    @SuppressWarnings("unchecked")
    private static Supplier<?> neoConfig(String name) {
        try {
            Class<?> configs = Class.forName("net.byAqua3.avaritia.loader.AvaritiaConfigs");
            return (Supplier<?>) configs.getField(name).get(null);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }

    // Optional hasInfinityElytraEquipped(Player) check from Avaritia builds that ship
    // InfinityElytraUtils; null otherwise.
    private static final Method ELYTRA_EQUIPPED = findElytraCheck();

    /**
     * getMethod finds only a public method; it is later invoked with a null receiver, so it is
     * treated as static.
     */
    private static Method findElytraCheck() {
        try {
            Class<?> utils = Class.forName("committee.nova.mods.avaritia.util.InfinityElytraUtils");
            return utils.getMethod("hasInfinityElytraEquipped", Player.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Unregistered names vanish silently; duplicates collapse in the set.
     */
    private static Set<Item> itemSet(String... names) {
        return Stream.of(names)
                .map(n -> ResourceLocation.fromNamespaceAndPath(MOD_ID, n))
                .filter(BuiltInRegistries.ITEM::containsKey)
                .map(BuiltInRegistries.ITEM::get)
                .collect(Collectors.toUnmodifiableSet());
    }

    /** True if every armor slot holds Infinity armor. */
    public static boolean isWearingFullInfinityArmor(Player player) {
        // Without any registered armor no player can qualify.
        if (INFINITY_ARMOR.isEmpty()) return false;
        // Empty slots hold air, which is never in the set, so any bare slot fails the check.
        for (ItemStack armor : player.getInventory().armor) {
            if (!INFINITY_ARMOR.contains(armor.getItem())) return false;
        }
        return true;
    }

    /** True if the stack is a piece of Infinity armor. */
    public static boolean isInfinityArmor(ItemStack stack) {
        return INFINITY_ARMOR.contains(stack.getItem());
    }

    /** Four-piece Infinity armor worn by ANY living entity (mobs included). */
    public static boolean isFullyInfinite(LivingEntity entity) {
        if (INFINITY_ARMOR.isEmpty()) return false;
        // Goes by equipment slots rather than a player inventory, so it works for mobs.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (EquipmentSlot slot : slots) {
            if (!INFINITY_ARMOR.contains(entity.getItemBySlot(slot).getItem())) return false;
        }
        return true;
    }

    /** ANY piece of Infinity armor worn. */
    public static boolean isWearingAnyInfinityArmor(Player player) {
        for (ItemStack armor : player.getInventory().armor) {
            if (INFINITY_ARMOR.contains(armor.getItem())) return true;
        }
        return false;
    }

    public static boolean isHoldingInfinityWeapon(Player player) {
        return INFINITY_WEAPONS.contains(player.getMainHandItem().getItem())
                || INFINITY_WEAPONS.contains(player.getOffhandItem().getItem());
    }

    /** True when the anti-Infinity config is on and full Infinity armor is worn or an Infinity weapon held. */
    public static boolean isWieldingInfinityGear(Player player) {
        // Config checked first; full armor is required, but one weapon in either hand is enough.
        return LBConfig.ANTI_INFINITY.get()
                && (isWearingFullInfinityArmor(player) || isHoldingInfinityWeapon(player));
    }

    /** True if an Infinity Shield is held in either hand. */
    public static boolean isHoldingInfinityShield(Player player) {
        return INFINITY_SHIELD.contains(player.getMainHandItem().getItem())
                || INFINITY_SHIELD.contains(player.getOffhandItem().getItem());
    }

    /** True if Infinity boots are worn. */
    public static boolean isWearingInfinityBoots(LivingEntity entity) {
        return INFINITY_BOOTS.contains(entity.getItemBySlot(EquipmentSlot.FEET).getItem());
    }

    /**
     * Replicates the Infinity Boots speed ability of the net.byAqua3 port when its
     * {@code speed} config is on.
     *
     * @return the extra movement delta to add this tick, or null to apply nothing
     */
    public static Vec3 avaritiaNeoBootsPush(Player player) {
        // Both suppliers are needed; either one missing means the port is absent.
        if (NEO_BOOTS_SPEED == null || NEO_BOOTS_SPEED_VALUE == null) return null;
        if (!isWearingInfinityBoots(player)) return null;
        try {
            // equals tolerates a null or non-Boolean config value.
            if (!Boolean.TRUE.equals(NEO_BOOTS_SPEED.get())) return null;
            boolean flying = player.getAbilities().flying;
            boolean water = player.isInWater();
            // Midair without flight or water gets no push.
            if (!player.onGround() && !flying && !water) return null;
            // 0.15000000596046448 is float 0.15 widened to double. With speedValue 1.0: base 0.15,
            // flying and in water 0.15 × 1.1 × 1.2 = 0.198, crouching 0.015.
            float speed = (float) (0.15000000596046448 * ((Number) NEO_BOOTS_SPEED_VALUE.get()).doubleValue())
                    * (flying ? 1.1F : 1.0F) * (water ? 1.2F : 1.0F)
                    * (player.isCrouching() ? 0.10F : 1.0F);
            Vec3 result = Vec3.ZERO;
            if (player.zza > 0.0F) {
                result = result.add(inputVector(new Vec3(0.0D, 0.0D, 1.0D), speed, player.getYRot()));
            } else if (player.zza < 0.0F) {
                // Backward input pushes at a quarter of the speed; the negative sign flips the
                // forward vector.
                result = result.add(inputVector(new Vec3(0.0D, 0.0D, 1.0D), -speed * 0.25F, player.getYRot()));
            }
            if (player.xxa != 0.0F) {
                // Strafing pushes at half speed, with the direction taken from the sign of xxa.
                result = result.add(inputVector(new Vec3(1.0D, 0.0D, 0.0D),
                        (speed * 0.5F) * Math.signum(player.xxa), player.getYRot()));
            }
            return result;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Vanilla moveRelative: rotate a raw local input vector by the player's yaw. */
    private static Vec3 inputVector(Vec3 motion, float acceleration, float yaw) {
        // Callers pass unit vectors, so normalize never applies; yaw is in degrees. At yaw 90,
        // forward (0, 0, s) becomes (-s, 0, 0).
        Vec3 input = (motion.lengthSqr() > 1.0D ? motion.normalize() : motion).scale(acceleration);
        float sine = Mth.sin(yaw * (float) (Math.PI / 180.0));
        float cosine = Mth.cos(yaw * (float) (Math.PI / 180.0));
        return new Vec3(input.x * cosine - input.z * sine, input.y, input.z * cosine + input.x * sine);
    }

    /** True if the stack is an Infinity weapon. */
    public static boolean isInfinityWeapon(ItemStack stack) {
        return INFINITY_WEAPONS.contains(stack.getItem());
    }

    private static final Set<Item> INFINITY_ELYTRA = itemSet("infinity_elytra");

    /** True if an Infinity Elytra is worn. Checks the vanilla chest slot and, where
     *  present, InfinityElytraUtils. */
    public static boolean isWearingInfinityElytra(Player player) {
        // Also skips the reflective call when no elytra item is registered.
        if (INFINITY_ELYTRA.isEmpty()) return false;
        // Chest slot first.
        if (INFINITY_ELYTRA.contains(player.getItemBySlot(EquipmentSlot.CHEST).getItem())) return true;
        // Then the reflective check, when that build ships InfinityElytraUtils.
        if (ELYTRA_EQUIPPED != null) {
            try {
                // A null return fails the unboxing, and that exception, like an invocation
                // failure, yields false.
                return (boolean) ELYTRA_EQUIPPED.invoke(null, player);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    private AvaritiaCompat() {}
}
