package com.jalberen.legendarybosses.entity.boss;

import host.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** For the boss fight tests: a booted game, its survival player, and a legend spawned beside it. */
public final class LegendFight {
    public final Start game;
    public final ServerLevel level;
    public final ServerPlayer player;
    /** Every blow the player took, as the game dealt it. */
    public final List<DamageSource> playerHurtBy = new ArrayList<>();
    /** When true the player is healed after each tick, so a fight can run its length. */
    public boolean keepPlayerUp = true;

    public LegendFight(Path dir) {
        this(dir, Dist.DEDICATED_SERVER);
    }

    public LegendFight(Path dir, Dist dist) {
        game = Start.boot(dir, dist);
        level = game.level;
        player = game.player;
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> {
            if (e.getEntity() == player) playerHurtBy.add(e.getSource());
        });
    }

    /** The player can take a legend's blows for the length of a fight. */
    public LegendFight sturdyPlayer() {
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024);
        player.setHealth(1024);
        return this;
    }

    /** Spawns the legend {@code dx} blocks east of the player, as a spawn egg or ritual does. */
    public <T extends AbstractLegendBoss> T spawn(EntityType<T> type, double dx) {
        T boss = type.create(level);
        boss.moveTo(player.getX() + dx, player.getY(), player.getZ(), 90, 0);
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(boss.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        level.addFreshEntity(boss);
        return boss;
    }

    /** Ticks the game until {@code done} holds; false when it did not within {@code max} ticks. */
    public boolean tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) return true;
            game.tick(1);
            if (keepPlayerUp && player.isAlive()) player.setHealth(player.getMaxHealth());
        }
        return done.getAsBoolean();
    }

    /** Deals made-up blows to the boss (one a tick, as its invulnerability allows) until its health is at most {@code fraction}. */
    public boolean hurtTo(AbstractLegendBoss boss, DamageSource source, float fraction, int max) {
        return tickUntil(() -> {
            if (boss.getHealth() / boss.getMaxHealth() <= fraction) return true;
            boss.invulnerableTime = 0;
            boss.hurt(source, boss.getMaxHealth() * 0.05f);
            return boss.getHealth() / boss.getMaxHealth() <= fraction;
        }, max);
    }

    /** Saves the boss, unloads it as a chunk would, and loads the saved entity back into the level. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> T reload(T boss) {
        CompoundTag tag = new CompoundTag();
        boss.save(tag);
        boss.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game.tick(1);
        T loaded = (T) boss.getType().create(level);
        loaded.load(tag);
        level.addFreshEntity(loaded);
        return loaded;
    }
}
