package com.jalberen.legendarybosses.rank;

import com.jalberen.legendarybosses.api.LegendProfile;
import com.jalberen.legendarybosses.api.LegendaryBossesAPI;
import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;

/**
 * Ranks of legendary bosses and of gear. A player's attack rank is the rank of the main-hand
 * item; the defense rank is the lowest rank among the four worn armor pieces.
 *
 * <p>The built-in ladder:
 * <ol>
 *   <li><b>I Entity 303</b></li>
 *   <li><b>II Null</b></li>
 *   <li><b>III Naeus</b></li>
 *   <li><b>IV Blackbone</b></li>
 *   <li><b>V Herobrine</b></li>
 *   <li><b>VI Notch</b></li>
 * </ol>
 * Further bosses and items get their ranks through {@link LegendaryBossesAPI}; anything else
 * is rank 0.
 */
public final class LegendRank {
    /**
     * Existing stamps are read back under this key, so renaming it makes them unreadable.
     */
    public static final String TAG = "LegendaryBossesRank";

    /** The top of the <b>built-in</b> ladder. */
    public static final int MAX = 6;

    private LegendRank() {
    }

    /** The rank of a legendary boss (built-in or registered through the API); 0 for anything else. */
    public static int of(Entity entity) {
        // Built-in checks come before the API lookup, so a subclass of a built-in boss gets the
        // built-in rank.
        if (entity instanceof Entity303Entity) return 1;
        if (entity instanceof NullEntity) return 2;
        if (entity instanceof NaeusEntity) return 3;
        if (entity instanceof BlackBoneEntity) return 4;
        if (entity instanceof HerobrineEntity) return 5;
        if (entity instanceof NotchEntity) return 6;
        LegendProfile profile = LegendaryBossesAPI.profile(entity);
        return profile != null ? profile.rank() : 0;
    }

    /** The highest rank in the whole ladder (registered bosses included). */
    public static int top() {
        return LegendaryBossesAPI.topRank();
    }

    /** Lang key of the boss's name for a rank: built-in bosses, else the API's registered key. */
    public static String legendKey(int rank) {
        return switch (rank) {
            case 1 -> "entity.legendarybosses.entity_303";
            case 2 -> "entity.legendarybosses.null";
            case 3 -> "entity.legendarybosses.naeus";
            case 4 -> "entity.legendarybosses.blackbone";
            case 5 -> "entity.legendarybosses.herobrine";
            case 6 -> "entity.legendarybosses.notch";
            // Ranks outside 1..6, including 0 and negatives, are left to the API.
            default -> LegendaryBossesAPI.registeredLegendKey(rank);
        };
    }

