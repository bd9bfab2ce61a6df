/*
 * Tests of the legend weapons on a dedicated-server game booted once, with one level and one
 * player shared by every test. Each test puts a weapon in the main hand and ticks so its modifiers
 * apply, then spawns still 100-health skeletons at fixed offsets from the player at the origin. It
 * swings, uses or waits, and checks health lost as fractions of the player's attack, wear on the
 * held stack, effects and cooldowns. Cleanup discards nearby mobs and resets position, crouch and
 * health; each test sets its own weapon through hold.
 */
package com.jalberen.legendarybosses.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J41–J47: the legend weapons, held by the player and used, swung and thrown as the game does. */
class WeaponsTest {
    @TempDir
    static Path dir;
    static Start game;
    static ServerLevel level;
    static ServerPlayer player;
    static final double FLOOR = Start.GROUND_TOP + 1;

    @BeforeAll
    static void boot() {
        // The dedicated-server side is booted, with no client parts, as these tests act only on
        // the server.
        game = Start.boot(dir, Dist.DEDICATED_SERVER).tick(1);
        level = game.level;
        player = game.player;
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @AfterEach
    void clear() {
        // Mobs left within 64 blocks would take hits meant for the next test's targets.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64), e -> e != player)) e.discard();
        player.moveTo(0.5, FLOOR, 0.5, 0, 0);
        player.setShiftKeyDown(false);
        player.setHealth(player.getMaxHealth());
        game.tick(1);
    }

    /** A still skeleton of 100 health standing at (x, z), facing the player. */
    static Skeleton mob(double x, double z) {
        Skeleton mob = EntityType.SKELETON.create(level);
        mob.moveTo(x, FLOOR, z, 180, 0);
        mob.setNoAi(true);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        mob.setHealth(100);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The item goes in the main hand; a tick puts its attribute modifiers on the player. */
    static ItemStack hold(Item item) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.tick(1);
        return stack;
    }

    /** Right-click in the air, as the server does it: nothing while the item rests. */
    static InteractionResult use() {
        ItemStack stack = player.getMainHandItem();
        // The cooldown is checked here before stack.use is called, so a resting weapon reports
        // PASS as the game's use path does.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.use(level, player, InteractionHand.MAIN_HAND).getResult();
    }

    /** A fully charged swing at the target. */
    static void swing(LivingEntity target) {
        // Each swing waits twenty ticks first, the time these tests allow for the attack to
        // recharge.
        game.tick(20);
        player.attack(target);
    }

    static float attack() {
        return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    static float lost(LivingEntity e) {
        return e.getMaxHealth() - e.getHealth();
    }

    @Test
    void herobrineGreatswordChainsEveryThirdHitAndSendsASlashWave() {
        ItemStack sword = hold(ModItems.HEROBRINE_GREATSWORD.get());
        float attack = attack();
        Skeleton struck = mob(0.5, 2.5);
        // The near mob stands three blocks beside the struck one; the far one at x 20.5 lies out
        // of reach.
        Skeleton near = mob(3.5, 2.5), far = mob(20.5, 2.5);
        swing(struck);
        swing(struck);
        assertEquals(0, lost(near), "no arc before the third hit");
        swing(struck);
        assertEquals(attack * 0.5f, lost(near), 1e-4, "the third hit arcs for half the attack");
        assertEquals(0, lost(far), "beyond the arc's reach");
        // Three swings wear the sword three points, one per hit.
        assertEquals(3, sword.getDamageValue(), "one point of wear per hit");

        Skeleton ahead = mob(0.5, 9.5);
        assertEquals(InteractionResult.CONSUME, use());
        assertTrue(player.getCooldowns().isOnCooldown(sword.getItem()));
        // Wear rises from 3 to 5, two points for the wave.
        assertEquals(5, sword.getDamageValue(), "the wave costs two");
        // Ten ticks for the wave to reach the mob seven blocks ahead.
        game.tick(10);
        assertEquals(attack * 0.9f, lost(ahead), 1e-4, "the wave strikes for 90% of the attack");
        assertEquals(InteractionResult.PASS, use(), "resting");
        // After WAVE_COOLDOWN_TICKS more, on top of the ten already passed, the sword is ready
        // again.
        game.tick(HerobrineGreatswordItem.WAVE_COOLDOWN_TICKS);
        assertFalse(player.getCooldowns().isOnCooldown(sword.getItem()));
    }

    @Test
    void scytheCorruptsBurstsThrowsAndReaps() {
        ItemStack scythe = hold(ModItems.ENTITY_303_SCYTHE.get());
        float attack = attack();
        Skeleton struck = mob(0.5, 2.5), beside = mob(2.5, 2.5);
        swing(struck);
        swing(struck);
        assertEquals(0, lost(beside), "two stacks: no burst yet");
        swing(struck);
        // On the third stack the mob beside takes BURST_SHARE of the attack and is set alight.
        assertEquals(attack * Corruption.BURST_SHARE, lost(beside), 1e-4, "the third stack bursts on those nearby");
        assertTrue(beside.isOnFire());

        Skeleton ahead = mob(0.5, 8.5);
        assertEquals(InteractionResult.CONSUME, use());
        // Three hits at one point each, then two for the throw, make 5.
        assertEquals(5, scythe.getDamageValue(), "three hits and a throw");
        game.tick(10);
        assertEquals(attack * 0.9f, lost(ahead), 1e-4, "the thrown scythe strikes");
        assertEquals(InteractionResult.PASS, use(), "resting after the throw");
        game.tick(Entity303ScytheItem.THROW_COOLDOWN_TICKS);

        // This mob stands behind and to the left, at negative x and z, where a reap around the
        // player reaches it.
        Skeleton around = mob(-3.0, -1.5);
        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.CONSUME, use());
        assertEquals(attack * 0.8f, lost(around), 1e-4, "the reap");
        assertTrue(around.isOnFire());
        // The mob is at negative x, so being pulled toward the player means a positive x velocity.
        assertTrue(around.getDeltaMovement().x > 0, "pulled toward the reaper");
        // The reap adds two points, from 5 to 7.
        assertEquals(7, scythe.getDamageValue());
        assertTrue(player.getCooldowns().isOnCooldown(scythe.getItem()));
    }

    @Test
    void moltenGreatswordCleavesWhatIsInFront() {
        ItemStack sword = hold(ModItems.MOLTEN_GREATSWORD.get());
        // One mob stands ahead and slightly to the side, the other two and a half blocks behind.
        Skeleton front = mob(1.5, 3.5), behind = mob(0.5, -2.5);
        assertEquals(InteractionResult.CONSUME, use());
        assertEquals(attack() * 1.5f, lost(front), 1e-4);
        assertEquals(0, lost(behind), "outside the arc");
        // A positive z velocity pushes the front mob further from the player.
        assertTrue(front.getDeltaMovement().z > 0, "flung away");
        assertEquals(3, sword.getDamageValue());
        // PASS one tick short of SPLIT_COOLDOWN_TICKS and CONSUME one tick later pins the cooldown
        // to exactly that length.
        game.tick(MoltenGreatswordItem.SPLIT_COOLDOWN_TICKS - 1);
        assertEquals(InteractionResult.PASS, use());
        game.tick(1);
        assertEquals(InteractionResult.CONSUME, use());
    }

    @Test
    void dreadBladeParriesInItsWindowAndRaisesTheSlain() {
        ItemStack blade = hold(ModItems.DREAD_BLADE.get());
        float attack = attack();
        Skeleton foe = mob(0.5, 2.0);
        assertEquals(InteractionResult.CONSUME, use());
        // Two ticks into the use the parry window is still open.
        game.tick(2);
        assertTrue(player.isUsingItem());
        foe.doHurtTarget(player);
        assertEquals(player.getMaxHealth(), player.getHealth(), "parried");
        // The riposte hits the attacker for 1.5 times the attack and weakens it.
        assertEquals(attack * 1.5f, lost(foe), 1e-4, "the riposte");
        assertTrue(foe.hasEffect(MobEffects.WEAKNESS));
        assertFalse(player.isUsingItem());
        assertTrue(player.getCooldowns().isOnCooldown(blade.getItem()));
        // Thirty ticks are enough for the parry cooldown to end here.
        game.tick(30);
        assertEquals(InteractionResult.CONSUME, use());
        foe.discard();
        Skeleton late = mob(0.5, 2.0);
        // Waiting PARRY_WINDOW plus two ticks while still using the blade puts the blow past the
        // window.
        game.tick(DreadBladeItem.PARRY_WINDOW + 2);
        assertTrue(player.isUsingItem());
        late.doHurtTarget(player);
        assertTrue(player.getHealth() < player.getMaxHealth(), "too late to parry");
        // A late blow gets no riposte, so the mob is unhurt.
        assertEquals(0, lost(late));
        late.discard();

        // Slain foes rise, a quarter of them, four at most.
        for (int i = 0; i < 80; i++) {
            game.tick(1);
            // Each victim starts at 1 health, so a single attack kills it, and it is discarded at
            // once so only risen skeletons remain to be counted.
            Skeleton victim = mob(0.5, 2.0);
            victim.setHealth(1);
            player.attack(victim);
            assertTrue(victim.isDeadOrDying());
            victim.discard();
        }
        List<DreadSkeletonEntity> risen = level.getEntitiesOfClass(DreadSkeletonEntity.class, player.getBoundingBox().inflate(64), e -> true);
        // Eighty kills rise to exactly MAX_FOLLOWERS.
        assertEquals(DreadBladeItem.MAX_FOLLOWERS, risen.size());
        assertTrue(risen.get(0).isFollowerOf(player));
    }

    @Test
    void venomStrikeWithersAndLunges() {
        ItemStack sword = hold(ModItems.VENOM_STRIKE.get());
        float attack = attack();
        Skeleton struck = mob(0.5, 2.5);
        swing(struck);
        // Amplifier 1 is Wither at level two.
        assertEquals(1, struck.getEffect(MobEffects.WITHER).getAmplifier());
        Skeleton path = mob(0.5, 5.5);
        assertEquals(InteractionResult.CONSUME, use());
        // Seven ticks for the lunge to carry the player past the mob at z 5.5.
        game.tick(7);
        assertTrue(player.getZ() > 3, "the lunge carried the player forward");
        assertEquals(attack * 0.8f, lost(path), 1e-4);
        assertTrue(path.hasEffect(MobEffects.WITHER));
        // One swing and one lunge leave the sword at 3 wear.
        assertEquals(3, sword.getDamageValue());
        assertTrue(player.getCooldowns().isOnCooldown(sword.getItem()));
    }

    @Test
    void minersPickaxeThrowsABladeThatCallsABolt() {
        ItemStack pick = hold(ModItems.MINERS_PICKAXE.get());
        float attack = attack();
        // One mob stands on the throw's line at z 6.5; the other stands to the side at z 17.5,
        // where the blade turns.
        Skeleton path = mob(0.5, 6.5), turn = mob(2.5, 17.5);
        assertEquals(InteractionResult.CONSUME, use());
        // The throw costs two points of wear.
        assertEquals(2, pick.getDamageValue());
        game.tick(6);
        // After six ticks the blade has hit the mob in its path for the full attack.
        assertEquals(attack, lost(path), 1e-4, "the blade's hit");
        game.tick(14);
        // Fourteen ticks later the bolt has struck the mob where the blade turned, for 60% of the
        // attack.
        assertEquals(attack * 0.6f, lost(turn), 1e-4, "the bolt where it turned");
        assertEquals(InteractionResult.PASS, use());
        game.tick(MinersPickaxeItem.THROW_COOLDOWN);
        assertFalse(player.getCooldowns().isOnCooldown(pick.getItem()));
    }

    @Test
    void creationPickaxeIsAPlainStrongerPickaxe() {
        ItemStack pick = hold(ModItems.CREATION_PICKAXE.get());
        Skeleton struck = mob(0.5, 2.5);
        swing(struck);
        assertEquals(attack(), lost(struck), 1e-4);
        // As a tool it wears two points for the one hit.
        assertEquals(2, pick.getDamageValue(), "a tool wears two per hit");
        assertEquals(InteractionResult.PASS, use(), "no ability of its own");
        assertEquals(9000, pick.getMaxDamage());
        assertEquals(CreationPickaxeItem.TIER.getSpeed(), pick.getItem().getDestroySpeed(pick, Blocks.STONE.defaultBlockState()), "it mines stone at its speed");
        // Dirt breaks at speed 1, not the tier speed used for stone.
        assertEquals(1, pick.getItem().getDestroySpeed(pick, Blocks.DIRT.defaultBlockState()));
        assertTrue(pick.getItem().isValidRepairItem(pick, new ItemStack(ModItems.CREATION_SHARD.get())));
    }
}
