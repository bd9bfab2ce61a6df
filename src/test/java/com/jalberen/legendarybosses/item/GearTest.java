/*
 * Tests for the worn legend gear, run on one client-side game booted once into a temporary
 * directory, with one level and one player shared by every test. Each test wears an item or puts
 * it in the Legend Slot, ticks so the gear's per-tick passives apply, then drives blows, ability
 * packets or client key presses. It then checks health, effects, position, cooldowns and
 * action-bar messages. The per-test cleanup returns the player to a fixed spot with no gear,
 * effects or item cooldowns and full health, so a test's result does not hang on which test ran
 * before it.
 */
package com.jalberen.legendarybosses.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.LegendAbilityHud;
import com.jalberen.legendarybosses.client.VoidHaloClient;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.network.VoidHaloPacket;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J48–J50, J52, J53: the worn legend gear, its passives and the ability key. */
class GearTest {
    @TempDir
    static Path dir;
    static Start game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * One block above the generated ground's top, so the player and spawned mobs stand on the
     * ground and not inside it.
     */
    static final double FLOOR = Start.GROUND_TOP + 1;

    @BeforeAll
    static void boot() {
        // Booting as the client gives the HUD, key mappings and client-to-server packets that the
        // ability-key test needs; one tick lets the world settle before level and player are read.
        game = Start.boot(dir, Dist.CLIENT).tick(1);
        level = game.level;
        player = game.player;
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @AfterEach
    void clear() {
        // Every living thing within 64 blocks except the player is discarded, so a mob from one
        // test can neither strike nor be counted in the next.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64), e -> e != player)) e.discard();
        for (EquipmentSlot slot : EquipmentSlot.values()) player.setItemSlot(slot, ItemStack.EMPTY);
        // The Legend Slot is not among the equipment slots cleared above, so it is emptied on its
        // own.
        LegendSlot.set(player, ItemStack.EMPTY);
        player.removeAllEffects();
        player.setShiftKeyDown(false);
        // Every test places its mobs relative to (0.5, FLOOR, 0.5) with yaw 0, so a mob at z 3.5
        // stands three blocks straight ahead.
        player.moveTo(0.5, FLOOR, 0.5, 0, 0);
        // Left-over invulnerability frames from a previous blow would swallow the next test's
        // first hit.
        player.invulnerableTime = 0;
        // Clears the cooldown of every registered mod item, so each ability can fire at the start
        // of a test.
        ModItems.ITEMS.getEntries().forEach(item -> player.getCooldowns().removeCooldown(item.get()));
        game.tick(1);
        // Health is restored after the tick, so it matches the max health the player has once the
        // tick has seen the cleared gear.
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Spawns a still skeleton with 100 health at (x, z); yaw 180 turns it back toward the player
     * at the origin, and the high health lets each hit be read as health lost without the mob
     * dying.
     */
    static Skeleton mob(double x, double z) {
        Skeleton mob = EntityType.SKELETON.create(level);
        mob.moveTo(x, FLOOR, z, 180, 0);
        mob.setNoAi(true);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        mob.setHealth(100);
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * Returns the stack it made, so a test can later read that stack's wear after an ability.
     */
    static ItemStack wear(EquipmentSlot slot, Item item) {
        ItemStack stack = new ItemStack(item);
        player.setItemSlot(slot, stack);
        return stack;
    }

    /** The ability key, as the client sends it for the chosen source. */
    static void key(int source) {
        // The source is an index into the player's ability sources; FROM_HEAD and FROM_CHEST pick
        // the worn piece, and the HUD test shows a Legend Slot item as the next index.
        PacketDistributor.sendToServer(new VoidHaloPacket(source));
    }

    /** A melee blow of the given strength from the mob. */
    static boolean blow(LivingEntity from, float amount) {
        // Zeroing the frames before each blow lets blows in quick succession all be judged in
        // full; the returned flag is false when the blow did not land, which the halo and sigil
        // checks rely on.
        player.invulnerableTime = 0;
        return player.hurt(player.damageSources().mobAttack(from), amount);
    }

    static float attack() {
        return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /**
     * Damage dealt, read as the gap below max health; valid because mob() starts each skeleton at
     * its max of 100.
     */
    static float lost(LivingEntity e) {
        return e.getMaxHealth() - e.getHealth();
    }

    static boolean told(String key) {
        // Matches on the message's translation contents containing the key, so a test checks which
        // message was shown without depending on its wording.
        return player.getActionBarMessages().stream().anyMatch(m -> m.getContents().toString().contains(key));
    }

    @Test
    void hoodGivesFireResistanceAndHidesTheSneaker() {
        ItemStack hood = wear(EquipmentSlot.HEAD, ModItems.ENTITY_303_HOOD.get());
        // One tick lets the worn hood apply its passive effects.
        game.tick(1);
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE));
        // Under fire resistance the fire damage does not land, so hurt returns false.
        assertFalse(player.hurt(player.damageSources().onFire(), 4));
        assertFalse(player.hasEffect(MobEffects.INVISIBILITY));
        player.setShiftKeyDown(true);
        game.tick(1);
        assertTrue(player.hasEffect(MobEffects.INVISIBILITY));
        player.setShiftKeyDown(false);
        // Eleven ticks standing is what the test allows for the invisibility to wear off.
        game.tick(11);
        assertFalse(player.hasEffect(MobEffects.INVISIBILITY), "seen again once standing");

        // Carried in the bag it does nothing; in the Legend Slot it works as on the head.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // Slot 9 is the first main-inventory slot past the hotbar, so the hood is carried but not
        // worn.
        player.getInventory().setItem(9, hood);
        // 41 ticks outlasts the fire resistance the hood gave while worn, so its absence shows the
        // carried hood does not renew it.
        game.tick(41);
        assertFalse(player.hasEffect(MobEffects.FIRE_RESISTANCE));
        player.getInventory().setItem(9, ItemStack.EMPTY);
        LegendSlot.set(player, hood);
        game.tick(1);
        assertTrue(player.hasEffect(MobEffects.FIRE_RESISTANCE));
    }

    @Test
    void haloBlinksBehindTheStrikerAndFiresItsBeam() {
        ItemStack halo = wear(EquipmentSlot.HEAD, ModItems.NULL_HALO.get());
        Skeleton striker = mob(0.5, 3.5);
        int blows = 0;
        float health;
        // Blows of 1 are struck until one does not land; health is saved before each blow, so on
        // exit it holds the health from just before the blinked blow.
        do {
            health = player.getHealth();
            assertTrue(++blows < 80, "a blow blinks three times in ten");
        } while (blow(striker, 1));
        assertTrue(told("null_halo.blink"));
        assertEquals(health, player.getHealth(), "the blinked blow never landed");
        // The striker stands at z 3.5 ahead of the player; ending at a larger z means the player
        // moved past it.
        assertTrue(player.getZ() > striker.getZ(), "behind the striker");
        // Twenty landed blows in a row show the blink is on rest after it fires.
        for (int i = 0; i < 20; i++) assertTrue(blow(striker, 0.5f), "no blink while it rests");

        player.moveTo(0.5, FLOOR, 0.5, 0, 0);
        player.setHealth(player.getMaxHealth());
        striker.discard();
        Skeleton aimed = mob(0.5, 10.5);
        // The attack is read before the beam so the expected damage below uses the same value.
        float attack = attack();
        key(LegendGear.FROM_HEAD);
        // The beam costs the halo two points of wear.
        assertEquals(2, halo.getDamageValue());
        assertTrue(player.getCooldowns().isOnCooldown(halo.getItem()));
        // Six ticks for the beam to cross the ten blocks to the aimed mob.
        game.tick(6);
        // A flat 14 plus 60% of the attack; with an attack of 1 the aimed mob loses 14.6.
        assertEquals(14 + attack * 0.6f, lost(aimed), 1e-4);
        assertTrue(aimed.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        key(LegendGear.FROM_HEAD);
        assertEquals(2, halo.getDamageValue(), "resting: no second beam");
    }

    @Test
    void cloakSmokesAwayFromAHeavyBlowAndCorruptsTheStriker() {
        wear(EquipmentSlot.CHEST, ModItems.ENTITY_303_CLOAK.get());
        game.tick(1);
        // The striker stands two blocks ahead at z 2.
        Skeleton striker = mob(0.5, 2.0);
        float before = player.getHealth();
        blow(striker, 12);
        assertTrue(told("entity_303_cloak.smoke"));
        // The smoke lets through at most SMOKE_TAKEN of the 12 dealt, with a small tolerance for
        // float rounding.
        assertTrue(before - player.getHealth() <= 12 * LegendGear.SMOKE_TAKEN + 1e-4);
        assertTrue(player.getZ() < -3, "smoked away from the striker");
        // The cloak leaves a count of one under this key in the striker's persistent data.
        assertEquals(1, striker.getPersistentData().getInt("legendarybosses.corrupt"));
        before = player.getHealth();
        blow(striker, 12);
        // The same 12 now costs more than the smoke's share, so the smoke is resting.
        assertTrue(before - player.getHealth() > 12 * LegendGear.SMOKE_TAKEN, "resting: the next blow lands in full");
    }

    @Test
    void greavesUndoADeath() {
        wear(EquipmentSlot.LEGS, ModItems.NULL_GREAVES.get());
        // The greaves are worn for ten ticks at the origin, then ten more at (5.5, 5.5), so the
        // spot they return to is the earlier one.
        game.tick(10);
        player.moveTo(5.5, FLOOR, 5.5, 0, 0);
        game.tick(10);
        Skeleton striker = mob(5.5, 7.5);
        // 500 is far above the player's max health, so the blow is lethal.
        blow(striker, 500);
        assertTrue(player.isAlive(), "the death is undone");
        assertTrue(told("null_greaves.undo"));
        assertEquals(0.5, player.getX(), 1e-6, "back where it stood");
        // The undone death leaves at least 30% of max health.
        assertTrue(player.getHealth() >= player.getMaxHealth() * 0.3f);
        blow(striker, 500);
        assertTrue(player.isDeadOrDying(), "one undo, then a long rest");
    }

    @Test
    void greavesHideAStillCrouchFromMobs() {
        wear(EquipmentSlot.LEGS, ModItems.NULL_GREAVES.get());
        Skeleton hunter = mob(0.5, 8.5);
        hunter.setTarget(player);
        player.setShiftKeyDown(true);
        // 21 ticks of still crouching earns the hidden state.
        game.tick(21);
        assertTrue(told("null_greaves.hidden"));
        assertNull(hunter.getTarget());
        hunter.setTarget(player);
        // A fresh setTarget is refused while the player is hidden, not only the old target
        // dropped.
        assertNull(hunter.getTarget(), "cannot be targeted while hidden");
    }

    @Test
    void crownVoltStepsThroughFoes() {
        wear(EquipmentSlot.HEAD, ModItems.NETHER_CROWN.get());
        game.tick(1);
        Skeleton inPath = mob(0.5, 3.5);
        float attack = attack();
        // No tick follows the key, so the crown's step and its damage take effect while the packet
        // is handled.
        key(LegendGear.FROM_HEAD);
        assertTrue(player.getZ() > 6, "stepped forward");
        // The mob at z 3.5 lies on the step's path and takes half the attack.
        assertEquals(attack * 0.5f, lost(inPath), 1e-4);
        assertTrue(inPath.hasEffect(ModEffects.SOUL_BURN));
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.NETHER_CROWN.get()));
    }

    @Test
    void plateBracesAfterAStillCrouch() {
        wear(EquipmentSlot.CHEST, ModItems.BLACKBONE_PLATE.get());
        game.tick(1);
        Skeleton striker = mob(0.5, 2.0);
        float before = player.getHealth();
        // A plain blow of 4 gives the unbraced damage to compare against.
        blow(striker, 4);
        float plain = before - player.getHealth();
        player.setHealth(player.getMaxHealth());
        player.setShiftKeyDown(true);
        // Twenty ticks crouching still brace the plate.
        game.tick(20);
        before = player.getHealth();
        blow(striker, 4);
        assertTrue(before - player.getHealth() < plain * 0.5f, "braced");
        assertEquals(0, player.getDeltaMovement().horizontalDistance(), 1e-9, "no knockback while braced");

        // Magic cuts deeper through the plate than other harm that armor does not stop.
        player.setShiftKeyDown(false);
        // Forty ticks standing let the brace lapse before the magic check.
        game.tick(40);
        float[] taken = new float[2];
        for (int i = 0; i < 2; i++) {
            player.setHealth(player.getMaxHealth());
            player.invulnerableTime = 0;
            // Index 0 takes wither damage and index 1 takes magic damage, each 4 from full health.
            player.hurt(i == 0 ? player.damageSources().wither() : player.damageSources().magic(), 4);
            taken[i] = player.getMaxHealth() - player.getHealth();
        }
        // Magic loss equals wither loss times PLATE_MAGIC; for example, a wither loss of 4 with
        // PLATE_MAGIC 1.5 would mean a magic loss of 6.
        assertEquals(taken[0] * LegendGear.PLATE_MAGIC, taken[1], 1e-4);
    }

    @Test
    void scarfDashesThroughFoesAndUndeadLeaveItBe() {
        wear(EquipmentSlot.HEAD, ModItems.HEROBRINE_SCARF.get());
        game.tick(1);
        // The undead stands three blocks to the side, off the dash's path.
        Skeleton undead = mob(3.5, 0.5);
        undead.setTarget(player);
        assertNull(undead.getTarget(), "undead the wearer has not hurt ignore it");
        Skeleton inPath = mob(0.5, 3.0);
        float attack = attack();
        key(LegendGear.FROM_HEAD);
        // Eight ticks let the dash run its course.
        game.tick(8);
        assertTrue(player.getZ() > 3, "dashed");
        // The mob at z 3 on the path takes 60% of the attack.
        assertEquals(attack * 0.6f, lost(inPath), 1e-4);
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.HEROBRINE_SCARF.get()));
    }

    @Test
    void capeThrowsAVolleyAndStandsLast() {
        wear(EquipmentSlot.CHEST, ModItems.CREATOR_CAPE.get());
        game.tick(1);
        Skeleton aimed = mob(0.5, 8.5);
        float attack = attack();
        key(LegendGear.FROM_CHEST);
        // Eighteen ticks for the volley to reach the mob eight blocks ahead; losing exactly 0.9 of
        // the attack shows a single hit.
        game.tick(18);
        assertEquals(attack * 0.9f, lost(aimed), 1e-4, "struck once by the volley");
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.CREATOR_CAPE.get()));

        // At 8 health a blow of 30 would be lethal, which is what triggers the last stand.
        player.setHealth(8);
        blow(aimed, 30);
        assertEquals(1.0f, player.getHealth(), 1e-4, "the last stand leaves one heart");
        assertTrue(told("creator_cape.creative"));
        assertTrue(player.getAbilities().flying);
        assertFalse(blow(aimed, 5), "untouchable while it lasts");
        // After CREATIVE_TICKS plus one, the granted flight is gone and slow falling is left to
        // soften the fall.
        game.tick(LegendGear.CREATIVE_TICKS + 1);
        assertFalse(player.getAbilities().mayfly, "flight taken back");
        assertTrue(player.hasEffect(MobEffects.SLOW_FALLING));
    }

    /** A key press on the client, then a game tick that handles it. */
    static void press(KeyMapping key) {
        // Registers a click on the mapping's bound key, which the following tick lets the client
        // act on.
        KeyMapping.click(key.getKey());
        game.tick(1);
    }

    /** What the HUD lays out in a frame: its texts, and its tiles. */
    static List<GuiGraphics.Drawn> frame() {
        // A fresh GuiGraphics is posted with the render event, so only what the HUD draws in this
        // one frame is read back.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.fixed(0)));
        return graphics.drawn();
    }

    static List<String> hud() {
        // Keeps only text draws and returns their contents.
        return frame().stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::what).toList();
    }

    static long tiles() {
        // Counts 22 by 22 fills, the size the HUD uses for a source's tile.
        return frame().stream().filter(d -> d.kind().equals("fill") && d.width() == 22 && d.height() == 22).count();
    }

    @Test
    void abilityKeyFiresTheChosenSourceAndTheSwitchKeyCyclesThem() {
        // The server's gear and Legend Slot, which the client sees a tick later.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.NETHER_CROWN.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.CREATOR_CAPE.get()));
        LegendSlot.set(player, new ItemStack(ModItems.NULL_HALO.get()));
        // One tick lets the client see the server's gear and Legend Slot.
        game.tick(1);
        assertTrue(hud().contains("[R] Volt Step"), "the first source is the chosen one");
        assertEquals(3, tiles(), "one tile per source");
        // Earlier deliveries are dropped, so the list read at the end holds only the presses made
        // in this test.
        PacketDistributor.clearDeliveries();
        press(VoidHaloClient.KEY);
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.NETHER_CROWN.get()), "the crown, first listed");
        assertFalse(player.getCooldowns().isOnCooldown(ModItems.CREATOR_CAPE.get()));
        // The switch key moves the chosen source to the next one, here the cape's Block Volley.
        press(LegendAbilityHud.SWITCH);
        assertTrue(hud().contains("[R] Block Volley"));
        press(VoidHaloClient.KEY);
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.CREATOR_CAPE.get()), "then the cape");
        press(LegendAbilityHud.SWITCH);
        press(VoidHaloClient.KEY);
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.NULL_HALO.get()), "then the halo in the Legend Slot");
        // The halo's beam wears the stack in the Legend Slot, two points as when it is worn on the
        // head.
        assertEquals(2, LegendSlot.get(player).getDamageValue());
        press(LegendAbilityHud.SWITCH);
        press(VoidHaloClient.KEY);
        List<Integer> sent = PacketDistributor.deliveries().stream()
                .filter(d -> d.payload() instanceof VoidHaloPacket).map(d -> ((VoidHaloPacket) d.payload()).source()).toList();
        // Indexes 0, 1, 2 then 0: a fourth press after three sources wraps to the first.
        assertEquals(List.of(0, 1, 2, 0), sent, "round to the first again");
    }

    @Test
    void charmsCountOnlyInTheLegendSlot() {
        BlackBoneEntity boss = ModEntityTypes.BLACKBONE.get().create(level);
        boss.moveTo(0.5, FLOOR, 2.5, 180, 0);
        boss.setNoAi(true);
        // A still BlackBone boss two blocks ahead strikes the player in this test.
        level.addFreshEntity(boss);
        ItemStack sigil = new ItemStack(ModItems.DREAD_SIGIL.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.DREAD_BLADE.get()));
        // The sigil sits in a main-inventory slot, carried but not in the Legend Slot.
        player.getInventory().setItem(9, sigil);
        game.tick(1);
        float before = player.getHealth();
        // The blade is used straight away, with no cooldown check, before the boss's blow.
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().mobAttack(boss), 5);
        assertTrue(player.getHealth() < before, "a sigil in the bag does nothing");

        player.getInventory().setItem(9, ItemStack.EMPTY);
        LegendSlot.set(player, sigil);
        // The first use put the blade on cooldown; clearing it lets the second use run the same
        // way.
        player.getCooldowns().removeCooldown(ModItems.DREAD_BLADE.get());
        player.setHealth(player.getMaxHealth());
        game.tick(1);
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        // With the sigil in the Legend Slot the boss's blow does not land at all.
        assertFalse(blow(boss, 5), "parried whole through the sigil");
        assertTrue(told("dread_sigil"));
    }
}