    /** Roman numeral for the rank. */
    public static String numeral(int rank) {
        return switch (rank) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            // Ranks past 6 fall back to roman(): 7 gives "VII" and 14 gives "XIV".
            default -> roman(rank);
        };
    }

    /** Standard roman numerals; "0" for ranks of zero or below. */
    private static String roman(int n) {
        if (n <= 0) return "0";
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Greedy from the largest value down: 1994 gives M, CM, XC, IV.
            while (n >= values[i]) {
                out.append(symbols[i]);
                n -= values[i];
            }
        }
        return out.toString();
    }

    /** Colour of a rank; registered bosses declare their own in the profile, else gray. */
    public static ChatFormatting color(int rank) {
        return switch (rank) {
            case 1 -> ChatFormatting.RED;
            case 2 -> ChatFormatting.WHITE;
            case 3 -> ChatFormatting.LIGHT_PURPLE;
            case 4 -> ChatFormatting.GOLD;
            case 5 -> ChatFormatting.AQUA;
            case 6 -> ChatFormatting.YELLOW;
            default -> {
                LegendProfile profile = LegendaryBossesAPI.registeredProfile(rank);
                yield profile != null ? profile.color() : ChatFormatting.GRAY;
            }
        };
    }

    /** The tooltip line with the numeral and boss name, in the rank's colour. */
    public static Component describe(int rank) {
        return Component.translatable("tooltip.legendarybosses.rank",
                        numeral(rank), Component.translatable(legendKey(rank)))
                .withStyle(color(rank));
    }

    /**
     * The rank an item declares by itself: the built-in legend gear listed here, else the rank
     * registered for it through {@link LegendaryBossesAPI}.
     */
    public static int builtIn(Item item) {
        // Listed items never consult the API. An item matched by an earlier group takes that
        // group's rank.
        if (item == ModItems.ENTITY_303_SCYTHE.get()
                || item == ModItems.ENTITY_303_HOOD.get()
                || item == ModItems.ENTITY_303_CLOAK.get()) return 1;
        if (item == ModItems.NULL_HALO.get()
                || item == ModItems.NULL_GREAVES.get()) return 2;
        if (item == ModItems.DREAD_BLADE.get()
                || item == ModItems.VENOM_STRIKE.get()
                || item == ModItems.NETHER_CROWN.get()) return 3;
        if (item == ModItems.MOLTEN_GREATSWORD.get()
                || item == ModItems.BLACKBONE_PLATE.get()) return 4;
        if (item == ModItems.HEROBRINE_GREATSWORD.get()
                || item == ModItems.MINERS_PICKAXE.get()
                || item == ModItems.HEROBRINE_SCARF.get()) return 5;
        if (item == ModItems.CREATION_PICKAXE.get()
                || item == ModItems.CREATOR_CAPE.get()) return 6;
        return LegendaryBossesAPI.registeredItemRank(item);
    }

    /** The rank a stack carries: the higher of its {@link #builtIn} rank and the stamped rank,
     *  the latter capped at {@link #top()}. Empty stacks carry 0. */
    public static int of(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        int stamped = 0;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag copies the whole tag on each read. Without the tag, the stamp stays 0.
        if (data != null && data.contains(TAG)) stamped = data.copyTag().getInt(TAG);
        // A stamp can only raise the rank. With built-in 5 and stamp 2 the result is 5. With
        // built-in 3, stamp 9 and top 6 the result is 6.
        return Math.max(builtIn(stack.getItem()), Math.min(stamped, top()));
    }

    /** Stamps a rank into the stack's custom data. */
    public static void set(ItemStack stack, int rank) {
        // Any value is stored as given. The cap is applied when the rank is read in of(ItemStack).
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(TAG, rank));
    }

    /** True for an {@link ArmorItem}, or a non-block {@link Equipable} whose slot is a
     *  {@link EquipmentSlot.Type#HUMANOID_ARMOR} slot. */
    public static boolean isArmor(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof ArmorItem) return true;
        // Block items are rejected before the Equipable check, so equipable blocks worn on the
        // head never count as armor.
        if (item instanceof BlockItem) return false;
        if (item instanceof Equipable equipable) {
            return equipable.getEquipmentSlot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
        }
        return false;
    }

    /** Resolves an item to its armor slot if {@link #isArmor armor}, else {@code null}. */
    public static EquipmentSlot armorSlot(ItemStack stack) {
        // isArmor is true only for ArmorItem or Equipable items, and ArmorItem is Equipable, so
        // the cast holds whenever it runs.
        return isArmor(stack) ? ((Equipable) stack.getItem()).getEquipmentSlot() : null;
    }

    /** True for a sword, digger, trident or projectile weapon, or any non-block item with a
     *  main-hand {@code ATTACK_DAMAGE} modifier. */
    public static boolean isWeapon(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof SwordItem || item instanceof DiggerItem
                || item instanceof TridentItem || item instanceof ProjectileWeaponItem) {
            return true;
        }
        if (item instanceof BlockItem) return false;
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] has = {false};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attr, mod) -> {
            // Any main-hand attack-damage modifier counts, whatever its amount.
            if (attr.value() == Attributes.ATTACK_DAMAGE.value()) has[0] = true;
        });
        return has[0];
    }

    /** Infusable means a non-empty, unstackable piece of armor or weapon. */
    public static boolean isInfusable(ItemStack stack) {
        return !stack.isEmpty() && stack.getMaxStackSize() == 1 && (isArmor(stack) || isWeapon(stack));
    }

    /** Attack rank: the rank of the item in the main hand. */
    public static int attackRank(Player player) {
        return of(player.getMainHandItem());
    }

    /**
     * Defense rank: the lowest rank among the four armor slots; an empty or unranked slot
     * reads 0.
     */
    public static int defenseRank(Player player) {
        // Starting at top() lets the lowest worn rank win. Ranks 3, 4, 5 and 6 give 3. One empty
        // slot gives 0.
        int lowest = top();
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            lowest = Math.min(lowest, of(player.getItemBySlot(slot)));
        }
        return lowest;
    }

    /**
     * The player behind a damage source: the causing entity if it is a player, or the player
     * owning an ownable causing entity; null otherwise.
     */
    public static Player attacker(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof Player player) return player;
        // Ownable mobs pass the hit on to their owner only when that owner is a player.
        if (attacker instanceof OwnableEntity owned
                && owned.getOwner() instanceof Player owner) return owner;
        return null;
    }

    /** The {@link #attackRank} of the player behind a hit; 0 without one. */
    public static int hitRank(DamageSource source) {
        Player attacker = attacker(source);
        return attacker != null ? attackRank(attacker) : 0;
    }

    /** Signed gap: positive when the legend outranks you. */
    private static int gap(int legend, int yours) {
        return legend - yours;
    }

    /**
     * Damage-dealt multiplier for a legend rank against a player's rank: 1 when ranks are
     * disabled; raised per rank the player is above a ranked legend (capped); the configured
     * near value at a gap of 2 and far value at 3 or more; otherwise 1.
     */
    public static float dealtFactor(int legend, int yours) {
        if (!LBConfig.RANKS_ENABLED.get()) return 1.0F;
        int gap = gap(legend, yours);
        // Against an unranked mob (legend 0) a higher player gets no bonus. With step 0.1 and max
        // 0.5, legend 2 against yours 5 gives 1.3. Yours 9 gives a gap of -7, capped at 1.5.
        if (gap < 0 && legend > 0) {
            return 1.0F + (float) Math.min(
                    -gap * LBConfig.RANK_ABOVE_DEALT_STEP.get(), LBConfig.RANK_ABOVE_DEALT_MAX.get());
        }
        // Gap 2 uses the near value and 3 or more the far value. A gap of 0 or 1 leaves damage
        // unchanged.
        if (gap >= 3) return LBConfig.RANK_FAR_DEALT.get().floatValue();
        if (gap == 2) return LBConfig.RANK_NEAR_DEALT.get().floatValue();
        return 1.0F;
    }

    /**
     * Damage-taken multiplier for a legend rank against a player's rank: 1 when ranks are
     * disabled; lowered per rank the player is above a ranked legend (capped); the configured
     * near value at a gap of 2 and far value at 3 or more; otherwise 1.
     */
    public static float takenFactor(int legend, int yours) {
        if (!LBConfig.RANKS_ENABLED.get()) return 1.0F;
        int gap = gap(legend, yours);
        if (gap < 0 && legend > 0) {
            // Mirrors dealtFactor, subtracting instead. With step 0.1 and max 0.5, a gap of -3
            // gives 0.7.
            return 1.0F - (float) Math.min(
                    -gap * LBConfig.RANK_ABOVE_TAKEN_STEP.get(), LBConfig.RANK_ABOVE_TAKEN_MAX.get());
        }
        if (gap >= 3) return LBConfig.RANK_FAR_TAKEN.get().floatValue();
        if (gap == 2) return LBConfig.RANK_NEAR_TAKEN.get().floatValue();
        return 1.0F;
    }

    /** True when ranks are enabled and the legend outranks the player by two or more steps. */
    public static boolean outranked(int legend, int yours) {
        // Gap 2 or more, the same gaps at which the near and far factors apply.
        return LBConfig.RANKS_ENABLED.get() && gap(legend, yours) >= 2;
    }

    public static boolean isLegend(Entity entity) {
        // A boss subclass with no built-in rank and no registered profile is not a legend.
        return entity instanceof AbstractLegendBoss && of(entity) > 0;
    }
}
