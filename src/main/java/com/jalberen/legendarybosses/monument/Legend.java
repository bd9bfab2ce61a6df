package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.domain.CorruptedServerDomain;
import com.jalberen.legendarybosses.monument.domain.CreationDomain;
import com.jalberen.legendarybosses.monument.domain.DeletionDomain;
import com.jalberen.legendarybosses.monument.domain.Domain;
import com.jalberen.legendarybosses.monument.domain.GraveyardDomain;
import com.jalberen.legendarybosses.monument.domain.StormShrineDomain;
import com.jalberen.legendarybosses.monument.domain.WitherCampDomain;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The six legends the monument commemorates, each placed at an angle around the center (degrees,
 * Minecraft convention: 0 = +X/"east", 90 = +Z/"south").
 */
public enum Legend {
    /**
     * The five legends with alcoves sit 72° apart (-18, 54, 126, 198, -90 = 270), and the entrance
     * at 90° falls midway between ENTITY_303 and NULL. The last two values are the keystone item
     * and how many of it the statue asks for.
     */
    HEROBRINE   ("herobrine",  -18.0f, ChatFormatting.RED,         () -> ModEntityTypes.HEROBRINE.get(),    () -> LBConfig.HEROBRINE, StormShrineDomain::new, Items.GOLD_BLOCK, 4),
    ENTITY_303  ("entity_303",  54.0f, ChatFormatting.DARK_RED,    () -> ModEntityTypes.ENTITY_303.get(),   () -> LBConfig.ENTITY_303, CorruptedServerDomain::new, Items.REDSTONE_BLOCK, 4),
    NULL        ("null",      126.0f, ChatFormatting.DARK_GRAY,   () -> ModEntityTypes.NULL.get(),        () -> LBConfig.NULL, DeletionDomain::new, Items.NAME_TAG, 1),
    NAEUS       ("naeus",     198.0f, ChatFormatting.DARK_PURPLE, () -> ModEntityTypes.NAEUS.get(),       () -> LBConfig.NAEUS, GraveyardDomain::new, Items.BONE_BLOCK, 4),
    NOTCH       ("notch",    -90.0f, ChatFormatting.GOLD,         () -> ModEntityTypes.NOTCH.get(),        () -> LBConfig.NOTCH, CreationDomain::new, Items.ENCHANTED_GOLDEN_APPLE, 1),
    /**
     * BLACKBONE's angle is not used to place its statue, which stands in the pit under the center.
     */
    BLACKBONE      ("blackbone",      0.0f, ChatFormatting.RED,        () -> ModEntityTypes.BLACKBONE.get(),     () -> LBConfig.BLACKBONE, WitherCampDomain::new, Items.WITHER_SKELETON_SKULL, 1);

    /** An item and how many of it a legend's statue asks for. */
    public record Offering(Item item, int count) {}

    private final String id;
    private final float angle;
    private final ChatFormatting color;
    /**
     * Suppliers defer reading the entity registry and config until called, rather than doing it
     * when the enum is initialised.
     */
    private final Supplier<EntityType<? extends AbstractLegendBoss>> type;
    private final Supplier<LBConfig.Boss> config;
    private final Function<MonumentTrial, Domain> domain;
    private final List<Offering> offerings;

    Legend(String id, float angle, ChatFormatting color,
           Supplier<EntityType<? extends AbstractLegendBoss>> type, Supplier<LBConfig.Boss> config,
           Function<MonumentTrial, Domain> domain,
           Item keystone, int keystoneCount) {
        this.id = id;
        this.angle = angle;
        this.color = color;
        this.type = type;
        this.config = config;
        this.domain = domain;
        // shared offerings first, then this legend's own keystone
        this.offerings = List.of(
                new Offering(Items.TOTEM_OF_UNDYING, 1),
                new Offering(Items.GOLDEN_APPLE, 2),
                new Offering(keystone, keystoneCount));
    }

    public String id() { return id; }

    public float angle() { return angle; }

    public ChatFormatting color() { return color; }

    public EntityType<? extends AbstractLegendBoss> entityType() { return type.get(); }

    /** Whether this legend's config switch is on. */
    public boolean enabled() { return config.get().enabled.get(); }

    public List<Offering> offerings() { return offerings; }

    /** A fresh domain for the given trial. */
    public Domain createDomain(MonumentTrial trial) {
        // Each call builds a new Domain, so no domain is shared between trials.
        return domain.apply(trial);
    }

    /** The legend's translated name. */
    public MutableComponent displayName() {
        // For example, ENTITY_303 gives the key "entity.legendarybosses.entity_303".
        return Component.translatable("entity.legendarybosses." + id);
    }

    /** Whether this legend takes part in guarding the Final; Notch and BLACKBONE do not. */
    public boolean guardsTheFinal() {
        return this != NOTCH && this != BLACKBONE;
    }

    /** Whether this legend has an alcove for its statue. BLACKBONE's statue lies in a pit under the center instead. */
    public boolean hasAlcove() {
        return this != BLACKBONE;
    }

    /** Legend with the given id, or null. */
    @Nullable
    public static Legend byId(String id) {
        // This is a linear, case-sensitive match; a null id matches nothing and yields null.
        for (Legend l : values()) if (l.id.equals(id)) return l;
        return null;
    }
}
