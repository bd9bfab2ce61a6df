package com.jalberen.legendarybosses.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: Null fights a survival player from his spawn to his death. */
class NullFightTest {
    @Test
    void fightsToHisDeath(@TempDir Path dir) throws Exception {
        // AUTO mode picks VANILLA (no strong mod installed); Null's own multipliers stack on it.
        BossFight fight = new BossFight(dir, """
                [bosses.null]
                healthMultiplier = 0.5
                damageMultiplier = 1.5
                """);
        NullEntity first = fight.spawn(ModEntityTypes.NULL.get());
        fight.tick();
        assertEquals(LBConfig.VANILLA, LBConfig.activeProfile());
        assertTrue(first.fightPlayers().contains(fight.game.player), "the player is on the boss bar");
        fight.assertScaled(first, 3850, LBConfig.NULL);
        assertEquals(577.5, first.getMaxHealth(), 0.01);

        // He picks moves and lands them.
        fight.until("the player hurt by Null", 600, () -> fight.playerHurtBy.stream().anyMatch(s -> s.getEntity() == first));

        fight.strikeTo(first, 0.6f, 400);
        fight.until("VOID", 200, () -> first.getPhase() == NullEntity.Phase.VOID);
        assertTrue(fight.game.player.hasEffect(ModEffects.ERASED), "the fighters are erased for a moment");

        // The world is saved and loaded again mid-fight: the fight goes on with the loaded Null, in
        // his phase, with his scaled health, not scaled a second time.
        float health = first.getHealth();
        NullEntity boss = fight.reload(first);
        first.discard();
        fight.game.level.addFreshEntity(boss);
        fight.tick();
        assertEquals(NullEntity.Phase.VOID, boss.getPhase(), "phase after save and load");
        assertEquals(577.5, boss.getMaxHealth(), 0.01);
        assertEquals(health, boss.getHealth(), 0.01);

        fight.strikeTo(boss, 0.3f, 400);
        fight.until("ABSENT", 200, () -> boss.getPhase() == NullEntity.Phase.ABSENT);

        // The killing blow starts the death cinematic, which holds him at 1 HP until its end.
        fight.strikeTo(boss, 1 / boss.getMaxHealth(), 400);
        for (int i = 0; i < 20; i++) fight.tick();
        assertEquals(1, boss.getHealth());
        assertFalse(boss.isRemoved());
        fight.until("Null removed", 300, boss::isRemoved);
        assertTrue(fight.awarded("null_slayer"));
        assertTrue(fight.told("Null has been defeated!"));
    }
}
