// Stand-in for Minecraft's damage source factory of a level, resolving types from the registry.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    // Vanilla tags of the vanilla types, used only when the damage type registry lacks the type.
    private static final Map<ResourceKey<DamageType>, Set<TagKey<DamageType>>> VANILLA_TAGS = Map.ofEntries(
            Map.entry(DamageTypes.GENERIC_KILL, Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.FELL_OUT_OF_WORLD, Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.WITCH_RESISTANT_TO)),
            Map.entry(DamageTypes.INDIRECT_MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.WITCH_RESISTANT_TO)),
            Map.entry(DamageTypes.WITHER, Set.of(DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.EXPLOSION, Set.of(DamageTypeTags.IS_EXPLOSION)),
            Map.entry(DamageTypes.PLAYER_EXPLOSION, Set.of(DamageTypeTags.IS_EXPLOSION)),
            Map.entry(DamageTypes.ARROW, Set.of(DamageTypeTags.IS_PROJECTILE)),
            Map.entry(DamageTypes.MOB_PROJECTILE, Set.of(DamageTypeTags.IS_PROJECTILE)),
            Map.entry(DamageTypes.FIREBALL, Set.of(DamageTypeTags.IS_PROJECTILE, DamageTypeTags.IS_FIRE)),
            Map.entry(DamageTypes.UNATTRIBUTED_FIREBALL, Set.of(DamageTypeTags.IS_PROJECTILE, DamageTypeTags.IS_FIRE)),
            Map.entry(DamageTypes.WITHER_SKULL, Set.of(DamageTypeTags.IS_PROJECTILE)),
            Map.entry(DamageTypes.IN_FIRE, Set.of(DamageTypeTags.IS_FIRE, DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.ON_FIRE, Set.of(DamageTypeTags.IS_FIRE, DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.LAVA, Set.of(DamageTypeTags.IS_FIRE)),
            Map.entry(DamageTypes.FALL, Set.of(DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.DROWN, Set.of(DamageTypeTags.BYPASSES_ARMOR)),
            Map.entry(DamageTypes.IN_WALL, Set.of(DamageTypeTags.BYPASSES_ARMOR)));

    @Nullable
    private final Registry<DamageType> registry;

    public DamageSources(RegistryAccess access) {
        Registry<DamageType> r = null;
        // A missing damage type registry is caught and left null here, whereas Minecraft's
        // DamageSources lets registryOrThrow fail in its constructor.
        try {
            r = access.registryOrThrow(Registries.DAMAGE_TYPE);
        } catch (RuntimeException ignored) {
            // no damage type registry: every vanilla type falls back
        }
        this.registry = r;
    }

    public DamageSource source(ResourceKey<DamageType> key) { return source(key, null, null); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return source(key, entity, entity); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        Holder<DamageType> holder = null;
        if (registry != null) {
            holder = registry.getHolder(key).map(h -> (Holder<DamageType>) h).orElse(null);
        }
        if (holder != null) return new DamageSource(holder, direct, causing);
        // A key the registry lacks gets a direct holder of a new type named by the key's path with
        // exhaustion 0.1, whereas Minecraft throws for an unknown key.
        Holder<DamageType> plain = Holder.direct(new DamageType(key.location().getPath(), 0.1F));
        return new DamageSource(plain, direct, causing).withFallback(key, VANILLA_TAGS.getOrDefault(key, Set.of()));
    }

    /**
     * Each of these helpers builds a new DamageSource per call, whereas Minecraft builds the
     * argument-free ones once in its constructor and returns those.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource wither() { return source(DamageTypes.WITHER); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }

    public DamageSource lava() { return source(DamageTypes.LAVA); }

    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }

    public DamageSource fireball(Entity fireball, @Nullable Entity owner) {
        return owner == null ? source(DamageTypes.UNATTRIBUTED_FIREBALL, fireball) : source(DamageTypes.FIREBALL, fireball, owner);
    }

    public DamageSource witherSkull(Entity skull, Entity owner) { return source(DamageTypes.WITHER_SKULL, skull, owner); }

    public DamageSource fireworks(Entity rocket, @Nullable Entity owner) { return source(DamageTypes.FIREWORKS, rocket, owner); }

    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource explosion(@Nullable Vec3 at) {
        return new DamageSource(source(DamageTypes.EXPLOSION).typeHolder(), at);
    }
}
