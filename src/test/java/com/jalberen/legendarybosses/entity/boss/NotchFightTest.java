package com.jalberen.legendarybosses.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.config.LegendTier;
import com.jalberen.legendarybosses.event.CreationBlocks;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16: Notch fights a survival player from his entrance to his death. */
class NotchFightTest {
    @Test
    void fightsFromTheIntroToHisDeath(@TempDir Path dir) {
        LegendFight fight = new LegendFight(dir).sturdyPlayer();
        NotchEntity boss = fight.spawn(ModEntityTypes.NOTCH.get(), 6);
        double baseHealth = boss.getAttribute(Attributes.MAX_HEALTH).getBaseValue();

        // First tick: the player in range is on his bar, and the config scaling is applied.
        fight.game.tick(1);
        assertTrue(boss.fightPlayers().contains(fight.player));
        LBConfig.Profile profile = LBConfig.activeProfile();
        assertEquals(Attributes.MAX_HEALTH.value().sanitizeValue(
                baseHealth * profile.healthMultiplier.get() * LBConfig.NOTCH.healthMultiplier.get()), boss.getMaxHealth(), 0.01);
        assertEquals(boss.getMaxHealth(), boss.getHealth(), 0.01);
        assertEquals(profile.damageMultiplier.get() * LBConfig.NOTCH.damageMultiplier.get() * LegendTier.damageFactor(boss),
                boss.getDamageScale(), 0.001);
        assertTrue(boss.getAttribute(Attributes.ATTACK_DAMAGE).getModifiers().stream().anyMatch(m ->
                m.id().getPath().equals("config_damage") && Math.abs(m.amount() - (boss.getDamageScale() - 1)) < 1e-4));

        // After his entrance he picks his moves, and they land on the player.
        assertTrue(fight.tickUntil(() -> !fight.playerHurtBy.isEmpty() && fight.playerHurtBy.stream().anyMatch(s -> s.getEntity() == boss), 400));

        // His moves build: blocks of his creation stand in the world for a while.
        assertTrue(fight.tickUntil(() -> {
            ListTag entries = CreationBlocks.get(fight.level).save(new CompoundTag(), fight.level.registryAccess()).getList("Entries", Tag.TAG_COMPOUND);
            return entries.stream().map(CompoundTag.class::cast).anyMatch(e -> e.getUUID("Owner").equals(boss.getUUID())
                    && fight.level.getBlockState(NbtUtils.readBlockPos(e, "Pos").orElseThrow())
                            == NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), e.getCompound("Placed")));
        }, 600));

        // Made-up blows bring each phase at its threshold.
        DamageSource blow = fight.level.damageSources().generic();
        assertTrue(fight.hurtTo(boss, blow, 0.66f, 600));
        assertTrue(fight.tickUntil(() -> boss.getPhase() == NotchEntity.Phase.ARCHITECT, 100));

        // Saved mid-fight and loaded again, he keeps his phase.
        NotchEntity loaded = fight.reload(boss);
        assertEquals(NotchEntity.Phase.ARCHITECT, loaded.getPhase());
        fight.game.tick(1);
        assertEquals(NotchEntity.Phase.ARCHITECT, loaded.getPhase());

        assertTrue(fight.hurtTo(loaded, blow, 0.33f, 600));
        assertTrue(fight.tickUntil(() -> loaded.getPhase() == NotchEntity.Phase.CREATIVE, 100));

        // In creative mode he is shielded for a minute: blows are refused while the shield holds.
        float shielded = loaded.getHealth();
        loaded.invulnerableTime = 0;
        assertFalse(loaded.hurt(blow, 100f));
        assertEquals(shielded, loaded.getHealth());

        // At zero health the death cinematic plays; at its climax the fighters get the slayer advancement and he is gone.
        assertTrue(fight.hurtTo(loaded, blow, 0f, 2000));
        assertTrue(loaded.inDeathCinematic());
        assertTrue(fight.tickUntil(loaded::isRemoved, 200));
        var slayer = fight.game.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("legendarybosses", "notch_slayer"));
        assertTrue(fight.player.getAdvancements().getOrStartProgress(slayer).isDone());
        fight.game.stop();
    }
}
