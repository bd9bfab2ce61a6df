// Stand-in for Minecraft's entity type: factory, category, size, fire immunity, tags, builder.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LargeFireball> FIREBALL = vanilla("fireball", LargeFireball::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final EntityType<SmallFireball> SMALL_FIREBALL = vanilla("small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<WitherSkull> WITHER_SKULL = vanilla("wither_skull", WitherSkull::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = vanilla("firework_rocket", FireworkRocketEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, EntityTypeTags.UNDEAD);
    /**
     * No fireImmune() is applied, so this type answers false, unlike Minecraft's wither skeleton,
     * which is fire immune.
     */
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = vanilla("wither_skeleton", WitherSkeleton::new, MobCategory.MONSTER, 0.7F, 2.4F, EntityTypeTags.UNDEAD);
    /**
     * With no eye height given, it comes out as 0.85 × 1.8 = 1.53, unlike Minecraft's player type
     * at 1.62.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player", (type, level) -> null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<SkeletonHorse> SKELETON_HORSE = vanilla("skeleton_horse", SkeletonHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F, EntityTypeTags.UNDEAD);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
    private final String name;
    private ResourceLocation vanillaKey;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      boolean canSummon, int clientTrackingRange, int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /**
     * Each type built here keeps the builder's tracking range 5 and update interval 3, where
     * Minecraft sets them per type, such as 32 and 2 for players.
     */
    @SafeVarargs
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category,
                                                            float w, float h, TagKey<EntityType<?>>... tags) {
        EntityType<T> type = Builder.of(factory, category).sized(w, h).build(name);
        type.vanillaKey = ResourceLocation.withDefaultNamespace(name);
        for (TagKey<EntityType<?>> t : tags) type.tags.add(t);
        net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, type.vanillaKey, type);
        return type;
    }

    @Nullable
    public T create(Level level) {
        // The level's enabled feature flags go unchecked here, unlike Minecraft, which returns
        // null for a type the level has not enabled.
        if (factory == null) return null;
        return factory.create(this, level);
    }

    /** An entity from its saved tag (as a chunk loads it): the type named by "id", then the rest of the tag. */
    public static java.util.Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null ? null : type.create(level);
        if (entity != null) entity.load(tag);
        return java.util.Optional.ofNullable(entity);
    }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public boolean fireImmune() { return fireImmune; }

    public boolean canSummon() { return canSummon; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag) || BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    /**
     * Minecraft's entity types have no such method, since their tags come from loaded tag data;
     * here tags live on the type and is checks them first.
     */
    public void addTag(TagKey<EntityType<?>> tag) { tags.add(tag); }

    /** The registered id; a type never registered answers with the name it was built with. */
    public static ResourceLocation getKey(EntityType<?> type) {
        if (BuiltInRegistries.ENTITY_TYPE.getResourceKey(type).isPresent()) return BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Unregistered types fall back to their own name here, unlike Minecraft, whose defaulted
        // entity registry answers with pig.
        if (type.vanillaKey != null) return type.vanillaKey;
        return ResourceLocation.withDefaultNamespace(type.name);
    }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return "EntityType[" + name + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean canSummon = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, dimensions, fireImmune, canSummon, clientTrackingRange, updateInterval, name);
        }
    }
}
