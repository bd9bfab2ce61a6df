// Stand-in for Minecraft's item stack: an item, a count and a patch of data components over the item's own.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Holds an item, a count and a map of overrides over the item's default components, where a marker
 * object records a default that was removed. Reads fall through the overrides to the item, and the
 * NBT and network forms carry only the overrides.
 */
public final class ItemStack {
    /** Marks a component removed from the item's prototype. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Item id, count and the saved components; a count of 0 stands for the empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ItemStack decode(RegistryFriendlyByteBuf buf) {
                    int count = buf.readVarInt();
                    if (count <= 0) return EMPTY;
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
                    ItemStack stack = new ItemStack(item, count);
                    stack.loadPatch(buf.readNbt());
                    return stack;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
                    if (stack.isEmpty()) {
                        buf.writeVarInt(0);
                        return;
                    }
                    buf.writeVarInt(stack.getCount());
                    // The item id goes out as text and the components as an NBT tag, while the
                    // game sends a numeric registry id and an encoded component patch, so this
                    // byte layout differs from the game's.
                    buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                    buf.writeNbt(stack.savePatch());
                }
            };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ItemStack decode(RegistryFriendlyByteBuf buf) {
                    ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                    if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                    return stack;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
                    if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                    OPTIONAL_STREAM_CODEC.encode(buf, stack);
                }
            };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    // ---- item and count

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player && player.getAbilities().instabuild)) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.patch.putAll(patch);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public boolean is(Item other) { return getItem() == other; }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // A stack counted as empty reads no components here, even one with an item and a count of
        // 0, while the game reads a stack's components whatever its count.
        if (isEmpty()) return null;
        Object value = patch.get(type);
        if (value == REMOVED) return null;
        if (value != null) return (T) value;
        return item.getDefaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets the value (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (item == null) return null;
        @SuppressWarnings("unchecked")
        T previous = (T) get((DataComponentType<?>) type);
        Object prototype = item.getDefaultComponent(type);
        if (value == null) {
            if (prototype != null) patch.put(type, REMOVED);
            else patch.remove(type);
        } else if (value.equals(prototype)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        set(type, null);
        return previous;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    /** True when the stack carries a component patch of its own. */
    public boolean isComponentsPatchEmpty() { return patch.isEmpty(); }

    // ---- names and looks

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /**
     * Rarity comes only from the component, while the game raises common and uncommon to rare, and
     * rare to epic, for an enchanted stack.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public boolean hasFoil() {
        Boolean forced = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return forced != null ? forced : getItem().isFoil(this);
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    /** The name line, the item's own lines, then ItemTooltipEvent's edits. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and the item's own lines are built, while the game also adds enchantment,
        // attribute, lore and advanced-mode lines before posting the event.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    // ---- durability

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0)); }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Adds damage unless the holder is a creative player; at full damage calls onBreak and removes one. */
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        // isDamageableItem here ignores the unbreakable component, and the amount is not reduced
        // by Unbreaking, while the game does both before adding damage.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel serverLevel) {
            // The break callback does nothing and the slot is unused, while the game hands the
            // broken item and slot to the entity's broken-equipment handling.
            hurtAndBreak(amount, serverLevel, entity, broken -> {});
        }
    }

    // ---- attribute modifiers

    /** The stack's own modifiers, else the item's, then adjusted by ItemAttributeModifierEvent. */
    public ItemAttributeModifiers getAttributeModifiers() {
        if (isEmpty()) return ItemAttributeModifiers.EMPTY;
        Object own = patch.get(DataComponents.ATTRIBUTE_MODIFIERS);
        ItemAttributeModifiers base;
        if (own instanceof ItemAttributeModifiers mods) base = mods;
        else if (own == REMOVED) base = ItemAttributeModifiers.EMPTY;
        else base = item.getDefaultAttributeModifiers(this);
        List<ItemAttributeModifierEvent.Entry> entries = new ArrayList<>();
        for (ItemAttributeModifiers.Entry e : base.modifiers()) {
            entries.add(new ItemAttributeModifierEvent.Entry(e.attribute(), e.modifier(), e.slot()));
        }
        ItemAttributeModifierEvent event = new ItemAttributeModifierEvent(this, entries);
        NeoForge.EVENT_BUS.post(event);
        ItemAttributeModifiers.Builder out = ItemAttributeModifiers.builder();
        for (ItemAttributeModifierEvent.Entry e : event.getModifiers()) out.add(e.attribute(), e.modifier(), e.slot());
        return out.build();
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the stack's attribute modifiers are visited, while the game also visits modifiers
        // granted by its enchantments.
        getAttributeModifiers().forEach(slot, action);
    }

    // ---- calls the game makes on the held stack, passed to the item

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Goes straight to the item, without the game's adventure-mode placement check or
        // item-used statistic.
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) {
        // No item-used statistic is awarded after a hit, unlike the game.
        boolean hit = getItem().hurtEnemy(this, target, attacker);
        return hit;
    }

    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) { getItem().postHurtEnemy(this, target, attacker); }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    /**
     * The amount is ignored, while the game awards the crafted-item statistic by it.
     */
    public void onCraftedBy(Level level, Player player, int amount) { getItem().onCraftedBy(this, level, player); }

    /** NeoForge: the slot an equipable item goes to, null for others. */
    public EquipmentSlot getEquipmentSlot() {
        Equipable equipable = Equipable.get(this);
        return equipable == null ? null : equipable.getEquipmentSlot();
    }

    /** NeoForge: whether the item can do the action (e.g. block like a shield). */
    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    public Entity getEntityRepresentation() { return entityRepresentation; }

    public void setEntityRepresentation(Entity entity) { this.entityRepresentation = entity; }

    // ---- comparison

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    // ---- NBT

    /** {id, count, components}: the components that differ from the item's own, removed ones as "!name". */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = savePatch();
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    public Tag save(HolderLookup.Provider registries, Tag into) {
        CompoundTag out = (CompoundTag) save(registries);
        if (into instanceof CompoundTag target) {
            for (String key : out.getAllKeys()) target.put(key, out.get(key));
            return target;
        }
        return out;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        stack.loadPatch(c.getCompound("components"));
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag savePatch() {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            DataComponentType type = e.getKey();
            if (e.getValue() == REMOVED) out.put("!" + type.name(), new CompoundTag());
            else if (type.isPersistent()) out.put(type.name(), type.saveValue(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadPatch(CompoundTag tag) {
        if (tag == null) return;
        for (String key : tag.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType type = DataComponentTypeLookup.byName(removed ? key.substring(1) : key);
            if (type == null) continue;
            if (removed) set(type, null);
            else if (type.isPersistent()) set(type, type.loadValue(tag.get(key)));
        }
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    /** Finds the component types declared in DataComponents by their name. */
    private static final class DataComponentTypeLookup {
        private static final Map<String, DataComponentType<?>> BY_NAME = new HashMap<>();

        static {
            for (java.lang.reflect.Field f : DataComponents.class.getFields()) {
                try {
                    if (f.get(null) instanceof DataComponentType<?> t) BY_NAME.put(t.name(), t);
                } catch (IllegalAccessException ignored) {
                    // public static fields only
                }
            }
        }

        static DataComponentType<?> byName(String name) { return BY_NAME.get(name); }
    }
}
