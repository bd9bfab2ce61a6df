/*
 * Gives players who carry the showcase amulet and pass the permission check a protected state on
 * the server: incoming damage is zeroed, deaths are cancelled with health refilled, and food is
 * topped up every 20 ticks. Damage tagged as bypassing invulnerability still goes through in both
 * the damage and death handlers. applyWandAction checks a wand request in order (feature flag,
 * wand in either hand, permission, then a living boss within range) before passing it to the
 * boss's showcase methods.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.network.ShowcaseActionPacket;
import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.util.CreatorKit;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Showcase Mode runtime glue: permission, the amulet's invulnerability and
 * food freeze, and the wand's phase controls. The amulet and wand checks go
 * through {@link CreatorKit#ENABLED}, so they are inert in normal play.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class ShowcaseKit {

    /** Maximum distance between the wand holder and the boss. */
    public static final double WAND_RANGE = 64.0;

    // ── Permission ────────────────────────────────────────────────────────

    /** Cheats (level 2) or the singleplayer host. */
    public static boolean canUse(Player player) {
        // Permission level 2 passes straight away; otherwise only the singleplayer server owner
        // qualifies.
        if (player.hasPermissions(2)) return true;
        MinecraftServer server = player.getServer();
        // A null server fails this branch, so without level 2 the result is false.
        return server != null && server.isSingleplayerOwner(player.getGameProfile());
    }

    public static boolean hasAmulet(Player player) {
        // The flag is checked first, so the inventory scan is skipped when showcase mode is off.
        return CreatorKit.ENABLED
                && player.getInventory().hasAnyMatching(stack -> stack.is(ModItems.SHOWCASE_AMULET.get()));
    }

    /** Invulnerable + food-frozen: the showcase player's carrier state. */
    public static boolean isProtected(Player player) {
        // Requiring the server side keeps the damage, death and food handlers from acting on
        // client copies of the player.
        return !player.level().isClientSide && hasAmulet(player) && canUse(player);
    }

    // ── Protection ────────────────────────────────────────────────────────

    /** Damage that ignores invulnerability (void, /kill) still goes through. */
    private static boolean bypasses(DamageSource source) {
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * LOWEST priority runs this after other listeners, so any amount they set is replaced with
     * zero.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (bypasses(event.getSource())) return;
        if (isProtected(player)) event.setAmount(0.0F);
    }

    /**
     * HIGHEST priority cancels the death before lower-priority death listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (bypasses(event.getSource())) return;
        if (isProtected(player)) {
            event.setCanceled(true);
            // Refilling to max health means the cancelled death leaves the player at full health
            // instead of the health that triggered the death.
            player.setHealth(player.getMaxHealth());
        }
    }

    /** The food level is kept full so hunger doesn't interrupt a take. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // The cheap modulo runs before isProtected's inventory scan; tickCount 40 proceeds, 41
        // returns.
        if (player.tickCount % 20 != 0 || !isProtected(player)) return;
        player.getFoodData().setFoodLevel(20);
    }

    // ── Wand ────────────────────────────────────────────────────────────

    /** Applies a wand click. */
    public static void applyWandAction(ServerPlayer player, int entityId, ShowcaseActionPacket.Action action,
            String move) {
        // With the flag off, wand packets are ignored with no message.
        if (!CreatorKit.ENABLED) return;
        // The wand must be in hand; the client can send whatever it likes.
        if (!player.getMainHandItem().is(ModItems.SHOWCASE_WAND.get())
                && !player.getOffhandItem().is(ModItems.SHOWCASE_WAND.get())) return;
        if (!canUse(player)) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.showcase.no_permission")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Squared distances are compared: 64 × 64 = 4096, so a boss 70 blocks away (4900) is
        // ignored without any message.
        if (!(player.level().getEntity(entityId) instanceof AbstractLegendBoss boss)
                || !boss.isAlive() || boss.distanceToSqr(player) > WAND_RANGE * WAND_RANGE) {
            return;
        }
        // Each case yields whether the boss accepted the action; TOGGLE_HOLD always yields true.
        boolean done = switch (action) {
            case CAST -> boss.showcaseCast(move, player);
            case NEXT_PHASE -> boss.showcaseNextPhase(player);
            case DEFEAT -> boss.showcaseDefeat(player);
            case TOGGLE_HOLD -> {
                boss.setShowcaseHeld(!boss.isShowcaseHeld());
                // The message reads the state after the flip, so it reports the new held or
                // resumed state.
                player.displayClientMessage(
                        Component.translatable(boss.isShowcaseHeld()
                                ? "message.legendarybosses.showcase.held"
                                : "message.legendarybosses.showcase.resumed")
                                .withStyle(ChatFormatting.GRAY), true);
                yield true;
            }
        };
        // A false result from cast, next phase or defeat is shown to the player as a gray busy
        // notice in the action bar.
        if (!done) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.showcase.busy")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    private ShowcaseKit() {
    }
}
