package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LegendTier;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.rank.LegendRank;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Rank-based damage rules between legends, players and their gear.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendHitRules {
    /** A hit this much past the boss's attack drops your guard if you're raising a shield. */
    private static final double GUARD_BREAK = 1.25;
    /**
     * In ticks: 100 is five seconds.
     */
    private static final int SHIELD_COOLDOWN = 100;

    /** Share of a legend's hit that always gets through to a player in matter armor. */
    private static final float MATTER_PASS = 0.20F;

    /** Most of a legend's max health one hit, or one second of hits, may take. */
    private static final float HIT_CAP_SHARE = 0.05F;
    /**
     * Per 20-tick window. With 1000 max health, one hit may take 50 and one second 60.
     */
    private static final float SECOND_CAP_SHARE = 0.06F;

    /** Damage factor per rank of difference between dueling legends. */
    private static final double DUEL_STEP = 1.35;

    /** Largest rank gap counted in a duel. */
    private static final int DUEL_MAX_GAP = 3;

    /** A matter-armored player's incoming damage after the rank rules, kept for the last pass. */
    private static final Map<Player, Float> INCOMING = new WeakHashMap<>();

    /** Damage a legend has taken in the current second: start tick and total. */
    private static final Map<LivingEntity, float[]> WINDOW = new WeakHashMap<>();

    private LegendHitRules() {}

    /**
     * A legend's hit on a player: break a raised shield on a heavy hit, cap the hit, and
     * scale it by the legend's rank against the player's armor.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only a legend hitting a player on the server takes this path.
        if(!(event.getSource().getEntity() instanceof AbstractLegendBoss boss)) return;
        if(!(event.getEntity() instanceof Player player)) return;
        if(player.level().isClientSide) return;

        double attack = boss.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // A legend with no attack damage skips both the guard break and the cap.
        if(attack > 0.0) {
            float amount = event.getAmount();

            // Undo Hard difficulty's damage scaling before comparing with the attack.
            double move = player.level().getDifficulty() == Difficulty.HARD ? amount / 1.5 : amount;
            // With a legend attack of 16, a hit needs a value of at least 20 to break a raised
            // guard.
            if(move >= attack * GUARD_BREAK && player.isBlocking()) breakGuard(player);

            // Cap the hit at the tier's multiple of the attack.
            float cap = (float) (attack * LegendTier.heavyCap(boss));
            // The cap compares the raw amount, with difficulty scaling still included.
            if(amount > cap) event.setAmount(cap);
        }

        // Scale by the legend's rank against the armor, unless equality prices the hit.
        if(!EqualityHandler.pricesHit(player, event.getSource())) {
            int legend = LegendRank.of(boss);
            int armor = LegendRank.defenseRank(player);
            event.setAmount(event.getAmount() * LegendRank.takenFactor(legend, armor));
            if(LegendRank.outranked(legend, armor) && player instanceof ServerPlayer serverPlayer)
                warn(serverPlayer, "message.legendarybosses.rank.armor", legend, armor);
        }

        // Remember the amount so the last pass can keep a floor for matter armor.
        if(!wearsMatterArmor(player)) return;
        // This stores the amount after the cap and the rank factor.
        INCOMING.put(player, event.getAmount());
    }

    /**
     * A hit on a legend: scaled by the legend's rank against the attacking weapon, or
     * against the other legend's rank when legends fight.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLegendIncoming(LivingIncomingDamageEvent event) {
        if(!LegendRank.isLegend(event.getEntity())) return;
        if(isWorldDamage(event.getSource())) return;
        // An equal hit on Herobrine is left for EqualityHandler to price.
        if(event.getEntity() instanceof HerobrineEntity herobrine && herobrine.isTakingEqualHit()) return;

        // Legends fighting each other use the rank gap, not the weapon, and no warning is sent.
        if(event.getSource().getEntity() instanceof AbstractLegendBoss other) {
            event.setAmount(event.getAmount() * duelFactor(LegendRank.of(other), LegendRank.of(event.getEntity())));
            return;
        }
        int legend = LegendRank.of(event.getEntity());
        int weapon = LegendRank.hitRank(event.getSource());
        event.setAmount(event.getAmount() * LegendRank.dealtFactor(legend, weapon));
        if(LegendRank.outranked(legend, weapon)
                && LegendRank.attacker(event.getSource()) instanceof ServerPlayer player)
            warn(player, "message.legendarybosses.rank.weapon", legend, weapon);
    }

    /** Damage factor for one legend hitting another: DUEL_STEP per rank of gap, the gap
     *  capped at DUEL_MAX_GAP either way; 1 when either is unranked. */
    static float duelFactor(int attacker, int victim) {
        // Example: ranks 5 against 1 cap the gap at 3, giving 1.35³ ≈ 2.46. Reversed, the factor
        // is ≈ 0.41.
        if(attacker <= 0 || victim <= 0) return 1.0F;
        int gap = Math.max(-DUEL_MAX_GAP, Math.min(DUEL_MAX_GAP, attacker - victim));
        return (float) Math.pow(DUEL_STEP, gap);
    }

    /** Game time of each player's last rank warning. */
    private static final Map<Player, Long> WARNED = new WeakHashMap<>();

    /** Tell the player their gear is outranked, at most once every three seconds. */
    private static void warn(ServerPlayer player, String key, int legend, int yours) {
        long now = player.level().getGameTime();
        Long last = WARNED.get(player);
        // 60 ticks is three seconds.
        if(last != null && now - last < 60L) return;
        WARNED.put(player, now);
        player.displayClientMessage(Component.translatable(key,
                LegendRank.numeral(legend), LegendRank.numeral(yours))
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * Last pass: a player in matter armor still takes at least MATTER_PASS of a legend's
     * hit, even if something cancelled it or cut it below that.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamageLast(LivingIncomingDamageEvent event) {
        if(!(event.getEntity() instanceof Player player)) return;
        // The entry is always removed first, so a stored amount never carries over into a later
        // hit.
        Float incoming = INCOMING.remove(player);
        if(incoming == null || !(event.getSource().getEntity() instanceof AbstractLegendBoss)) return;

        // Example: a stored 10 gives a floor of 2.
        float floor = incoming * MATTER_PASS;
        // A hit that is still live and at or above the floor is left alone. A cancelled hit comes
        // back at exactly the floor.
        if(!event.isCanceled() && event.getAmount() >= floor) return;
        event.setCanceled(false);
        event.setAmount(floor);
    }

    /**
     * Caps the damage a legend takes per hit and per second, except world damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLegendDamaged(LivingDamageEvent.Pre event) {
        // Every legend is covered, whoever the attacker is, players included.
        if(!(event.getEntity() instanceof AbstractLegendBoss boss)) return;
        if(isWorldDamage(event.getSource())) return;
        // The cap works on the damage after earlier reductions in this event.
        event.setNewDamage(limit(boss, event.getNewDamage()));
    }

    static float limit(LivingEntity boss, float amount) {
        float max = boss.getMaxHealth();
        // The per-hit cap is applied before the per-second budget.
        amount = Math.min(amount, max * HIT_CAP_SHARE);

        // Reset the window after 20 ticks, or if the tick count went backwards.
        float[] window = WINDOW.computeIfAbsent(boss, b -> new float[] { b.tickCount, 0F });
        if(boss.tickCount - window[0] >= 20F || boss.tickCount < window[0]) {
            window[0] = boss.tickCount;
            window[1] = 0;
        }
        // Example with 1000 max health: two 50 hits in one second land as 50 and 10, and a third
        // lands as 0. The max keeps the result from going negative.
        amount = Math.max(0, Math.min(amount, (max * SECOND_CAP_SHARE) - window[1]));
        window[1] += amount;
        return amount;
    }

    /** Damage that bypasses invulnerability and has no attacker. */
    private static boolean isWorldDamage(DamageSource source) {
        // For example, the kill command. World damage is never capped or rank-scaled.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && source.getEntity() == null;
    }

    private static boolean wearsMatterArmor(Player player) {
        for(EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            // Any single piece of tier 1 is enough to count.
            if(LegendArmorCap.armorTier(player.getItemBySlot(slot)) == 1) return true;
        }
        return false;
    }

    private static void breakGuard(Player player) {
        ItemStack shield = player.getUseItem();
        // The cooldown goes on whatever item is in use.
        if(!shield.isEmpty()) player.getCooldowns().addCooldown(shield.getItem(), SHIELD_COOLDOWN);
        player.stopUsingItem();
        player.level().broadcastEntityEvent(player, (byte) 30); // shield break effect
    }

}
