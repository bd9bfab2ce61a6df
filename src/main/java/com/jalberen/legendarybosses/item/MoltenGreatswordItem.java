package com.jalberen.legendarybosses.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Molten Greatsword. Very slow to swing, but the blow hits hard.
 *
 * Right-click cleaves every foe close in front of the wielder: boosted melee
 * damage, knockback away from the wielder, and a ground impact that throws up
 * particles and breaks no block.
 */
public class MoltenGreatswordItem extends SwordItem {

    /** Ticks between cleaves. */
    public static final int SPLIT_COOLDOWN_TICKS = 120;

    /** Durability cost of a cleave. */
    private static final int SPLIT_DURABILITY_COST = 3;

    /** How far the slash reaches, and how wide an arc it sweeps. */
    private static final double CLEAVE_RANGE = 4.5;
    /**
     * The full arc is twice this, 80°. A target counts when the cosine of its angle is at least
     * cos 40° ≈ 0.766.
     */
    private static final double CLEAVE_HALF_ANGLE = 40.0;

    /** Multiplier on the player's attack damage for the cleave. */
    private static final float CLEAVE_SCALE = 1.5f;

    /** Netherite-level mining tier. */
    public static final Tier TIER = new Tier() {
        @Override public int getUses() { return 7000; }
        @Override public float getSpeed() { return 9.0f; }
        @Override public float getAttackDamageBonus() { return 6.0f; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() {
            return BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
        }
        @Override public int getEnchantmentValue() { return 18; }
        @Override public Ingredient getRepairIngredient() {
            return Ingredient.of(Items.NETHER_BRICK);
        }
    };

    /**
     * The damage modifier is 11 plus the tier bonus of 6, so 17. Attack speed is 4 − 2.9 = 1.1
     * swings per second.
     */
    public MoltenGreatswordItem(Properties props) {
        // Heavy: hits hard, swings slowly.
        super(TIER, props.attributes(SwordItem.createAttributes(TIER, 11, -2.9f)));
    }

    // ---- cleave

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server resolves hits and charges durability. The swing and the cooldown below
        // run on both sides, even if nothing was struck.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            cleave(sp);
            stack.hurtAndBreak(SPLIT_DURABILITY_COST, player, LivingEntity.getSlotForHand(hand));
        }
        player.swing(hand);
        // 120 ticks is 6 seconds.
        player.getCooldowns().addCooldown(this, SPLIT_COOLDOWN_TICKS);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * The cleave: a horizontal sweep of every target within
     * {@link #CLEAVE_RANGE} of the player and inside the frontal arc, at
     * {@link #CLEAVE_SCALE} times the player's attack damage, each knocked
     * away from the wielder. The impact is visual and audible only and mines
     * nothing. Allies of the wielder are spared.
     */
    private static void cleave(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 facing = new Vec3(look.x, 0.0, look.z);
        // The horizontal look length is under 0.01 only when looking almost straight up or down.
        // Normalizing that would give no usable heading.
        if (facing.lengthSqr() < 1.0E-4) {
            facing = new Vec3(0.0, 0.0, 1.0); // looking straight up or down: slash to the south
        } else {
            facing = facing.normalize();
        }
        // Read at cleave time. For example, an attack damage of 18 gives 27 per target.
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * CLEAVE_SCALE;
        double minDot = Math.cos(Math.toRadians(CLEAVE_HALF_ANGLE));

        // A coarse box, 4.5 out sideways and 1.5 up and down. The flat distance and arc tests
        // below decide the real hits.
        AABB strikeZone = player.getBoundingBox().inflate(CLEAVE_RANGE, 1.5, CLEAVE_RANGE);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, strikeZone,
                e -> e != player && e.isAlive() && !e.isAlliedTo(player))) {
            Vec3 offset = target.position().subtract(player.position());
            offset = new Vec3(offset.x, 0.0, offset.z); // the arc is flat
            double dist = offset.length();
            // Half the target's width is added so wide mobs still count. A mob 1.4 wide is reached
            // out to 5.2 blocks.
            if (dist > CLEAVE_RANGE + target.getBbWidth() * 0.5) continue;
            // Targets within 0.8 blocks are hit regardless of direction;
            // beyond that, only the frontal arc counts.
            if (dist > 0.8 && offset.normalize().dot(facing) < minDot) continue;
            // Knockback is applied only when the damage actually lands.
            if (target.hurt(player.damageSources().playerAttack(player), damage)) {
                // A target standing on the wielder has no usable offset direction, so it is flung
                // along the facing instead.
                Vec3 flung = dist > 1.0E-3 ? offset.normalize() : facing;
                // This replaces the target's current motion: 1.1 outward and 0.4 upward.
                target.setDeltaMovement(flung.x * 1.1, 0.4, flung.z * 1.1);
                // Makes the server send the new motion to clients.
                target.hurtMarked = true;
            }
        }

        // Ground impact ahead of the wielder: particles and sound only, no
        // block is broken.
        Vec3 slammed = player.position().add(facing.scale(2.2));
        // The block half a block below the point 2.2 blocks ahead, i.e. the floor under the
        // impact.
        BlockPos beneath = BlockPos.containing(slammed.x, slammed.y - 0.5, slammed.z);
        BlockState floor = level.getBlockState(beneath);
        // Air has no texture to break into particles.
        if (!floor.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                    slammed.x, slammed.y + 0.1, slammed.z, 40, 1.0, 0.1, 1.0, 0.15);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, slammed.x, slammed.y + 0.8, slammed.z,
                3, 0.8, 0.1, 0.8, 0.0);
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.9f, 0.5f);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.legendarybosses.molten_greatsword.ability")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.legendarybosses.molten_greatsword.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
