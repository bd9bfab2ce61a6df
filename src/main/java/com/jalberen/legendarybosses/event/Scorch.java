package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Scorch: a burn dealt in pulses, as by the Black Bone crater's ridge guard. Each pulse hurts at
 * once and renews the Scorch effect, whose glow ScorchClient draws while it lasts.
 */
public final class Scorch {

    /**
     * One burn: {@code level} points of damage now, and Scorch at that level for {@code ticks}.
     * A pulse that comes before the last one's effect ends keeps the glow up without a gap.
     */
    public static void blaze(ServerPlayer player, int level, int ticks) {
        // Levels count from I and amplifiers from 0, so level 4 shows as Scorch IV. Arguments are:
        // not ambient, no particles, icon shown.
        player.addEffect(new MobEffectInstance(ModEffects.SCORCH, ticks, Math.max(0, level - 1),
                false, false, true));
        // Generic damage, so fire resistance does not shield from the burn. Level 4 costs two
        // hearts a pulse.
        player.hurt(player.damageSources().generic(), level);
    }

    private Scorch() {
    }
}
