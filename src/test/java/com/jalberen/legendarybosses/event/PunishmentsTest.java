/*
 * Exercises four punishments on one booted game: Null's stash, which takes equipment and gives it
 * back when due, on death or on leaving and login; Naeus's disarm, which flings a weapon and
 * returns it to its slot; the flight lock near a legend on server and client; and Herobrine's
 * equality, which prices his hits as if the target wore the netherite kit. Extra players are
 * joined at separate spots along x = −20.5 so they stay apart, and each test removes the players
 * it added. The shared player is used only by the flight test, which leaves flight off again.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.authlib.GameProfile;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J34 NullStash, J35 DreadDisarm, J36 the flight lock, J37 Herobrine's equality. */
class PunishmentsTest {
    @TempDir
    static Path dir;
    /**
     * Booted once before all tests and stopped after them.
     */
    static Start game;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        // The client distribution gives the game a local client player, which the flight test
        // checks.
        game = Start.boot(dir, Dist.CLIENT);
        player = game.player;
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Joins a new player at x −20.5 and the given z, standing on the ground.
     */
    static ServerPlayer join(String name, double z) {
        ServerPlayer p = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), name));
        p.moveTo(-20.5, Start.GROUND_TOP + 1, z);
        game.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    @Test
    void nullsDeletionStashesAnItemUntilItIsDueOrTheWearerDiesOrLeaves() {
        ServerPlayer victim = join("Stashed", 10.5);
        victim.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        victim.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        // The sword is due back after 40 ticks; the helmet after 10,000, which no test waits for.
        assertTrue(NullStash.delete(victim, EquipmentSlot.MAINHAND, 40));
        assertTrue(NullStash.delete(victim, EquipmentSlot.HEAD, 10_000));
        assertTrue(victim.getMainHandItem().isEmpty() && victim.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        // The main hand is already empty, so there is nothing to take and delete returns false.
        assertFalse(NullStash.delete(victim, EquipmentSlot.MAINHAND, 40), "nothing left to take");
        game.tick(38);
        assertTrue(victim.getMainHandItem().isEmpty(), "not due yet");
        // 38 + 4 = 42 ticks passes the 40-tick due time.
        game.tick(4);
        assertTrue(victim.getMainHandItem().is(Items.IRON_SWORD), "given back when due");
        assertTrue(victim.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "the helmet is still away");
        // A death gives back all the rest at once, so it drops with the rest of the inventory.
        victim.hurt(victim.damageSources().genericKill(), 1000);
        // The stash record is gone from the player's persistent data once all is given back.
        assertFalse(victim.getPersistentData().contains("legendarybosses:null_stash"));
        // Exactly one helmet lies within two blocks: it was dropped once, not also kept in the
        // stash.
        assertEquals(1, game.level.getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(2),
                e -> e.getItem().is(Items.NETHERITE_HELMET)).size());

        ServerPlayer leaver = join("Leaver", 20.5);
        leaver.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        assertTrue(NullStash.delete(leaver, EquipmentSlot.CHEST, 10_000));
        // Saved while the chestplate was away (as by a crash), the player comes back with it at the next login.
        CompoundTag saved = leaver.saveWithoutId(new CompoundTag());
        game.server.getPlayerList().remove(leaver);
        // Removal from the player list gives the chestplate back to the leaving player.
        assertTrue(leaver.getItemBySlot(EquipmentSlot.CHEST).is(Items.NETHERITE_CHESTPLATE), "logging out gives it back");
        ServerPlayer back = new ServerPlayer(game.server, game.level, leaver.getGameProfile());
        // Loading the saved tag restores the empty slot along with the stash.
        back.load(saved);
        assertTrue(back.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        // Joining the server gives back what the loaded stash still holds.
        game.server.getPlayerList().placeNewPlayer(back);
        assertTrue(back.getItemBySlot(EquipmentSlot.CHEST).is(Items.NETHERITE_CHESTPLATE), "logging in gives it back");
        game.server.getPlayerList().remove(back);
        game.server.getPlayerList().remove(victim);

        ServerPlayer creative = join("Creative", 30.5);
        creative.setGameMode(GameType.CREATIVE);
        creative.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // delete returns false for a creative player and the sword stays in hand.
        assertFalse(NullStash.delete(creative, EquipmentSlot.MAINHAND, 40), "creative players keep their items");
        game.server.getPlayerList().remove(creative);
    }

    @Test
    void naeusDisarmFlingsTheWeaponAndGivesItBack() {
        ServerPlayer victim = join("Disarmed", -10.5);
        NaeusEntity naeus = ModEntityTypes.NAEUS.get().create(game.level);
        // Naeus is four blocks west of the victim and is never added to the level.
        naeus.moveTo(-24.5, Start.GROUND_TOP + 1, -10.5);
        // The sword is put in hotbar slot 3, the selected one, so the disarm takes it from there.
        victim.getInventory().selected = 3;
        victim.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        assertTrue(DreadDisarm.disarm(victim, naeus));
        assertTrue(victim.getMainHandItem().isEmpty());
        // Searching within four blocks finds the flung sword.
        List<ItemEntity> flung = game.level.getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(4),
                e -> e.getItem().is(Items.IRON_SWORD));
        assertEquals(1, flung.size());
        ItemEntity sword = flung.get(0);
        // Naeus stands at a lower x, so away from him means positive x.
        assertTrue(sword.getDeltaMovement().x > 0, "thrown away from Naeus");
        // The item's target is the victim, so only the victim may pick it up.
        assertEquals(victim.getUUID(), sword.getTarget());
        // Selection is moved off slot 3 so the return is shown to go to the slot of origin, not
        // the selected one.
        victim.getInventory().selected = 0;
        // One tick past the return delay.
        game.tick(DreadDisarm.RETURN_TICKS + 1);
        assertTrue(victim.getInventory().getItem(3).is(Items.IRON_SWORD), "back in the slot it was taken from");
        assertTrue(sword.isRemoved(), "the flung item is gone");

        // A flung item that is destroyed comes back as the saved copy.
        victim.getInventory().selected = 3;
        assertTrue(DreadDisarm.disarm(victim, naeus));
        ItemEntity second = game.level.getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(4),
                e -> e.getItem().is(Items.IRON_SWORD)).get(0);
        // Killing the item entity leaves only the copy the disarm kept.
        second.kill();
        game.tick(1);
        assertTrue(victim.getInventory().getItem(3).is(Items.IRON_SWORD), "the copy comes back");

        // The Void Halo keeps the weapon in hand.
        LegendSlot.set(victim, new ItemStack(ModItems.NULL_HALO.get()));
        assertFalse(DreadDisarm.disarm(victim, naeus));
        assertTrue(victim.getMainHandItem().is(Items.IRON_SWORD));
        game.server.getPlayerList().remove(victim);
    }

    @Test
    void aFlyingPlayerNearALegendIsGroundedUntilTheFightIsOver() {
        // The shared player flies in survival, so the lock has something to take away.
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        Entity303Entity boss = ModEntityTypes.ENTITY_303.get().create(game.level);
        // Entity 303 is placed eight blocks away and added to the level.
        boss.moveTo(8.5, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(boss);
        // At most 40 ticks are given for the lock to ground the player.
        for (int i = 0; i < 40 && player.getAbilities().flying; i++) game.tick(1);
        assertFalse(player.getAbilities().flying, "grounded");
        assertFalse(player.getAbilities().mayfly, "and cannot take off again");
        // The client was told, and keeps its own player down too.
        game.localPlayer.getAbilities().mayfly = true;
        game.localPlayer.getAbilities().flying = true;
        game.tick(1);
        assertFalse(game.localPlayer.getAbilities().flying, "the client is locked");

        // Once the legend is gone the lock lapses, and flight is allowed again.
        boss.discard();
        game.tick(102);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        // Sends the restored abilities to the client, so both sides can be checked.
        player.onUpdateAbilities();
        game.tick(2);
        assertTrue(player.getAbilities().flying, "the server lets go");
        assertTrue(game.localPlayer.getAbilities().flying, "the client lets go");
        // Flight is turned off again for later tests.
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
    }

    @Test
    void herobrinesEqualityPricesHisHitsAgainstTheNetheriteKit() {
        // Herobrine is created but never added to the level.
        HerobrineEntity herobrine = ModEntityTypes.HEROBRINE.get().create(game.level);
        // A Herobrine saved while his equality was under way.
        CompoundTag saved = herobrine.saveWithoutId(new CompoundTag());
        // The saved tag gets an equality end health and is loaded back, which puts equality under
        // way.
        saved.putFloat("EqualityEndHealth", 100);
        herobrine.load(saved);
        assertTrue(herobrine.isEqualityActive());
        DamageSource hit = herobrine.damageSources().mobAttack(herobrine);
        // The kit price: a hit of 20 after 20 armor and 12 toughness.
        float kit = CombatRules.getDamageAfterAbsorb(player, 20, hit, 20, 12);

        ServerPlayer bare = join("Bare", -20.5);
        ServerPlayer armored = join("Armored", -30.5);
        // Each kit piece goes into the slot its armor item names.
        for (Item piece : EqualityHandler.KIT_ARMOR) {
            ItemStack stack = new ItemStack(piece);
            armored.setItemSlot(stack.getItem() instanceof net.minecraft.world.item.ArmorItem a ? a.getEquipmentSlot() : null, stack);
        }
        // The scarf replaces the kit helmet.
        armored.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.HEROBRINE_SCARF.get()));
        ServerPlayer exempt = join("Exempt", -40.5);
        // The Molten Heart in the legend slot exempts this player from equality.
        LegendSlot.set(exempt, new ItemStack(ModItems.MOLTEN_HEART.get()));
        // One tick lets the new players' equipment take effect before the hits.
        game.tick(1);
        for (ServerPlayer p : List.of(bare, armored, exempt)) {
            // At 100 health, a hit of 20 leaves room to measure.
            p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            p.setHealth(100);
            p.hurt(hit, 20);
        }
        assertEquals(100 - kit, bare.getHealth(), 1e-3, "a bare player is priced as wearing the kit");
        assertEquals(100 - kit, armored.getHealth(), 1e-3, "his own armor and ward count for nothing");
        // The exempt player takes more than a point beyond the kit price, so the ordinary rules
        // applied.
        assertTrue(100 - exempt.getHealth() > kit + 1, "the Molten Heart wearer takes the hit as usual");
        // The three extra players leave; the shared player stays.
        for (ServerPlayer p : List.of(bare, armored, exempt)) game.server.getPlayerList().remove(p);
    }
}
