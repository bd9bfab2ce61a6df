/*
 * Boots one game with the avaritia mod for all four tests and checks how legend fights deal with
 * Infinity gear. It covers the sword striking Entity 303, the chestplate worn by a player whom
 * Naeus hits, the shield held against Herobrine's bedrock skull, and full Infinity armor worn by
 * Entity 303 himself. The game, its main player and the looked-up items are shared through static
 * fields, so JUnit may run the tests in any order. That is why the sword test empties the hand
 * afterwards, and the two tests that spawn Entity 303 discard him.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.BedrockSkull;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.mojang.authlib.GameProfile;
import host.Start;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J40: Avaritia's Infinity weapon, armor and shield are countered in legend fights; a legend in full Infinity still takes hits. */
class AvaritiaTest {
    @TempDir
    static Path dir;
    static Start game;
    static ServerPlayer player;
    static Item sword, helmet, chestplate, pants, boots;

    /**
     * Runs once before any test, so every test shares the same server, level and player.
     */
    @BeforeAll
    static void boot() {
        game = Start.boot(dir, Dist.CLIENT, "avaritia");
        player = game.player;
        // The items come from the avaritia namespace, so they can only be found because the game
        // was booted with that mod.
        sword = avaritia("infinity_sword");
        helmet = avaritia("infinity_helmet");
        chestplate = avaritia("infinity_chestplate");
        pants = avaritia("infinity_pants");
        boots = avaritia("infinity_boots");
    }

    /**
     * Each joined player gets a random UUID, so a test's fresh player never clashes with another
     * test's. The player is placed at x -1.5 on the ground and is then added through the player
     * list, as a login would be.
     */
    private static ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), name));
        p.moveTo(-1.5, Start.GROUND_TOP + 1, 0.5);
        game.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /**
     * Looks an item up by its id in the avaritia namespace.
     */
    private static Item avaritia(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("avaritia", name));
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Creates Entity 303 and adds him straight to the level at the given x, one block above the
     * ground top.
     */
    private static Entity303Entity boss(double x) {
        Entity303Entity boss = ModEntityTypes.ENTITY_303.get().create(game.level);
        boss.moveTo(x, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(boss);
        return boss;
    }

    @Test
    void theInfinitySwordDealsAFifthCappedAtTwenty() {
        Entity303Entity boss = boss(3.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(sword));
        // Two ticks let the boss's first-tick setup, such as its config scaling, run before his
        // health is read.
        game.tick(2);
        float before = boss.getHealth();
        player.attack(boss);
        // Under the rule the test is named for, a fifth capped at twenty, the loss is exactly 20
        // whenever a fifth of the boss's health is more than 20.
        assertEquals(20, before - boss.getHealth(), 1e-3);
        boss.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void infinityArmorDoesNotShieldItsWearerFromALegend() {
        // Naeus is created but never added to the level; he only serves as the attacker in the
        // damage sources.
        NaeusEntity naeus = ModEntityTypes.NAEUS.get().create(game.level);
        ServerPlayer wearer = join("Wearer");
        wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        wearer.hurt(wearer.damageSources().generic(), 10);
        // Generic damage of 10 leaves the wearer at his full 20, so the chestplate's own
        // protection still works against everything but a legend.
        assertEquals(20, wearer.getHealth(), "other damage is left to Avaritia");

        assertFalse(wearer.hurt(wearer.damageSources().mobAttack(naeus), 100), "Avaritia's immunity stands");
        // Although hurt returns false, health drops by the cap of 40% of the 20 max: 20 - 8 = 12.
        assertEquals(20 - 20 * 0.4F, wearer.getHealth(), 1e-3, "yet the legend's hit lands, at most 40% of max health");
        assertTrue(DeepWound.isWounded(wearer));
        wearer.hurt(wearer.damageSources().mobAttack(naeus), 100);
        // A second hit of 100, dealt inside the invulnerability frames, leaves him at 12.
        assertEquals(12, wearer.getHealth(), 1e-3, "not again within the invulnerability frames");
        // Clearing invulnerableTime before each of the next two hits lets both land: 12 → 4 →
        // dead, which the DYING pose shows.
        wearer.invulnerableTime = 0;
        wearer.hurt(wearer.damageSources().mobAttack(naeus), 100);
        wearer.invulnerableTime = 0;
        wearer.hurt(wearer.damageSources().mobAttack(naeus), 100);
        assertEquals(Pose.DYING, wearer.getPose(), "the last hit kills through the armor");
    }

    @Test
    void aLegendsSkullStillHitsTheInfinityShieldsHolder() {
        // Herobrine is never added to the level; he only stands as the skull's owner.
        HerobrineEntity herobrine = ModEntityTypes.HEROBRINE.get().create(game.level);
        ServerPlayer holder = join("Holder");
        // The holder stands at z 6.5 and the skull starts at z 3.5, one block higher, moving
        // toward him along z, so five ticks are enough for it to reach him.
        holder.moveTo(0.5, Start.GROUND_TOP + 1, 6.5);
        holder.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(avaritia("infinity_shield")));
        BedrockSkull skull = new BedrockSkull(ModEntityTypes.BEDROCK_SKULL.get(), game.level);
        skull.setOwner(herobrine);
        skull.moveTo(0.5, Start.GROUND_TOP + 2, 3.5);
        skull.setDeltaMovement(0, 0, 1);
        game.level.addFreshEntity(skull);
        game.tick(5);
        assertTrue(skull.isRemoved(), "the skull bursts on the holder");
        // A deep wound shows that the blast's damage came through the shield.
        assertTrue(DeepWound.isWounded(holder), "and its blast lands through the shield");
    }

    @Test
    void aLegendInFullInfinityStillTakesHitsOfAtMostFifteen() {
        // This boss stands west of the sword test's boss, at -3.5.
        Entity303Entity boss = boss(-3.5);
        boss.setItemSlot(EquipmentSlot.HEAD, new ItemStack(helmet));
        boss.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chestplate));
        boss.setItemSlot(EquipmentSlot.LEGS, new ItemStack(pants));
        boss.setItemSlot(EquipmentSlot.FEET, new ItemStack(boots));
        game.tick(2);
        ServerPlayer hitter = join("Hitter");
        float before = boss.getHealth();
        assertTrue(boss.hurt(hitter.damageSources().playerAttack(hitter), 1000));
        // A player's 1000-damage hit lands (hurt returns true), but it costs exactly 15 health,
        // the cap the test is named for.
        assertEquals(15, before - boss.getHealth(), 1e-3);
        boss.discard();
    }
}
