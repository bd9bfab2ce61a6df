/*
 * Pickaxe on a custom tier with the netherite wrong-block tag and diamond repair, whose
 * right-click throws a ThrownScythe on the server only. The player's attack value is read once at
 * throw time. The blade's direct hit deals that full value. A turn callback registered on the
 * blade runs bolt at the turn point for 60% of the same value, so later attack changes do not
 * reach the bolt. A launched blade is handed to ScytheThrows.track and costs 2 durability. The
 * 80-tick cooldown is set on both client and server, whether or not a blade was launched. The item
 * always renders with the enchantment glint.
 */
package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.ThrownScythe;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Miner's Pickaxe. Right-click hurls a spinning blade toward the cursor;
 * when it turns it calls down a lightning bolt and smites every mob near the
 * turn.
 */
public class MinersPickaxeItem extends PickaxeItem {

    /** Ticks between blade throws. */
    public static final int THROW_COOLDOWN = 80;

    /** Share of the player's attack damage dealt by the blade's direct hit. */
    private static final float THROW_SHARE = 1.0f;
    /** Share of the player's attack damage dealt by the bolt at the turn. */
    private static final float BOLT_SHARE = 0.6f;
    /** How far around the turn point the bolt strikes. */
    private static final double BOLT_RADIUS = 2.5;

    /** Netherite-level mining tier. */
    public static final Tier TIER = new Tier() {
        @Override public int getUses() { return 7500; }
        @Override public float getSpeed() { return 12.0f; }
        @Override public float getAttackDamageBonus() { return 5.0f; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() {
            return BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
        }
        @Override public int getEnchantmentValue() { return 20; }
        @Override public Ingredient getRepairIngredient() {
            return Ingredient.of(Items.DIAMOND);
        }
    };

    public MinersPickaxeItem(Properties props) {
        // Vanilla createAttributes adds the tier's 5.0 damage bonus to the 6.0 given here. The
        // -2.4 speed on the player's base 4.0 gives 1.6 swings per second.
        super(TIER, props.attributes(PickaxeItem.createAttributes(TIER, 6.0f, -2.4f)));
    }

    // ---- throw

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client side skips the throw and only mirrors the cooldown and swing result below.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            ServerLevel sl = sp.serverLevel();
            // The blade starts one block ahead of the eyes and 0.3 lower, so it does not spawn
            // inside the thrower's head.
            Vec3 start = sp.getEyePosition().add(sp.getLookAngle().scale(1.0)).subtract(0, 0.3, 0);
            // The aim point is 16 blocks along the look direction from the start, whatever lies in
            // between.
            Vec3 target = start.add(sp.getLookAngle().scale(16.0));
            float attack = GearTasks.attack(sp);
            // A one-item copy of the held stack goes to the blade, so the stack in hand is not
            // consumed by the throw. Which entities the blade may hit is decided by
            // GearTasks.canHit for this player.
            ThrownScythe blade = ThrownScythe.launch(sl, sp, stack.copyWithCount(1), 1.3f, 1,
                    start, target, 16.0, 1.15,
                    attack * THROW_SHARE, false, e -> GearTasks.canHit(sp, e));
            // When launch returns null, no bolt is registered and no durability is charged, but
            // the cooldown below still applies.
            if (blade != null) {
                // With an attack of 12, the blade hits for 12 and the bolt for 7.2.
                blade.onTurn(at -> bolt(sp, at, attack * BOLT_SHARE));
                ScytheThrows.track(blade);
                stack.hurtAndBreak(2, player, LivingEntity.getSlotForHand(hand));
            }
        }
        // This call sits outside the server branch so that the client greys out the item too.
        player.getCooldowns().addCooldown(this, THROW_COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** The bolt at the blade's turn: a lightning pillar, sparks and thunder,
     * and every target within {@link #BOLT_RADIUS} of the turn point takes
     * the given damage. */
    private static void bolt(ServerPlayer owner, Vec3 at, float damage) {
        ServerLevel level = owner.serverLevel();
        // The pillar is drawn from 1.5 blocks below the turn point, so it rises through it.
        HerobrineFx.pillar(level, at.subtract(0, 1.5, 0), 0, 0.5f, 14f, 8);
        HerobrineFx.burst(level, at, 0, 2.5f, 6);
        HerobrineFx.sparks(level, at, 0, 14, 1.0f, 0.30f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, 30, 1.0, 1.2, 1.0, 0.2);
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.8f, 1.4f);
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.0f, 1.0f);
        // Inflating a zero-size box by 2.5 gives a 5-block cube centred on the turn point. That
        // cube, not a sphere, is what gets passed to GearTasks.targets.
        var box = new AABB(at, at).inflate(BOLT_RADIUS);
        for (LivingEntity victim : GearTasks.targets(owner, box)) GearTasks.hit(owner, victim, damage);
    }

    /**
     * The glint shows even with no enchantments on the stack.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.legendarybosses.miners_pickaxe.1").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.legendarybosses.miners_pickaxe.2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.legendarybosses.miners_pickaxe.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
