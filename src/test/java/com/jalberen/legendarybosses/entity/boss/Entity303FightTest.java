package com.jalberen.legendarybosses.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.nio.file.Path;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: Entity 303 fights a survival player from his spawn to his death. */
class Entity303FightTest {
    @Test
    void fightsToHisDeath(@TempDir Path dir) throws Exception {
        // The default config: AUTO mode, with no strong mod installed, is the VANILLA profile.
        BossFight fight = new BossFight(dir, "");
        Entity303Entity boss = fight.spawn(ModEntityTypes.ENTITY_303.get());
        fight.tick();
        assertEquals(LBConfig.VANILLA, LBConfig.activeProfile());
        assertTrue(boss.fightPlayers().contains(fight.game.player), "the player is on the boss bar");
        // Out of tracking range the player leaves the bar; coming back, he joins it again.
        fight.game.player.moveTo(boss.getX() - 70, fight.game.player.getY(), fight.game.player.getZ());
        fight.tick();
        assertFalse(boss.fightPlayers().contains(fight.game.player), "out of range");
        fight.game.player.moveTo(boss.getX() - 6, fight.game.player.getY(), fight.game.player.getZ());
        fight.tick();
        assertTrue(boss.fightPlayers().contains(fight.game.player), "back in range");
        fight.assertScaled(boss, 2800, LBConfig.ENTITY_303);
        assertEquals(840, boss.getMaxHealth(), 0.01);

        // He picks moves and lands them.
        fight.until("the player hurt by Entity 303", 600, () -> fight.playerHurtBy.stream().anyMatch(s -> s.getEntity() == boss));

        fight.strikeTo(boss, 0.6f, 400);
        fight.until("VIRUS", 200, () -> boss.getPhase() == Entity303Entity.Phase.VIRUS);
        assertTrue(fight.told("Entity 303 spreads the virus."));
        assertEquals(Entity303Entity.Phase.VIRUS, fight.reload(boss).getPhase(), "phase after save and load");

        fight.strikeTo(boss, 0.3f, 400);
        fight.until("INFERNO", 200, () -> boss.getPhase() == Entity303Entity.Phase.INFERNO);
        assertTrue(boss.hasEffect(MobEffects.DAMAGE_RESISTANCE), "the inferno form's resistance");

        // The killing blow starts the death cinematic, which holds him at 1 HP until its end.
        fight.strikeTo(boss, 1 / boss.getMaxHealth(), 400);
        for (int i = 0; i < 20; i++) fight.tick();
        assertEquals(1, boss.getHealth());
        assertFalse(boss.isRemoved());
        fight.until("Entity 303 removed", 300, boss::isRemoved);
        assertTrue(fight.awarded("entity_303_slayer"));
        assertTrue(fight.told("Entity 303 has been defeated!"));
    }
}
