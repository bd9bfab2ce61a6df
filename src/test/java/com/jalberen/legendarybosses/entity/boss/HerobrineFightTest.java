/*
 * Drives one Herobrine fight under a custom difficulty config, from his spawn to his removal. It
 * checks that the player is on his bar, that his health is scaled, that he changes phase at set
 * health fractions and keeps his phase over a save and load, that a storm comes with phase two,
 * and that his death brings the award, the message and a clear sky. Each wait asks the shared
 * BossFight harness to tick until a condition holds, with a label and a tick budget.
 */
package com.jalberen.legendarybosses.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: Herobrine fights a survival player from his spawn to his death. */
class HerobrineFightTest {
    @Test
    void fightsToHisDeath(@TempDir Path dir) throws Exception {
        // CUSTOM mode halves every boss's health, and Herobrine's own section stacks a tenth of
        // his health and double damage on top of that.
        BossFight fight = new BossFight(dir, """
                [difficulty]
                mode = "CUSTOM"
                [difficulty.custom]
                healthMultiplier = 0.5
                [bosses.herobrine]
                healthMultiplier = 0.1
                damageMultiplier = 2.0
                """);
        HerobrineEntity boss = fight.spawn(ModEntityTypes.HEROBRINE.get());
        fight.tick();
        assertEquals(LBConfig.Mode.CUSTOM, LBConfig.MODE.get());
        assertTrue(boss.fightPlayers().contains(fight.game.player), "the player is on the boss bar");
        // The two health multipliers multiply onto the 8100 base: 8100 × 0.5 × 0.1 = 405, which
        // the next line checks.
        fight.assertScaled(boss, 8100, LBConfig.HEROBRINE);
        assertEquals(405, boss.getMaxHealth(), 0.01);

        // He picks moves and lands them.
        fight.until("the player hurt by Herobrine", 600, () -> fight.playerHurtBy.stream().anyMatch(s -> s.getEntity() == boss));

        // Above two thirds of his health he stays in his first phase.
        fight.strikeTo(boss, 0.75f, 400);
        // Twenty idle ticks give a phase change time to show, so BASE still holding at 75% health
        // proves that no change is pending.
        for (int i = 0; i < 20; i++) fight.tick();
        assertEquals(HerobrineEntity.Phase.BASE, boss.getPhase());
        fight.strikeTo(boss, 0.6f, 400);
        fight.until("phase 1", 200, () -> boss.getPhase() == HerobrineEntity.Phase.PHASE_1);
        // Only the reloaded copy's phase is checked here; the fight below goes on with the
        // original boss reference.
        assertEquals(HerobrineEntity.Phase.PHASE_1, fight.reload(boss).getPhase(), "phase after save and load");

        fight.strikeTo(boss, 0.3f, 400);
        fight.until("phase 2", 200, () -> boss.getPhase() == HerobrineEntity.Phase.PHASE_2);
        // The thunder is awaited only once PHASE_2 has been reached, and it must come within 150
        // ticks.
        fight.until("the blood moon's storm", 150, fight.game.level::isThundering);

        // The killing blow starts the death cinematic, which holds him at 1 HP until its end.
        fight.strikeTo(boss, 1 / boss.getMaxHealth(), 400);
        for (int i = 0; i < 20; i++) fight.tick();
        // One HP after twenty ticks, with the entity still present, shows that the cinematic is
        // holding him up.
        assertEquals(1, boss.getHealth());
        assertFalse(boss.isRemoved());
        fight.until("Herobrine removed", 300, boss::isRemoved);
        assertTrue(fight.awarded("herobrine_slayer"));
        assertTrue(fight.told("Herobrine has been defeated!"));
        // After his removal the rain must stop within 100 ticks.
        fight.until("the sky clears", 100, () -> !fight.game.level.isRaining());
    }
}
