package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side showcase wand glue: targets the boss under the crosshair and opens the wand GUI.
 * Sends nothing to the server on its own; the GUI's actions go through
 * {@link com.jalberen.legendarybosses.network.ShowcaseActionPacket}.
 */
public final class ShowcaseClient {

    /**
     * Opens the wand GUI for the boss in the crosshair, or the nearest boss if none is precisely
     * targeted.
     */
    public static void openWand() {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing happens when no player exists.
        if (minecraft.player == null) return;

        AbstractLegendBoss boss = findBoss(minecraft.player);
        if (boss == null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("message.legendarybosses.showcase.no_boss").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        minecraft.setScreen(new ShowcaseWandScreen(boss));
    }

    /** Opens the showcase guide screen. */
    public static void openGuide() {
        Minecraft.getInstance().setScreen(new ShowcaseGuideScreen());
    }

    @Nullable
    private static AbstractLegendBoss findBoss(Player player) {
        // The same 64-block range bounds both the ray and the fallback search.
        double range = 64.0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f).scale(range);
        // Box swept along the look vector with a 1-block margin so entities next to the ray are
        // tested.
        AABB search = player.getBoundingBox().expandTowards(look).inflate(1.0);

        // The last argument is a squared distance, matching range * range.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player, eye, eye.add(look), search,
                entity -> entity instanceof AbstractLegendBoss && entity.isAlive(),
                range * range);
        if (hit != null && hit.getEntity() instanceof AbstractLegendBoss boss) {
            return boss;
        }
        // Fallback: the nearest living boss within a 64-block box around the player, or null when
        // there is none.
        return player.level().getEntitiesOfClass(AbstractLegendBoss.class,
                        player.getBoundingBox().inflate(range), Entity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private ShowcaseClient() {
    }
}
