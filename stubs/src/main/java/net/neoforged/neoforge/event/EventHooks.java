// Stand-in for NeoForge's event hooks the mod calls directly: explosion start and mob griefing.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts ExplosionEvent.Start; true means it was cancelled and the explosion must not happen. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
    }

    /** Whether an entity may change blocks: the mobGriefing game rule. */
    public static boolean canEntityGrief(Level level, Entity entity) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }
}
