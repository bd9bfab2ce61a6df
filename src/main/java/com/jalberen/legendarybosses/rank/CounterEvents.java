package com.jalberen.legendarybosses.rank;

import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.event.CreationBlocks;
import com.jalberen.legendarybosses.item.DreadBladeItem;
import com.jalberen.legendarybosses.item.LegendCharmItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Counters granted by the Legend Gifts:
 * <ul>
 *   <li><b>Dread Sigil</b> — a fresh parry against a direct Blackbone hit within 7 blocks
 *       cancels the hit; a heavy enough hit also staggers him.</li>
 *   <li><b>Molten Heart</b> — starting to break obsidian near a Herobrine lets him shatter it.</li>
 *   <li><b>Herobrine's Eye</b> — left-clicking a block created by a present Notch restores it
 *       instead of breaking it.</li>
 *   <li><b>Void Halo</b> — Darkness cannot be applied to the wearer.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class CounterEvents {
    /** Ticks after raising the shield in which a hit still counts as a parry. */
    private static final int SHIELD_PARRY_TICKS = 15;

    /** Hits at ≥ 1.25× the boss's attack damage count as heavy enough to stagger it. */
    private static final double HEAVY = 1.25;

    private CounterEvents() {
    }

    /** The Void Halo keeps the Darkness effect from taking hold on its wearer. */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        // Only Darkness is blocked; every other effect applies normally, even to a halo wearer.
        if (!event.getEffectInstance().is(MobEffects.DARKNESS)) return;
        if (event.getEntity() instanceof Player player && Counters.halo(player)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * The Dread Sigil parries Blackbone. Counted only when the player is parrying with the Dread
     * Blade or has a freshly raised shield, and the boss strikes directly from within 7 blocks;
     * the blow is then cancelled, and a heavy blow staggers the boss.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingIncomingDamageEvent event) {
        // Only server players count, so the cancel and the feedback happen on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getSource().getEntity() instanceof BlackBoneEntity boss)) return;
        if (!Counters.charm(player, LegendCharmItem.Kind.DREAD_SIGIL)) return;
        // Blows the boss deals through another entity, such as a projectile, have a different
        // direct entity and are never parried. Beyond 7 blocks the hit lands as usual.
        if (!freshParry(player) || event.getSource().getDirectEntity() != boss
                || boss.distanceTo(player) > 7.0F) return;
        // The hit is cancelled whether or not it is heavy enough to stagger. At HIGHEST priority
        // this runs before lower-priority listeners can change the amount.
        event.setCanceled(true);
        Counters.show(player, "dread_sigil", ChatFormatting.LIGHT_PURPLE);
        double attack = boss.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // On Hard the incoming amount is scaled back down before comparing with the attack value.
        double hit = player.level().getDifficulty() == Difficulty.HARD
                ? event.getAmount() / 1.5 : event.getAmount();
        // With attack 10 the threshold is 12.5. On Hard, an 18-point hit reads as 12 and does not
        // stagger. Without the attack > 0 guard, every parried hit would stagger a boss with no
        // attack damage.
        if (attack > 0 && hit >= attack * HEAVY) boss.parryStagger(player);
    }

    /**
     * A Dread Blade parry counts however long it has been held. A shield counts only from tick 0
     * to tick 15 of its use.
     */
    private static boolean freshParry(Player player) {
        if (DreadBladeItem.isParrying(player)) return true;
        ItemStack using = player.getUseItem();
        // Any item able to shield-block counts, not just the vanilla shield.
        return player.isUsingItem() && using.canPerformAction(ItemAbilities.SHIELD_BLOCK)
                && player.getTicksUsingItem() <= SHIELD_PARRY_TICKS;
    }

    /**
     * Left-click counters at the start of breaking: the Molten Heart lets a nearby Herobrine
     * shatter struck obsidian; the Herobrine Eye restores a block created by a present Notch.
     * Either cancels the interaction.
     */
    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Only the start of a break counts, so holding, aborting or finishing a break never
        // triggers a counter again.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        BlockPos pos = event.getPos();

        if (Counters.charm(player, LegendCharmItem.Kind.MOLTEN_HEART)
                && level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
            // The one-block box grows by 48 on every side, a cube 97 blocks wide centred on the
            // block.
            List<HerobrineEntity> near = level.getEntitiesOfClass(
                    HerobrineEntity.class, new AABB(pos).inflate(48.0));
            for (HerobrineEntity herobrine : near) {
                // The first Herobrine that reports a shatter ends the handler, so only one
                // shatters and the feedback plays once. If none does, the Eye check still runs.
                if (herobrine.shatterObsidian(level, pos)) {
                    Counters.show(player, "molten_heart", ChatFormatting.GOLD);
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // The owner must be a Notch loaded in this level. A block whose owner is gone, or is some
        // other entity, breaks normally.
        if (Counters.charm(player, LegendCharmItem.Kind.HEROBRINE_EYE)
                && CreationBlocks.owner(level, pos) instanceof UUID owner
                && level.getEntity(owner) instanceof NotchEntity) {
            // Only the clicked block is restored.
            CreationBlocks.restore(level, List.of(pos));
            Counters.show(player, "herobrine_eye", ChatFormatting.AQUA);
            event.setCanceled(true);
        }
    }

}
