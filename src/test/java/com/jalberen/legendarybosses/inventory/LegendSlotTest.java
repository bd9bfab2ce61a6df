/*
 * Tests the mod's Legend Slot through LegendSlot's static get, set and indexIn, all inside one
 * client-side game booted once. It checks which items the added inventory slot accepts and how its
 * item survives saving, death and respawn. It also checks how the item is sent to other players
 * and set from the creative packet. player() looks the player up from the server list every time,
 * because a respawn puts a new ServerPlayer object in place. Packet checks clear
 * PacketDistributor's recorded deliveries first and then filter what was recorded.
 */
package com.jalberen.legendarybosses.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.network.LegendSlotCreativePacket;
import com.jalberen.legendarybosses.network.LegendSlotPacket;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.authlib.GameProfile;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J51 (but the shift-click): the Legend Slot takes its items, keeps them, shows them to others, drops them on death. */
class LegendSlotTest {
    @TempDir
    static Path dir;
    static Start game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        // Booting as Dist.CLIENT provides game.clientLevel, which the watcher section reads. One
        // tick runs before any test.
        game = Start.boot(dir, Dist.CLIENT).tick(1);
        level = game.level;
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** The player as the server now has it (a respawn replaces the entity). */
    static ServerPlayer player() {
        // The lookup is by UUID, so it finds whichever ServerPlayer object the server currently
        // holds for this player.
        return game.server.getPlayerList().getPlayer(game.player.getUUID());
    }

    static ItemStack stack(Item item) {
        return new ItemStack(item);
    }

    @Test
    void theInventoryGetsASlotThatTakesOnlyLegendWearables() {
        ServerPlayer player = player();
        // A negative index would mean the slot is missing from the player's inventory menu.
        int index = LegendSlot.indexIn(player.inventoryMenu);
        assertTrue(index >= 0, "added when the player joined");
        Slot slot = player.inventoryMenu.getSlot(index);
        assertTrue(slot.mayPlace(stack(ModItems.ENTITY_303_HOOD.get())));
        assertTrue(slot.mayPlace(stack(ModItems.NULL_HALO.get())));
        assertTrue(slot.mayPlace(stack(ModItems.MOLTEN_HEART.get())));
        assertFalse(slot.mayPlace(stack(ModItems.NETHER_CROWN.get())));
        assertFalse(slot.mayPlace(stack(ModItems.DREAD_BLADE.get())));
        // The slot holds one item at most.
        assertEquals(1, slot.getMaxStackSize());
        slot.set(stack(ModItems.NULL_HALO.get()));
        assertSame(slot.getItem(), LegendSlot.get(player));
        // The slot is emptied again so later tests start with nothing in it.
        slot.set(ItemStack.EMPTY);
    }

    @Test
    void keepsItsItemAcrossSaveAndRespawnAndDropsItOnDeath() {
        ServerPlayer player = player();
        LegendSlot.set(player, stack(ModItems.ENTITY_303_HOOD.get()));
        game.tick(1);

        // Saved with the player, read back by a fresh one.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        // A new ServerPlayer is built from the same profile and reads the saved tag, which tests
        // loading without reusing the live object.
        ServerPlayer loaded = new ServerPlayer(game.server, level, player.getGameProfile());
        loaded.load(saved);
        assertTrue(LegendSlot.get(loaded).is(ModItems.ENTITY_303_HOOD.get()));

        // keepInventory: nothing drops and the respawned player still wears it.
        level.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, game.server);
        // 1000 generic damage kills the player outright.
        player.hurt(player.damageSources().generic(), 1000);
        assertTrue(player.isDeadOrDying());
        assertTrue(items().isEmpty(), "nothing dropped");
        // respawn returns the replacing player, so the local variable has to be swapped.
        player = game.server.getPlayerList().respawn(player, false);
        assertTrue(LegendSlot.get(player).is(ModItems.ENTITY_303_HOOD.get()));
        assertTrue(LegendSlot.indexIn(player.inventoryMenu) >= 0, "the new player's inventory has the slot too");

