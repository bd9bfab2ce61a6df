package com.jalberen.legendarybosses.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.config.LegendTier;
import com.jalberen.legendarybosses.entity.BlackboneGuardEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.lang.reflect.Field;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: BlackBone fights a survival player from his intro to his death. */
class BlackBoneFightTest {
    @Test
    void fightsFromTheIntroToHisDeath(@TempDir Path dir) throws ReflectiveOperationException {
        LegendFight fight = new LegendFight(dir).sturdyPlayer();
        BlackBoneEntity boss = fight.spawn(ModEntityTypes.BLACKBONE.get(), 6);
        double baseHealth = boss.getAttribute(Attributes.MAX_HEALTH).getBaseValue();

        // First tick: the player in range is on his bar, and the config scaling is applied.
        fight.game.tick(1);
        assertTrue(boss.fightPlayers().contains(fight.player));
        LBConfig.Profile profile = LBConfig.activeProfile();
        assertEquals(Attributes.MAX_HEALTH.value().sanitizeValue(
                baseHealth * profile.healthMultiplier.get() * LBConfig.BLACKBONE.healthMultiplier.get()), boss.getMaxHealth(), 0.01);
        assertEquals(boss.getMaxHealth(), boss.getHealth(), 0.01);
        assertEquals(profile.damageMultiplier.get() * LBConfig.BLACKBONE.damageMultiplier.get() * LegendTier.damageFactor(boss),
                boss.getDamageScale(), 0.001);
        assertTrue(boss.getAttribute(Attributes.ATTACK_DAMAGE).getModifiers().stream().anyMatch(m ->
                m.id().getPath().equals("config_damage") && Math.abs(m.amount() - (boss.getDamageScale() - 1)) < 1e-4));

        // The intro raises his guards; then he picks his moves and they land on the player.
        assertTrue(fight.tickUntil(() -> !fight.playerHurtBy.isEmpty() && fight.playerHurtBy.stream().anyMatch(s -> s.getEntity() == boss), 400));
        assertFalse(fight.level.getEntitiesOfClass(BlackboneGuardEntity.class, boss.getBoundingBox().inflate(16)).isEmpty());
        assertTrue(fight.player.getChatMessages().stream().anyMatch(m -> m.getString().equals("Blackbone: Who dares wake me?")));

        // A parry in one of his moves knocks the sword out of his hand.
        assertTrue(fight.tickUntil(() -> {
            boss.parryStagger(fight.player);
            return !boss.isArmed();
        }, 600));
        Field spot = BlackBoneEntity.class.getDeclaredField("swordSpot");
        spot.setAccessible(true);
        Vec3 sword = (Vec3) spot.get(boss);
        fight.game.tick(3);
        // The player's swing in the opening executes him; he stands by his sword, so the fetch after it is short.
        assertTrue(boss.hurt(fight.level.damageSources().playerAttack(fight.player), 4));
        boss.moveTo(sword.x + 1, sword.y, sword.z);
        assertTrue(fight.tickUntil(boss::isArmed, 300));

        // Made-up blows bring each phase at its threshold.
        DamageSource blow = fight.level.damageSources().generic();
        assertTrue(fight.hurtTo(boss, blow, 0.6f, 600));
        assertTrue(fight.tickUntil(() -> boss.getPhase() == BlackBoneEntity.Phase.SILENT, 100));

        // Saved mid-fight and loaded again, he keeps his phase.
        BlackBoneEntity loaded = fight.reload(boss);
        assertEquals(BlackBoneEntity.Phase.SILENT, loaded.getPhase());
        fight.game.tick(1);
        assertEquals(BlackBoneEntity.Phase.SILENT, loaded.getPhase());

        assertTrue(fight.hurtTo(loaded, blow, 0.3f, 600));
        assertTrue(fight.tickUntil(() -> loaded.getPhase() == BlackBoneEntity.Phase.LAST_STAND, 100));

        // At zero health the death cinematic plays; at its climax the fighters get the slayer advancement and he is gone.
        assertTrue(fight.hurtTo(loaded, blow, 0f, 800));
        assertTrue(loaded.inDeathCinematic());
        assertTrue(fight.tickUntil(loaded::isRemoved, 200));
        var slayer = fight.game.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("legendarybosses", "blackbone_slayer"));
        assertTrue(fight.player.getAdvancements().getOrStartProgress(slayer).isDone());
        fight.game.stop();
    }
}
