/*
 * JUnit tests cover the counter each gift gives: the Void Halo blocks Darkness, the Dread Sigil
 * parries Blackbone's blow, the Molten Heart shatters Herobrine's obsidian, and Herobrine's Eye
 * undoes a Notch's block. All tests share one client-side game and one player, booted once before
 * any test runs. Each test therefore undoes what it changed, such as the head slot, the Legend
 * Slot, held items and spawned bosses. Each counter test first waits 80 ticks so that an earlier
 * counter message cannot pass its action bar check. The `leftClick` and `actionBar` helpers post a
 * dig event and look up a counter message by translation key.
 */
package com.jalberen.legendarybosses.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.event.CreationBlocks;
import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J38: each gift's counter (Void Halo, Dread Sigil, Molten Heart, Herobrine's Eye). */
class CountersTest {
    /**
     * The directory is static, so the single game booted in `boot` uses it for every test in the
     * class.
     */
    @TempDir
    static Path dir;
    static Start game;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        // This game and player are shared by every test below, whatever order JUnit runs them in.
        game = Start.boot(dir, Dist.CLIENT);
        player = game.player;
        // Max health is raised first so that `setHealth(1000)` is not clamped to the old maximum;
        // the 10-point blows in the parry test then cannot kill the player.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void theVoidHaloKeepsDarknessOff() {
        // Without the halo, Darkness does take hold, so the later assertFalse proves the halo is
        // what blocks it.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100));
        assertTrue(player.hasEffect(MobEffects.DARKNESS));
        // Removed so that the check after the halo is equipped cannot see this earlier effect.
        player.removeEffect(MobEffects.DARKNESS);
        // The halo is worn in the head equipment slot here, not in the Legend Slot.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.NULL_HALO.get()));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100));
        // Speed is applied alongside as a control, so the halo is shown to block only Darkness.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100));
        assertFalse(player.hasEffect(MobEffects.DARKNESS));
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED), "only darkness is kept off");
        // Clears the head slot so later tests start without the halo.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void theDreadSigilParriesBlackbonesBlowWithAFreshShield() {
        game.tick(80); // the last counter message has run its time
        // The boss is never added to the level; it is only positioned and used as the source of
        // the blow.
        BlackBoneEntity boss = ModEntityTypes.BLACKBONE.get().create(game.level);
        boss.moveTo(player.getX() + 3, player.getY(), player.getZ());
        LegendSlot.set(player, new ItemStack(ModItems.DREAD_SIGIL.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        // The shield is raised, then two ticks pass, so it has been in use only briefly when the
        // blow lands.
        player.startUsingItem(InteractionHand.OFF_HAND);
        game.tick(2);
        float health = player.getHealth();
        // `hurt` returns false and health stays the same, so the blow was fully parried.
        assertFalse(player.hurt(boss.damageSources().mobAttack(boss), 10), "parried");
        assertEquals(health, player.getHealth());
        assertTrue(actionBar("message.legendarybosses.counter.dread_sigil"));

        // A shield raised too long ago no longer parries.
        game.tick(20);
        // Cleared so that the second blow is judged only by how long the shield has been raised,
        // not by the hurt cooldown.
        player.invulnerableTime = 0;
        assertTrue(player.hurt(boss.damageSources().mobAttack(boss), 10));
        assertTrue(player.getHealth() < health);
        // Lowers the shield and empties the Legend Slot so later tests start clean.
        player.stopUsingItem();
        LegendSlot.set(player, ItemStack.EMPTY);
    }

    @Test
    void theMoltenHeartLetsHerobrineShatterHisObsidian() throws ReflectiveOperationException {
        game.tick(80); // the last counter message has run its time
        HerobrineEntity herobrine = ModEntityTypes.HEROBRINE.get().create(game.level);
        herobrine.moveTo(player.getX() + 6, player.getY(), player.getZ());
        // Unlike Blackbone, Herobrine is added to the level before his private pincer move is
        // invoked.
        game.level.addFreshEntity(herobrine);
        // He casts his obsidian pincer on the player (the move his AI picks at random).
        Method pincer = HerobrineEntity.class.getDeclaredMethod("obsidianPincer", LivingEntity.class);
        pincer.setAccessible(true);
        pincer.invoke(herobrine, player);
        BlockPos wall = null;
        // Scans an 11×3×11 box around the player for the first obsidian block; `immutable()` is
        // needed because `betweenClosed` reuses one mutable position for every step.
        for (BlockPos pos : BlockPos.betweenClosed(player.blockPosition().offset(-5, 0, -5), player.blockPosition().offset(5, 2, 5))) {
            if (game.level.getBlockState(pos).is(Blocks.OBSIDIAN)) { wall = pos.immutable(); break; }
        }
        assertTrue(wall != null, "the pincer raised obsidian walls");

        // Only the dig event is posted, so without the charm nothing mines the block, and it stays
        // obsidian.
        assertFalse(leftClick(wall).isCanceled(), "without the charm the wall is mined as usual");
        assertTrue(game.level.getBlockState(wall).is(Blocks.OBSIDIAN));
        LegendSlot.set(player, new ItemStack(ModItems.MOLTEN_HEART.get()));
        // With the Molten Heart in the Legend Slot, the handler cancels the dig and removes the
        // obsidian right away.
        assertTrue(leftClick(wall).isCanceled());
        assertTrue(game.level.getBlockState(wall).isAir(), "the wall shatters at the first strike");
        assertTrue(actionBar("message.legendarybosses.counter.molten_heart"));
        // Removes Herobrine and empties the Legend Slot so later tests start clean.
        herobrine.discard();
        LegendSlot.set(player, ItemStack.EMPTY);
    }

    @Test
    void herobrinesEyeUndoesABlockNotchCreated() {
        game.tick(80); // the last counter message has run its time
        NotchEntity notch = ModEntityTypes.NOTCH.get().create(game.level);
        notch.moveTo(player.getX() - 10, player.getY(), player.getZ());
        // The Notch must be in the level because its UUID is recorded as the creator of the block
        // placed below.
        game.level.addFreshEntity(notch);
        BlockPos pos = player.blockPosition().offset(-3, 0, 3);
        // `place` returns true once the stone is recorded as created with the Notch's UUID.
        assertTrue(CreationBlocks.place(game.level, pos, Blocks.STONE.defaultBlockState(), 10_000, notch.getUUID(), false, false));
        LegendSlot.set(player, new ItemStack(ModItems.HEROBRINE_EYE.get()));
        assertTrue(leftClick(pos).isCanceled());
        assertTrue(game.level.getBlockState(pos).isAir(), "the created block is undone");
        // Undoing the block also clears its record, not just the block state.
        assertFalse(CreationBlocks.isCreated(game.level, pos));
        assertTrue(actionBar("message.legendarybosses.counter.herobrine_eye"));

        // A block created by anything but a Notch (a monument trial here) is dug as usual.
        assertTrue(CreationBlocks.place(game.level, pos, Blocks.STONE.defaultBlockState(), 10_000, java.util.UUID.randomUUID(), false, false));
        // The event is not cancelled and the stone stays, because this creator's UUID belongs to
        // no Notch.
        assertFalse(leftClick(pos).isCanceled());
        assertTrue(game.level.getBlockState(pos).is(Blocks.STONE));
        // Removes the Notch and empties the Legend Slot so later tests start clean.
        notch.discard();
        LegendSlot.set(player, ItemStack.EMPTY);
    }

    /** The player starts digging at the block. */
    private static PlayerInteractEvent.LeftClickBlock leftClick(BlockPos pos) {
        // Posts a START left-click on the block's top face and returns the event after its
        // handlers run, so callers can read `isCanceled()`.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
    }

    /** Whether the counter's message is on the action bar (it is shown at most every 80 ticks). */
    private static boolean actionBar(String key) {
        // Matches on the translation key alone, so arguments and wording do not affect the check.
        return player.getActionBarMessages().stream().anyMatch(m -> m.getContents()
                instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getKey().equals(key));
    }
}