        // Without it the hood falls with the player and the new one starts bare.
        level.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, game.server);
        // One tick runs after the rule change, before the second death.
        game.tick(1);
        player.hurt(player.damageSources().generic(), 1000);
        // Exactly one dropped hood must lie within eight blocks.
        assertEquals(1, items().stream().filter(e -> e.getItem().is(ModItems.ENTITY_303_HOOD.get())).count());
        assertTrue(LegendSlot.get(player).isEmpty());
        player = game.server.getPlayerList().respawn(player, false);
        assertTrue(LegendSlot.get(player).isEmpty());
        // Dropped items are discarded so later tests do not count them.
        items().forEach(ItemEntity::discard);
        game.tick(1);
    }

    static List<ItemEntity> items() {
        // Only live item entities within eight blocks of the current player are collected.
        return level.getEntitiesOfClass(ItemEntity.class, player().getBoundingBox().inflate(8), e -> e.isAlive());
    }

    @Test
    void watchersSeeTheSlotAndCreativeSetsIt() {
        ServerPlayer owner = player();
        LegendSlot.set(owner, stack(ModItems.NULL_HALO.get()));
        game.tick(1);
        // Deliveries recorded before this point are cleared, so only the watcher's traffic is
        // counted.
        PacketDistributor.clearDeliveries();

        // Another player comes near: it is sent what the owner wears, then each change.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Watcher".getBytes()), "Watcher");
        ServerPlayer watcher = new ServerPlayer(game.server, level, profile);
        watcher.moveTo(3.5, Start.GROUND_TOP + 1, 3.5);
        // The watcher joins three blocks from the origin, close enough to see the owner.
        game.server.getPlayerList().placeNewPlayer(watcher);
        game.tick(1);
        // Joining sends the watcher the owner's current item exactly once.
        assertEquals(List.of("legendarybosses:null_halo"), slotSent(watcher, owner));
        LegendSlot.set(owner, stack(ModItems.DREAD_SIGIL.get()));
        game.tick(1);
        // Changing the owner's item sends one more delivery, appended in order.
        assertEquals(List.of("legendarybosses:null_halo", "legendarybosses:dread_sigil"), slotSent(watcher, owner));

        // The owner's client, which knows the watcher, sees what it puts on.
        AbstractClientPlayer seen = (AbstractClientPlayer) game.clientLevel.getEntity(watcher.getId());
        LegendSlot.set(watcher, stack(ModItems.ENTITY_303_HOOD.get()));
        watcher.setItemSlot(EquipmentSlot.HEAD, stack(ModItems.NETHER_CROWN.get()));
        game.tick(1);
        assertTrue(LegendSlot.get(seen).is(ModItems.ENTITY_303_HOOD.get()));
        assertTrue(seen.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.NETHER_CROWN.get()), "and its armor");

        // From the creative inventory: only in creative, and only what the slot takes.
        PacketDistributor.sendToServer(new LegendSlotCreativePacket(stack(ModItems.HEROBRINE_EYE.get())));
        assertTrue(LegendSlot.get(owner).is(ModItems.DREAD_SIGIL.get()), "not in survival");
        owner.setGameMode(GameType.CREATIVE);
        PacketDistributor.sendToServer(new LegendSlotCreativePacket(stack(ModItems.DREAD_BLADE.get())));
        // In creative, a sword that the slot does not accept is still rejected.
        assertTrue(LegendSlot.get(owner).is(ModItems.DREAD_SIGIL.get()), "not a sword");
        PacketDistributor.sendToServer(new LegendSlotCreativePacket(stack(ModItems.HEROBRINE_EYE.get())));
        assertTrue(LegendSlot.get(owner).is(ModItems.HEROBRINE_EYE.get()));
        // An empty stack clears the slot.
        PacketDistributor.sendToServer(new LegendSlotCreativePacket(ItemStack.EMPTY));
        assertTrue(LegendSlot.get(owner).isEmpty());
        owner.setGameMode(GameType.SURVIVAL);
        // The owner goes back to survival and the watcher is removed, so other tests see the usual
        // single player.
        game.server.getPlayerList().remove(watcher);
    }

    /** The items of the owner's slot delivered to the watcher. */
    static List<String> slotSent(ServerPlayer watcher, ServerPlayer owner) {
        // Keeps deliveries sent to the watcher that carry a LegendSlotPacket about the owner, and
        // maps each to its item's id string in delivery order.
        return PacketDistributor.deliveries().stream()
                .filter(d -> d.player() == watcher && d.payload() instanceof LegendSlotPacket p && p.entityId() == owner.getId())
                .map(d -> ((LegendSlotPacket) d.payload()).stack().getItem().toString()).toList();
    }
}
