// Stand-in for Minecraft's damage source: type holder, direct and causing entity, position.
package net.minecraft.world.damagesource;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Vec3 damageSourcePosition;
    // Key and tags of a vanilla type that the damage type registry did not hold (see DamageSources).
    @Nullable
    private ResourceKey<DamageType> fallbackKey;
    private Set<TagKey<DamageType>> fallbackTags = Set.of();

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        @Nullable Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }

    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    DamageSource withFallback(ResourceKey<DamageType> key, Set<TagKey<DamageType>> tags) {
        this.fallbackKey = key;
        this.fallbackTags = tags;
        return this;
    }

    public Holder<DamageType> typeHolder() { return type; }

    public DamageType type() { return type.value(); }

    public String getMsgId() { return type().msgId(); }

    @Nullable
    public Entity getEntity() { return causingEntity; }

    @Nullable
    public Entity getDirectEntity() { return directEntity; }

    public boolean isDirect() { return causingEntity == directEntity; }

    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public boolean is(TagKey<DamageType> tag) { return fallbackTags.contains(tag) || type.is(tag); }

    public boolean is(ResourceKey<DamageType> key) { return key.equals(fallbackKey) || type.is(key); }

    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String base = "death.attack." + getMsgId();
        // In Minecraft, an entity source gives the base key with that entity as the second
        // argument (".item" when the weapon has a custom name), and ".player" is used only when no
        // entity is set and the victim has a kill credit; here any entity gives ".player" and kill
        // credit is never looked at.
        Entity credit = causingEntity != null ? causingEntity : directEntity;
        return credit != null
                ? Component.translatable(base + ".player", killed.getDisplayName(), credit.getDisplayName())
                : Component.translatable(base, killed.getDisplayName());
    }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
