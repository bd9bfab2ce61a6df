/*
 * Defines a netherite-grade scythe with three attacks, all of which run their damage and effects
 * on the server only. A melee hit adds Corruption to the target. Right-click throws a copy of the
 * scythe as a ThrownScythe and registers it with ScytheThrows. Shift + Right-click calls reap,
 * which damages, ignites, corrupts and pulls in foes around the player. Both abilities share a
 * single item cooldown, so either one blocks the other until it expires.
 */
package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.ThrownScythe;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Entity-303 Scythe: melee hits spread Corruption, Right-click throws the scythe,
 * Shift + Right-click reaps nearby foes, setting them alight and pulling them in.
 */
public class Entity303ScytheItem extends SwordItem {

    // --- Thrown scythe (Right-click) ---
    public static final int THROW_COOLDOWN_TICKS = 80;
    /**
     * Charged on each successful throw and also on each reap.
     */
    private static final int THROW_DURABILITY_COST = 2;
    /**
     * The thrown strike deals the wielder's attack damage attribute times 0.9; for example, 14
     * becomes 12.6.
     */
    private static final float THROW_DAMAGE_SHARE = 0.9f;

    /**
     * The tier adds 5 attack damage, so with the 8 passed at construction the held modifier is 13.
     * It has 6000 uses and is repaired with netherite scrap.
     */
    public static final Tier TIER = new Tier() {
        @Override public int getUses() { return 6000; }
        @Override public float getSpeed() { return 9.0f; }
        @Override public float getAttackDamageBonus() { return 5.0f; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() { return BlockTags.INCORRECT_FOR_NETHERITE_TOOL; }
        @Override public int getEnchantmentValue() { return 20; }
        @Override public Ingredient getRepairIngredient() { return Ingredient.of(Items.NETHERITE_SCRAP); }
    };

    // --- Reap AoE (Shift + Right-click) — weaker than the thrown scythe's strike ---
    public static final int REAP_COOLDOWN_TICKS = 100;
    /**
     * The reap deals attack damage times 0.8, below the throw's 0.9; for example, 14 becomes 11.2.
     */
    private static final float REAP_SHARE = 0.8f;
    /**
     * This is the horizontal reach. The search box is also inflated 1.5 blocks vertically.
     */
    private static final double REAP_RADIUS = 4.5;

    public Entity303ScytheItem(Properties props) {
        // The -2.7 speed modifier lowers the attack rate from the base of 4 to 1.3 swings per
        // second.
        super(TIER, props.attributes(createAttributes(TIER, 8, -2.7f)));
    }

    /** Melee strike spreads a Corruption onto the victim. */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only server-side player attackers add Corruption; other attackers still get the normal
        // sword hit.
        if (attacker instanceof ServerPlayer player) Corruption.add(target, player);
        return super.hurtEnemy(stack, target, attacker);
    }

    /** Reap: a ring of fire — those caught burn and have Corruption spread onto them. */
    private static void reap(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0, 1, 0);
        // Ring of flame bands fanning out around the player.
        for (int i = 0; i < 32; i++) {
            // 32 points at steps of 2π/32 form a flame ring at 0.8 × 4.5 = 3.6 blocks. Every 4th
            // point also gets a sweep, which gives 8 sweeps.
            double a = (Math.PI * 2 / 32) * i;
            double x = center.x + Math.cos(a) * REAP_RADIUS * 0.8;
            double z = center.z + Math.sin(a) * REAP_RADIUS * 0.8;
            level.sendParticles(ParticleTypes.FLAME, x, center.y - 0.4, z, 2, 0.1, 0.1, 0.1, 0.01);
            if (i % 4 == 0)
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, center.y, z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, center.x, center.y, center.z,
                30, 1.5, 0.5, 1.5, 0.05);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.4f, 0.5f);
        level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 0.8f, 0.7f);

        // The box is a rectangle around the player's hitbox, so its corners reach past the radius;
        // the distance check below trims it to a circle.
        AABB box = player.getBoundingBox().inflate(REAP_RADIUS, 1.5, REAP_RADIUS);
        // Damage is computed once before the loop, so every victim takes the same amount.
        float damage = GearTasks.attack(player) * REAP_SHARE;
        for (LivingEntity e : GearTasks.targets(player, box)) {
            // Half the target's width is added to the radius; a mob 0.6 wide still counts at up to
            // 4.8 blocks.
            if (e.distanceTo(player) > REAP_RADIUS + e.getBbWidth() * 0.5) continue;
            // A rejected hit, such as one blocked by immunity, skips the ignite, Corruption and
            // pull.
            if (!GearTasks.hit(player, e, damage)) continue;
            e.igniteForSeconds(3.0f);
            Corruption.add(e, player);
            // Reap also draws foes in towards the player.
            Vec3 pull = player.position().subtract(e.position());
            // The vertical offset is dropped so the pull is purely horizontal.
            pull = new Vec3(pull.x, 0, pull.z);
            // Foes within 1 block horizontally are not pulled, which also avoids normalizing a
            // near-zero vector.
            if (pull.lengthSqr() > 1.0) {
                pull = pull.normalize().scale(0.6);
                e.setDeltaMovement(pull.x, 0.2, pull.z);
                // Marks the new velocity to be sent to clients.
                e.hurtMarked = true;
            }
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The reap branch swings and sets the cooldown on both sides, but damage and durability
        // apply on the server only.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                reap(sp);
                stack.hurtAndBreak(THROW_DURABILITY_COST, player, LivingEntity.getSlotForHand(hand));
            }
            player.swing(hand);
            // The cooldown is 100 ticks here, against 80 for the throw.
            player.getCooldowns().addCooldown(this, REAP_COOLDOWN_TICKS);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The throw starts 1 block ahead of the eyes and 0.3 lower, and aims at a point 16
            // blocks along the look vector.
            Vec3 start = sp.getEyePosition().add(sp.getLookAngle().scale(1.0)).subtract(0, 0.3, 0);
            Vec3 dest = start.add(sp.getLookAngle().scale(16.0));
            ThrownScythe scythe = ThrownScythe.launch(sp.serverLevel(), sp, stack.copyWithCount(1),
                    1.6f, 1, start, dest,
                    18.0, 1.1,
                    (float) sp.getAttributeValue(Attributes.ATTACK_DAMAGE) * THROW_DAMAGE_SHARE,
                    false, t -> canHit(sp, t));
            // A null result means nothing was thrown, so there is no tracking and no durability
            // cost, though the cooldown below still applies.
            if (scythe != null) {
                ScytheThrows.track(scythe);
                stack.hurtAndBreak(THROW_DURABILITY_COST, player, LivingEntity.getSlotForHand(hand));
            }
        }
        player.getCooldowns().addCooldown(this, THROW_COOLDOWN_TICKS);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * This filter for the thrown scythe skips spectators, armour stands, the owner's tamed pets
     * and players the owner may not harm.
     */
    private static boolean canHit(ServerPlayer owner, LivingEntity target) {
        if (target.isSpectator() || target instanceof ArmorStand) return false;
        if (target instanceof TamableAnimal pet && pet.isOwnedBy(owner)) return false;
        if (target instanceof Player p && !owner.canHarmPlayer(p)) return false;
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The two ability lines are red, the Corruption line is gray, and the lore is dark gray
        // italic.
        tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_scythe.ability").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_scythe.reap").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_scythe.corrupt").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.legendarybosses.entity_303_scythe.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
