/*
 * Makes a netherite-grade sword that applies Wither II on every melee hit and, on right-click,
 * lunges the wielder forward. The lunge runs on the server only. It launches the player along
 * their horizontal look direction. It then queues six delayed runs that reset fall distance and
 * slash mobs ahead of the player. Those runs share one damage value and one set of already-hit
 * ids. Cooldown and swing run on both sides so the client shows them too.
 */
package com.jalberen.legendarybosses.item;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Venom Strike: right-click dashes the wielder forward, clearing their fall
 * distance during the lunge, and slashes every mob in the path for 80% of
 * their attack plus wither. Regular hits also apply wither.
 */
public class VenomStrikeItem extends SwordItem {
    /**
     * 120 ticks, or 6 seconds at 20 ticks per second.
     */
    public static final int LUNGE_COOLDOWN = 120;
    private static final int LUNGE_TICKS = 6;
    private static final float LUNGE_SHARE = 0.8f;
    /**
     * 60 ticks is 3 seconds; amplifier 1 gives Wither II.
     */
    private static final int WITHER_TICKS = 60;

    public static final Tier TIER = new Tier() {
        @Override public int getUses() { return 6500; }
        @Override public float getSpeed() { return 9.0f; }
        @Override public float getAttackDamageBonus() { return 4.0f; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() { return BlockTags.INCORRECT_FOR_NETHERITE_TOOL; }
        @Override public int getEnchantmentValue() { return 20; }
        @Override public Ingredient getRepairIngredient() { return Ingredient.of(Items.WITHER_ROSE); }
    };

    public VenomStrikeItem(Properties properties) {
        // The sword modifier of 5 plus the tier bonus of 4 gives +9 attack damage. The -2.2 offset
        // from the base speed of 4 gives 1.8 attacks per second.
        super(TIER, properties.attributes(SwordItem.createAttributes(TIER, 5, -2.2f)));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Every melee hit applies wither.
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, WITHER_TICKS, 1), attacker);
        return super.hurtEnemy(stack, target, attacker);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The lunge and the durability cost stay on the server so that neither runs twice.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            lunge(sp);
            stack.hurtAndBreak(2, player, LivingEntity.getSlotForHand(hand));
        }
        player.swing(hand);
        // Runs on both sides so the client greys out the item for the same 120 ticks.
        player.getCooldowns().addCooldown(this, LUNGE_COOLDOWN);
        // Returns SUCCESS on the client, which plays the hand swing, and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static void lunge(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 planar = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component. In that case the dash
        // falls back to the body yaw instead of normalising a near-zero vector.
        Vec3 dir = planar.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, player.getYRot()) : planar.normalize();

        // The leap: horizontal burst plus a small hop.
        player.setDeltaMovement(dir.x * 1.7, 0.15, dir.z * 1.7);
        // Marks the velocity for sending to the client. Without it the client-driven player would
        // not move.
        player.hurtMarked = true;
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 1.0f, 1.3f);
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.4f, 1.6f);
        // Each tick of the lunge resets fall distance and slashes whatever is
        // in front of the player; each target is hit at most once.
        float slash = GearTasks.attack(player) * LUNGE_SHARE;
        // Holds entity ids across all six queued runs, so a mob caught by several runs takes only
        // the first slash.
        Set<Integer> slashed = new HashSet<>();
        for (int t = 1; t <= LUNGE_TICKS; t++) {
            GearTasks.later(level, t, () -> {
                // A queued run may fire after the player died or changed dimension; it then does
                // nothing.
                if (!player.isAlive() || player.level() != level) return;
                player.fallDistance = 0.0f;
                // One block above the feet and 0.8 blocks ahead along the dash.
                Vec3 center = player.position().add(0, 1.0, 0).add(dir.scale(0.8));
                level.sendParticles(ParticlesHolder.VENOM, center.x, center.y, center.z, 6, 0.3, 0.3, 0.3, 0.0);
                level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 3, 0.2, 0.2, 0.2, 0.01);
                // A 0.6-wide player box grows by 1.3 on each side to 3.2 wide, then shifts 0.8
                // forward.
                for (LivingEntity target : GearTasks.targets(player, player.getBoundingBox().inflate(1.3).move(dir.scale(0.8)))) {
                    // Set.add returns false for an id already present, which skips the repeat.
                    if (!slashed.add(target.getId())) continue;
                    if (GearTasks.hit(player, target, slash)) {
                        // Wither is added only when GearTasks.hit reports true.
                        target.addEffect(new MobEffectInstance(MobEffects.WITHER, WITHER_TICKS, 1), player);
                        // A sweep on every slashed target.
                        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                                target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                                1, 0, 0, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * A nested holder defers building the dust options until the first lunge run reads VENOM.
     */
    private static final class ParticlesHolder {
        /**
         * The RGB components run from 0 to 1 and give a green tint; 1.1 is the particle scale.
         */
        static final DustParticleOptions VENOM =
                new DustParticleOptions(new Vector3f(0.35f, 0.85f, 0.25f), 1.1f);
    }

    /** Always shows the enchantment glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.legendarybosses.venom_strike.1").withStyle(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.translatable("tooltip.legendarybosses.venom_strike.2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.legendarybosses.venom_strike.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
