// Stand-in for Minecraft's item: the shared, stateless type behind item stacks, with its hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    /** The prototype components every new stack of this item starts from. */
    private final Map<DataComponentType<?>, Object> components;
    private final boolean fireResistant;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = new HashMap<>(properties.components);
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item asItem() { return this; }

    /** The item that places this block, AIR when none. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T getDefaultComponent(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public int getDefaultMaxStackSize() {
        Integer size = (Integer) components.get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    /** The item's own attribute modifiers (NeoForge passes the stack). */
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        ItemAttributeModifiers mods = (ItemAttributeModifiers) components.get(DataComponents.ATTRIBUTE_MODIFIERS);
        return mods == null ? ItemAttributeModifiers.EMPTY : mods;
    }

    public boolean isFireResistant() { return fireResistant; }

    // ---- identity

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location()).orElse(null);
            // Unregistered items get this placeholder, uncached; Minecraft's defaulted registry
            // would yield the air item's id.
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location().toString())
                .orElse(getClass().getSimpleName());
    }

    // ---- hooks the game calls and subclasses override

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes: food is never eaten here, while Minecraft starts using an item with food
        // when the player can eat it.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** The item used on a block (after the block itself did not take the click). */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {}

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}

    /**
     * Minecraft damages an item with a tool component here when the block is not instant-break;
     * the stub never does.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        return false;
    }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }

    /**
     * Ignores any tool component, which Minecraft reads for the mining speed.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void onCraftedBy(ItemStack stack, Level level, Player player) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    public boolean isEnchantable(ItemStack stack) { return stack.getMaxStackSize() == 1 && stack.has(DataComponents.MAX_DAMAGE); }

    public int getEnchantmentValue() { return 0; }

    /** NeoForge: the actions (ItemAbility) this item can perform. */
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }

    // ---- nested types

    /** What a tooltip may consult: the registries and the level's tick rate. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        default HolderLookup.Provider registries() { return null; }

        default float tickRate() { return 20.0F; }

        static TooltipContext of(Level level) {
            if (level == null) return EMPTY;
            // Only registries come from the level; the tick rate stays 20, where Minecraft reads
            // the level's tick rate.
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() { return level.registryAccess(); }
            };
        }
    }

    /** Builder for an item's prototype components and flags. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        boolean fireResistant;

        public Properties() {
            // Minecraft also seeds empty lore, empty enchantments and a zero repair cost, which
            // items made here lack.
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.put(DataComponents.RARITY, Rarity.COMMON);
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            if (components.containsKey(DataComponents.MAX_DAMAGE) && size > 1) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        /**
         * Kept as a flag, not the fire-resistant data component Minecraft sets, so the item's
         * components never include it.
         */
        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }
    }
}
