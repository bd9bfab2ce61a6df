/*
 * Handles a player using an item on a monument statue, checking gates in a fixed order: a trial
 * already running there, a disabled legend, or (for Notch) any guardian this player has not
 * restored each stops the offer with a message. Otherwise the first matching offering that is
 * still short takes one unit, or as many as it still needs while sneaking, and the statue records
 * it. Once every offering is met and no living boss is nearby, the statue's tally is cleared and
 * MonumentTrials starts the trial for this player.
 */
package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** What happens when a player uses an item on a monument statue. */
public final class MonumentOfferings {

    private MonumentOfferings() {}

    /** Try to offer {@code stack} (one unit, or as many as still needed while sneaking) to the statue. */
    public static void offer(MonumentStatueEntity statue, ServerPlayer player, ItemStack stack) {
        Legend legend = statue.legend();
        ServerLevel level = player.serverLevel();
        if (legend == null) return;
        // A trial already registered at this statue's centre takes precedence, and the offer is
        // refused before anything is consumed.
        if (MonumentTrials.at(level, statue.center()) != null) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.monument.busy")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A disabled legend takes no offerings.
        if (!legend.enabled()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.boss_disabled")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Notch stays sealed until the player has restored every guardian.
        if (legend == Legend.NOTCH) {
            // Builds a comma-separated list of the guardians this player has not yet restored; it
            // stays null when none are missing, and that is what lets the seal pass.
            MutableComponent missing = null;
            for (Legend guardian : MonumentTrial.guardians()) {
                if (MonumentProgress.hasRestored(player, guardian)) continue;
                Component name = guardian.displayName().withStyle(guardian.color());
                missing = missing == null
                        ? Component.empty().append(name)
                        : missing.append(Component.literal(", ").withStyle(ChatFormatting.GRAY)).append(name);
            }
            if (missing != null) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.monument.sealed",
                        legend.displayName().withStyle(legend.color()), missing).withStyle(ChatFormatting.GRAY));
                level.playSound(null, statue.blockPosition(), SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1f, 0.5f);
                return;
            }
        }

        Legend.Offering wanted = null;
        // Picks the first offering whose item matches the stack and whose tally is still below its
        // count; an item the statue has already received in full counts as unwanted.
        for (Legend.Offering offering : legend.offerings()) {
            if (stack.is(offering.item())
                    && statue.offered(offering.item()) < offering.count()) {
                wanted = offering;
                break;
            }
        }
        // Nothing matched, so nothing is consumed and the player is shown the full list of wants
        // instead.
        if (wanted == null) {
            tellWants(statue, legend, player);
            return;
        }
        int have = statue.offered(wanted.item());
        // Sneaking offers as many as still fit: with 10 in hand, 5 needed and 2 already given,
        // min(10, 5 - 2) gives 3, bringing the tally to exactly 5.
        int give = player.isShiftKeyDown()
                ? Math.min(stack.getCount(), wanted.count() - have) : 1;
        // In creative (instabuild) the stack is left untouched, but the tally still rises.
        if (!player.getAbilities().instabuild) stack.shrink(give);
        statue.setOffered(wanted.item(), have + give);
        level.sendParticles(ParticleTypes.ENCHANT, statue.getX(), statue.getY() + 1.5, statue.getZ(),
                30, 0.5, 0.8, 0.5, 0.6);
        level.playSound(null, statue.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 1.5f, 0.6f);

        // offeringComplete looks at the statue's whole tally, not just this offering, so the trial
        // starts only when the last missing unit arrives.
        if (!statue.offeringComplete()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.monument.offered",
                    wanted.item().getDescription(), have + give, wanted.count())
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        // Complete — begin the trial.
        BlockPos center = statue.center();
        // A one-block box at the centre, grown by 28 horizontally and 16 vertically, giving 57 by
        // 33 by 57 blocks to search for living legend bosses.
        AABB arena = new AABB(center).inflate(28, 16, 28);
        // When a boss is already alive here, the offerings stay recorded on the statue and no
        // trial starts.
        if (!level.getEntitiesOfClass(AbstractLegendBoss.class, arena, LivingEntity::isAlive).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.monument.occupied")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The tally is reset before the trial begins, so the next attempt needs a fresh set of
        // offerings.
        statue.clearOffered();
        level.playSound(null, statue.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1f, 0.6f);
        MonumentTrials.begin(level, statue, player);
    }

    /** Tell the player what the statue wants and how close they are. */
    private static void tellWants(MonumentStatueEntity statue, Legend legend, ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("message.legendarybosses.monument.wants",
                legend.displayName().withStyle(legend.color())).withStyle(ChatFormatting.GRAY));
        // Lists every offering with its current tally, ticked and shown in green once its count is
        // reached.
        for (Legend.Offering offering : legend.offerings()) {
            int have = statue.offered(offering.item());
            boolean done = have >= offering.count();
            player.sendSystemMessage(Component.literal(done ? " ✔ " : " • ")
                    .append(Component.translatable("message.legendarybosses.monument.want_line",
                            offering.item().getDescription(), have, offering.count()))
                    .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        }
        // This only adds a note; offering to a legend the player has already restored is not
        // blocked.
        if (MonumentProgress.hasRestored(player, legend)) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.monument.already_restored")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
    }
}
