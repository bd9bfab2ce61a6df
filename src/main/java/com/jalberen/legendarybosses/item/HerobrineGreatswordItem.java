/*
 * Defines a netherite-grade greatsword with two server-side abilities. Right-click hands off to
 * SlashWaves.launch, charges durability and starts a 60-tick cooldown. Melee hits go through a
 * per-player counter in HITS, and every third hit calls chain. chain strikes up to three nearby
 * foes, chosen by GearTasks.targets and ordered by distance, for half the wielder's attack damage,
 * with spark and streak effects drawn through HerobrineFx.
 */
package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.phys.Vec3;

/**
 * The Herobrine Greatsword: a slash wave (Right-click) and lightning that chains to
 * nearby foes (every 3rd hit arcs to up to 3 more).
 */
public class HerobrineGreatswordItem extends SwordItem {

    // --- Slash wave (Right-click) ---
    public static final int WAVE_COOLDOWN_TICKS = 60;
    /**
     * Charged on every server-side wave, because launch returns nothing that is checked.
     */
    private static final int WAVE_DURABILITY_COST = 2;

    /**
     * It has 7500 uses and is repaired with crying obsidian; the extra 5 damage joins the 8 given
     * at construction.
     */
    public static final Tier TIER = new Tier() {
        @Override public int getUses() { return 7500; }
        @Override public float getSpeed() { return 9.0f; }
        @Override public float getAttackDamageBonus() { return 5.0f; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() { return BlockTags.INCORRECT_FOR_NETHERITE_TOOL; }
        @Override public int getEnchantmentValue() { return 20; }
        @Override public Ingredient getRepairIngredient() { return Ingredient.of(Items.CRYING_OBSIDIAN); }
    };

    // --- Chain lightning on every 3rd hit ---
    public static final int CHAIN_EVERY = 3;
    public static final int CHAIN_TARGETS = 3;
    /**
     * For example, an attack value of 14 gives chained hits of 7.
     */
    private static final float CHAIN_SHARE = 0.5f;
    /**
     * The box is inflated by 6 on every axis, so it is a cube; a foe near a corner can be more
     * than 6 blocks away.
     */
    private static final double CHAIN_RANGE = 6.0;

    public HerobrineGreatswordItem(Properties props) {
        // The -2.6 speed modifier gives 1.4 swings per second, slightly faster than the scythe.
        super(TIER, props.attributes(createAttributes(TIER, 8, -2.6f)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            SlashWaves.launch(sp);
            stack.hurtAndBreak(WAVE_DURABILITY_COST, player, LivingEntity.getSlotForHand(hand));
        }
        player.getCooldowns().addCooldown(this, WAVE_COOLDOWN_TICKS);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** Hit counters per attacker (weak keys so they don't leak). */
    private static final Map<Player, Integer> HITS =
            new MapMaker().weakKeys().makeMap();

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof ServerPlayer player) {
            // merge starts the count at 1 and then adds 1 per hit, counting hits on any target.
            // Hits 1 and 2 do nothing; hit 3 resets the count to 0 and chains.
            int n = HITS.merge(player, 1, Integer::sum);
            if (n >= CHAIN_EVERY) {
                HITS.put(player, 0);
                // The chain runs before the vanilla hurtEnemy bookkeeping.
                chain(player, target);
            }
        }
        return super.hurtEnemy(stack, target, attacker);
    }

    /** Lightning arcs from the struck foe to the nearest others. */
    private static void chain(ServerPlayer player, LivingEntity first) {
        ServerLevel level = player.serverLevel();
        float damage = GearTasks.attack(player) * CHAIN_SHARE;
        Vec3 from = first.getBoundingBox().getCenter();
        // Spark burst at the struck foe, then an arc to each chained foe.
        HerobrineFx.sparks(level, from, 0, 10, 0.5f, 0.25f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y, from.z,
                16, 0.3, 0.5, 0.3, 0.15);
        level.playSound(null, first.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 0.7f, 1.6f);

        List<LivingEntity> near = new ArrayList<>(GearTasks.targets(player,
                first.getBoundingBox().inflate(CHAIN_RANGE)));
        // The struck foe is removed because the melee hit has already damaged it.
        near.remove(first);
        // Sorting by squared distance puts the nearest foes first without square roots.
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(first)));
        // Strikes at most 3 foes, fewer if fewer are in range, or none if the list is empty.
        for (int i = 0; i < Math.min(CHAIN_TARGETS, near.size()); i++) {
            LivingEntity e = near.get(i);
            Vec3 to = e.getBoundingBox().getCenter();
            // Every arc starts at the first foe rather than hopping from one chained foe to the
            // next.
            HerobrineFx.streak(level, from, to, 0, 0.25f, 8);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, to.x, to.y, to.z, 10, 0.3, 0.4, 0.3, 0.1);
            // The hit result is ignored, so the effects appear even when damage is rejected.
            GearTasks.hit(player, e, damage);
        }
    }

    /**
     * Always shows the enchantment glint, enchanted or not.
     */
    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.legendarybosses.herobrine_greatsword.ability").withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("tooltip.legendarybosses.herobrine_greatsword.chain").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.legendarybosses.herobrine_greatsword.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
