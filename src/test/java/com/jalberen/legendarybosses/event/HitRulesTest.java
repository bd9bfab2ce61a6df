/*
 * Runs the mod's combat rules against a booted game. One shared player is raised to 1000 health so
 * that scaled and capped hits can be measured, and a Naeus that is never added to the world is
 * used only as the source of blows. The tests cover a legend breaking a raised shield, capping its
 * hit and wounding, armor ward against ordinary and bypassing damage, hits on Null scaled by
 * weapon rank and capped per hit and per second, another mod's immunity, Soul Burn and a forced
 * death. JUnit does not fix their order, so most tests first clear the wound and reset health, and
 * each undoes the equipment or game mode it changed.
 */
package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.authlib.GameProfile;
import host.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J30 LegendHitRules and LegendWard, J31 DeepWound, J32 SoulBurn, J33 ForcedDeath. */
class HitRulesTest {
    /**
     * JUnit makes one temporary directory for the whole class, and the game is booted into it.
     */
    @TempDir
    static Path dir;
    /**
     * Booted once in boot() and shared by every test; stop() shuts it down after the last test.
     */
    static Start game;
    static ServerPlayer player;
    /** A Naeus (rank III) that only serves as the source of hits; it is not in the world. */
    static NaeusEntity attacker;

    /**
     * Runs once before all tests, so state left by one test carries into the next unless that test
     * resets it.
     */
    @BeforeAll
    static void boot() {
        // Boots as the client distribution, so the player sees action-bar messages the way a
        // client would.
        game = Start.boot(dir, Dist.CLIENT);
        player = game.player;
        // The base max health is raised before setting health, because health set above the
        // maximum does not stick.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        // Created but never added to the level; it only supplies damage sources and its attack
        // attribute.
        attacker = ModEntityTypes.NAEUS.get().create(game.level);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void aLegendsHeavyHitBreaksTheGuardIsCappedScaledByRankAndWoundsTheVictim() {
        // The shield goes in the off hand and is raised; the few ticks that follow let the raised
        // shield count as blocking.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        player.startUsingItem(InteractionHand.OFF_HAND);
        game.tick(6);
        assertTrue(player.isBlocking());
        // A wound left by an earlier run would stop the health reset below from taking effect.
        player.removeEffect(ModEffects.DEEP_WOUND);
        player.setHealth(1000);

        // The attack is read from the attribute, so the expected numbers follow whatever Naeus's
        // attack is set to.
        double attack = attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Three times the attack is well above the cap, so the capped value is what lands.
        assertTrue(player.hurt(attacker.damageSources().mobAttack(attacker), (float) (attack * 3)));
        assertFalse(player.isUsingItem(), "the guard is dropped");
        assertTrue(player.getCooldowns().isOnCooldown(Items.SHIELD), "the shield is on cooldown");
        // Capped at Naeus's 1.85 x attack, then x1.5 for being three ranks below him; no armor.
        assertEquals(1000 - attack * 1.85 * 1.5, player.getHealth(), 1e-3);
        assertTrue(actionBar(player, "message.legendarybosses.rank.armor"), "the player is told the armor is outranked");

        // J31: the wound blocks healing and keeps health from rising above where it was.
        assertTrue(DeepWound.isWounded(player));
        // The health right after the hit is the ceiling the wound keeps.
        float wounded = player.getHealth();
        player.heal(50);
        assertEquals(wounded, player.getHealth());
        // Health is pushed 100 above the ceiling; one tick later the wound has pulled it back.
        player.setHealth(wounded + 100);
        game.tick(1);
        assertEquals(wounded, player.getHealth(), "the ceiling holds");
        // Together with the tick above this is 101 ticks, just over five seconds at 20 ticks a
        // second, so the wound has run out and healing works again.
        game.tick(100);
        assertFalse(DeepWound.isWounded(player), "the wound lasts five seconds");
        player.heal(50);
        assertEquals(wounded + 50, player.getHealth(), 1e-3);
    }

    @Test
    void wardCutsOrdinaryDamageByTheWornRanksButNotBypassingDamage() {
        // Clears the wound from the shield test; otherwise the health reset would be held down.
        player.removeEffect(ModEffects.DEEP_WOUND);
        player.setHealth(1000);
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.NULL_GREAVES.get()));
        // Clears the hurt-immunity window left by earlier hits, so this hit is not swallowed.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().magic(), 10);
        // The ward is a percentage cut; for example, a ward of 20 turns 10 magic damage into 8 and
        // leaves 992.
        assertEquals(1000 - 10 * (1 - LegendWard.of(player.getItemBySlot(EquipmentSlot.LEGS)) / 100f), player.getHealth(), 1e-3);
        assertEquals(LegendWard.BASE + 2 * LegendWard.PER_RANK, LegendWard.total(player), "rank II greaves");
        player.setHealth(1000);
        player.invulnerableTime = 0;
        // Damage from falling out of the world is not cut by the ward, so all 10 lands.
        player.hurt(player.damageSources().fellOutOfWorld(), 10);
        assertEquals(990, player.getHealth(), 1e-3);
        // The greaves are removed so later tests are not warded.
        player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
    }

    @Test
    void hitsOnALegendAreScaledByTheWeaponsRankAndCappedPerHitAndPerSecond() {
        // Null is created and placed six blocks from the origin.
        NullEntity boss = ModEntityTypes.NULL.get().create(game.level);
        boss.moveTo(6.5, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(boss);
        // The player is in creative while Null is active and is put back in survival at the end.
        player.setGameMode(GameType.CREATIVE);
        // The player is the attacker, so the weapon in the player's hand sets the rank of the hit.
        DamageSource magic = player.damageSources().source(DamageTypes.MAGIC, player);
        // Null's intro takes no hits; wait it out.
        game.tick(2);
        // Each tick a tiny hit is tried until one lands, for at most 600 ticks; the first one that
        // lands marks the end of the intro.
        for (int i = 0; i < 600 && !boss.hurt(magic, 0.01F); i++) game.tick(1);
        // Waiting more than a second clears both the hurt-immunity window and the per-second cap
        // before the measured hit.
        game.tick(21);

        // An unranked weapon, two ranks below Null: 0.7 of the hit, and the player is told.
        float before = boss.getHealth();
        boss.hurt(magic, 10);
        // 10 × 0.7 = 7.
        assertEquals(7, before - boss.getHealth(), 1e-3);
        assertTrue(actionBar(player, "message.legendarybosses.rank.weapon"));

        // Another legend: 1.35 per rank of gap (Naeus is one above).
        game.tick(21);
        before = boss.getHealth();
        boss.hurt(attacker.damageSources().source(DamageTypes.MAGIC, attacker), 10);
        // 10 × 1.35 = 13.5.
        assertEquals(10 * 1.35, before - boss.getHealth(), 1e-3);

        // A rank V sword: one hit takes at most 5% of his max health, one second at most 6%.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HEROBRINE_GREATSWORD.get()));
        // Both caps are fractions of this maximum.
        float max = boss.getMaxHealth();
        game.tick(21);
        before = boss.getHealth();
        boss.hurt(magic, 10);
        // 10 × 1.6 = 16.
        assertEquals(16, before - boss.getHealth(), 1e-3, "three ranks above: +60%");
        game.tick(21);
        before = boss.getHealth();
        boss.hurt(magic, 10_000);
        // The 10,000 hit is cut to 5% of max health.
        assertEquals(max * 0.05F, before - boss.getHealth(), 1e-2);
        // Eleven ticks are enough to pass the hurt-immunity window but still within the same
        // second, so only 6% − 5% = 1% of max health is left to take.
        game.tick(11);
        before = boss.getHealth();
        boss.hurt(magic, 20_000);
        assertEquals(max * 0.01F, before - boss.getHealth(), 1e-2);

        // Null is removed, and the player's hand and game mode are restored for the other tests.
        boss.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void aPlayerInAnotherModsUnbreakableArmorStillTakesAFifthOfALegendsHit() {
        // Another mod's armor without durability, which makes its wearer immune as that mod does.
        Item matter = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("othermod", "matter_chestplate"),
                new ArmorItem(((ArmorItem) Items.NETHERITE_CHESTPLATE).getMaterial(), ArmorItem.Type.CHESTPLATE, new Item.Properties()));
        // A second player is joined, so the shared player's 1000 health and effects are untouched.
        ServerPlayer wearer = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Matter"));
        game.server.getPlayerList().placeNewPlayer(wearer);
        wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(matter));
        game.tick(1);
        // This listener stays on the bus for the rest of the run, but it only cancels damage aimed
        // at this wearer.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            if (event.getEntity() == wearer) event.setCanceled(true);
        });
        wearer.hurt(wearer.damageSources().generic(), 10);
        // 20 is the default max health; the generic hit was cancelled whole.
        assertEquals(20, wearer.getHealth(), "immune to anything else");

        DamageSource hit = attacker.damageSources().mobAttack(attacker);
        assertTrue(wearer.hurt(hit, 4));
        // 4 x1.5 for the rank gap, a fifth of that gets through, then the armor takes its share.
        float through = CombatRules.getDamageAfterAbsorb(wearer, 4 * 1.5F * 0.2F, hit, wearer.getArmorValue(),
                (float) wearer.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        assertEquals(20 - through, wearer.getHealth(), 1e-4);
        // Removing the wearer leaves only the shared player in the list.
        game.server.getPlayerList().remove(wearer);
    }

    @Test
    void soulBurnCutsHealingMoreWithEachLevel() {
        player.removeEffect(ModEffects.DEEP_WOUND);
        // At 500 of 1000 health, a heal is never clipped by the maximum.
        player.setHealth(500);
        float[] healed = new float[4];
        // Each pass adds one level of Soul Burn before healing 4: that is 3, 2, 1 and 1, so the
        // levels cut 25%, 50% and 75% and a fourth add stays at the top level.
        for (int i = 0; i < 4; i++) {
            SoulBurn.add(player);
            float before = player.getHealth();
            player.heal(4);
            healed[i] = player.getHealth() - before;
        }
        assertEquals(3, healed[0], 1e-4);
        assertEquals(2, healed[1], 1e-4);
        assertEquals(1, healed[2], 1e-4);
        assertEquals(1, healed[3], 1e-4, "level III is the most");
        // Soul Burn is cleared so later heals are full.
        player.removeEffect(ModEffects.SOUL_BURN);
    }

    @Test
    void aForcedDeathIsDeletedDamageAndCannotBeCancelled() {
        // A separate victim is joined, with the default 20 health.
        ServerPlayer victim = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Victim"));
        victim.moveTo(2.5, Start.GROUND_TOP + 1, 2.5);
        game.server.getPlayerList().placeNewPlayer(victim);
        // Another mod's death guard: every death of the victim is cancelled and healed.
        List<DamageSource> deaths = new ArrayList<>();
        // The listener records each death's source, cancels the death and refills health, as the
        // other mod's guard would.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() != victim) return;
            deaths.add(event.getSource());
            event.setCanceled(true);
            victim.setHealth(victim.getMaxHealth());
        });
        // 1000 damage is far past 20 health; the death event fires and is cancelled.
        victim.hurt(victim.damageSources().mobAttack(attacker), 1000);
        assertTrue(victim.isAlive(), "an ordinary death is cancelled");

        victim.setGameMode(GameType.CREATIVE);
        // kill returns false for a creative player and does nothing.
        assertFalse(ForcedDeath.kill(victim, ForcedDeath.deleted(attacker)), "creative players are spared");
        victim.setGameMode(GameType.SURVIVAL);
        // In survival the same kill returns true and the guard's cancel does not hold.
        assertTrue(ForcedDeath.kill(victim, ForcedDeath.deleted(attacker)));
        assertTrue(victim.isDeadOrDying(), "the forced death went through");
        assertEquals(0, victim.getHealth());
        // The guard still saw the death; its last recorded source carries the deleted type, Naeus
        // as killer, and the mod's message id.
        DamageSource last = deaths.get(deaths.size() - 1);
        assertTrue(last.is(ForcedDeath.DELETED));
        assertSame(attacker, last.getEntity());
        assertEquals("legendarybosses.deleted", last.getMsgId());
    }

    /**
     * Checks whether any action-bar message the player received is a translatable text with this
     * key.
     */
    private static boolean actionBar(ServerPlayer p, String key) {
        return p.getActionBarMessages().stream().anyMatch(m -> m.getContents()
                instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getKey().equals(key));
    }
}
