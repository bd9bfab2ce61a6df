package com.jalberen.legendarybosses.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.config.LegendTier;
import host.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** A boss fight on the stand-in, for the fight tests: one booted game, one survival player, one boss. */
public final class BossFight {
    public final Start game;
    /** Damage sources that hurt the player, in order. */
    public final List<DamageSource> playerHurtBy = new ArrayList<>();

    /** Boots with the given lines as the mod's common config file (the rest keeps its defaults). */
    public BossFight(Path dir, String config) throws java.io.IOException {
        Path file = dir.resolve("config/Legendary Bosses/legendarybosses.toml");
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.writeString(file, config);
        game = Start.boot(dir, Dist.DEDICATED_SERVER);
        // A sturdier fighter (healed every tick), so the fight outlasts the boss's blows.
        game.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        game.player.setHealth(1000);
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> {
            if (e.getEntity() == game.player) playerHurtBy.add(e.getSource());
        });
    }

    /** Spawns the boss 6 blocks east of the player. */
    public <T extends AbstractLegendBoss> T spawn(EntityType<T> type) {
        T boss = type.create(game.level);
        // Seeded, so each run fights the same fight.
        boss.getRandom().setSeed(303);
        game.level.random.setSeed(303);
        boss.moveTo(game.player.getX() + 6, game.player.getY(), game.player.getZ());
        assertTrue(game.level.addFreshEntity(boss));
        return boss;
    }

    /** One tick; the fighter is healed and kept alive. */
    public void tick() {
        game.tick(1);
        if (game.player.isAlive()) game.player.setHealth(game.player.getMaxHealth());
    }

    /** Ticks until the condition holds; fails after max ticks. Returns the ticks it took. */
    public int until(String what, int max, BooleanSupplier condition) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) return i;
            tick();
        }
        if (condition.getAsBoolean()) return max;
        return fail(what + " not within " + max + " ticks");
    }

    /** The player, next to the boss, strikes it every tick (made-up damage; the mod caps each hit) until its health is at most the given fraction. */
    public void strikeTo(AbstractLegendBoss boss, float fraction, int maxTicks) {
        float target = boss.getMaxHealth() * fraction;
        until("boss health at " + fraction, maxTicks, () -> {
            if (boss.getHealth() <= target || boss.isRemoved()) return true;
            game.player.moveTo(boss.getX() - 1.5, Start.GROUND_TOP + 1, boss.getZ());
            DamageSource hit = game.level.damageSources().playerAttack(game.player);
            boss.hurt(hit, boss.getMaxHealth());
            return false;
        });
    }

    /** The config scaling: max health and the damage scale follow the active profile and the boss's multipliers. */
    public void assertScaled(AbstractLegendBoss boss, double baseHealth, LBConfig.Boss settings) {
        LBConfig.Profile profile = LBConfig.activeProfile();
        double health = baseHealth * profile.healthMultiplier.get() * settings.healthMultiplier.get();
        assertEquals(Math.min(1024, health), boss.getMaxHealth(), 0.01);
        assertEquals(boss.getMaxHealth(), boss.getHealth(), 0.01);
        assertEquals(profile.damageMultiplier.get() * settings.damageMultiplier.get() * LegendTier.damageFactor(boss),
                boss.getDamageScale(), 1e-4);
    }

    /** Saves the boss as the world does and loads it back as a fresh entity. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> T reload(T boss) {
        CompoundTag tag = new CompoundTag();
        assertTrue(boss.save(tag));
        T copy = (T) boss.getType().create(game.level);
        copy.load(tag);
        return copy;
    }

    public boolean awarded(String advancement) {
        var holder = game.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("legendarybosses", advancement));
        assertNotNull(holder, advancement);
        return game.player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    public boolean told(String text) {
        return game.player.getChatMessages().stream().anyMatch(m -> m.getString().contains(text));
    }
}
