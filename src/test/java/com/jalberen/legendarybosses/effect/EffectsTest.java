package com.jalberen.legendarybosses.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.event.Scorch;
import com.jalberen.legendarybosses.event.SoulBurn;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import host.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J55: the six effects, applied as the mod applies them, do what their classes and readers say. */
class EffectsTest {
    @Test
    void eachEffectDoesItsPart(@TempDir Path dir) {
        Start game = Start.boot(dir, Dist.CLIENT);
        ServerPlayer player = game.player;

        // Grounded: a survival player who may fly loses flight on the next tick.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.addEffect(new MobEffectInstance(ModEffects.GROUNDED, 100, 0));
        game.tick(1);
        assertFalse(player.getAbilities().flying || player.getAbilities().mayfly);

        // Soul Burn: each application adds a level (up to III), each level cuts a quarter more of any healing.
        player.setHealth(10);
        SoulBurn.add(player);
        player.heal(4);
        assertEquals(13, player.getHealth(), 1e-4);
        for (int i = 0; i < 3; i++) SoulBurn.add(player);
        assertEquals(2, player.getEffect(ModEffects.SOUL_BURN).getAmplifier());
        player.heal(4);
        assertEquals(14, player.getHealth(), 1e-4);
        player.removeEffect(ModEffects.SOUL_BURN);

        // Scorch: a level-4 pulse shows Scorch IV and burns through fire resistance.
        player.setHealth(20);
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0));
        Scorch.blaze(player, 4, 40);
        assertEquals(16, player.getHealth(), 1e-4);
        assertEquals(3, player.getEffect(ModEffects.SCORCH).getAmplifier());

        // Deep Wound: a legend's hit stops all healing, and health cannot climb back, until it wears off (5 s).
        game.tick(20);
        HerobrineEntity boss = ModEntityTypes.HEROBRINE.get().create(game.level);
        boss.moveTo(3, Start.GROUND_TOP + 1, 0);
        assertTrue(player.hurt(player.damageSources().mobAttack(boss), 2));
        float wounded = player.getHealth();
        assertTrue(player.hasEffect(ModEffects.DEEP_WOUND));
        player.heal(5);
        player.setHealth(wounded + 5); // any other way up
        game.tick(1);
        assertEquals(wounded, player.getHealth(), 1e-4);
        game.tick(100);
        assertFalse(player.hasEffect(ModEffects.DEEP_WOUND));
        player.heal(1);
        assertEquals(wounded + 1, player.getHealth(), 1e-4);

        // Bound: no walking speed, no jump, sideways motion cleared every tick; all back when it ends.
        Skeleton mob = EntityType.SKELETON.create(game.level);
        mob.moveTo(6, Start.GROUND_TOP + 10, 6);
        game.level.addFreshEntity(mob);
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        mob.addEffect(new MobEffectInstance(ModEffects.BOUND, 10, 0));
        assertEquals(0, mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        assertEquals(0, mob.getAttributeValue(Attributes.JUMP_STRENGTH));
        mob.setDeltaMovement(0.5, 0, 0.5);
        game.tick(1);
        assertEquals(6, mob.getX(), 1e-9, "the push is cleared before it moves the mob");
        assertEquals(0, mob.getDeltaMovement().horizontalDistance(), 1e-9);
        game.tick(10);
        assertNull(mob.getEffect(ModEffects.BOUND));
        assertEquals(speed, mob.getAttributeValue(Attributes.MOVEMENT_SPEED));

        // Erased (the effect reaches the client's player): the HUD is gone while it lasts.
        List<ResourceLocation> drawn = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Post e) -> drawn.add(e.getName()));
        game.player.addEffect(new MobEffectInstance(ModEffects.ERASED, 60, 0, false, false, true));
        Minecraft.getInstance().renderFrame(0);
        assertEquals(List.of(VanillaGuiLayers.CAMERA_OVERLAYS), drawn);
        game.player.removeEffect(ModEffects.ERASED);
        drawn.clear();
        Minecraft.getInstance().renderFrame(0);
        assertTrue(drawn.contains(VanillaGuiLayers.HOTBAR));
        game.stop();
    }
}
