package com.jalberen.legendarybosses.api;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * A Legend's rank, damage scaling, colour, material and optional boss-bar
 * treatment. Built through {@link #builder(int)}; profiles are immutable.
 */
public final class LegendProfile {

    /** Visual effect family for the custom boss bar. */
    public enum BarFx {
        MOTES,
        EMBERS,
        DELETION,
        SPARKLES,
        SOUL,
        LAVA
    }

    private final int rank;
    private final double damageFactor;
    private final double heavyCap;
    private final ChatFormatting color;
    @Nullable private final Supplier<? extends Item> material;
    @Nullable private final ResourceLocation barTexture;
    private final float barScroll;
    private final BarFx barFx;
    private final int[] barAccents;

    private LegendProfile(Builder b) {
        this.rank = b.rank;
        this.damageFactor = b.damageFactor;
        this.heavyCap = b.heavyCap;
        this.color = b.color;
        this.material = b.material;
        this.barTexture = b.barTexture;
        this.barScroll = b.barScroll;
        this.barFx = b.barFx;
        // Copied so the built profile shares no array with its builder.
        this.barAccents = b.barAccents.clone();
    }

    /** @param rank position in the Legend rank order; must not be negative. */
    public static Builder builder(int rank) { return new Builder(rank); }

    public int rank() { return rank; }
    public double damageFactor() { return damageFactor; }
    public double heavyCap() { return heavyCap; }

    public ChatFormatting color() { return color; }

    /** The profile's material item, or null if none was set. */
    @Nullable
    public Item material() { return material != null ? material.get() : null; }

    /** The custom boss bar's texture, or null if none was set. */
    @Nullable
    public ResourceLocation barTexture() { return barTexture; }

    /** Boss-bar scroll speed. */
    public float barScroll() { return barScroll; }

    public BarFx barFx() { return barFx; }

    /** Per-phase (1..3) accent colours; returns a copy. */
    public int[] barAccents() { return barAccents.clone(); }

    public static final class Builder {
        private final int rank;
        private double damageFactor = 1.0;
        /**
         * Defaults apply when damage() is never called.
         */
        private double heavyCap = 1.85;
        private ChatFormatting color = ChatFormatting.GRAY;
        @Nullable private Supplier<? extends Item> material;
        @Nullable private ResourceLocation barTexture;
        private float barScroll = 0.5f;
        private BarFx barFx = BarFx.MOTES;
        /**
         * Without bossBar(), all three phases use white.
         */
        private int[] barAccents = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF};

        private Builder(int rank) {
            // Rank 0 is accepted; only negative ranks are rejected.
            if (rank < 0) throw new IllegalArgumentException("Legend rank can't be negative: " + rank);
            this.rank = rank;
        }

        /**
         * Neither value is range-checked.
         */
        public Builder damage(double factor, double heavyCap) {
            this.damageFactor = factor;
            this.heavyCap = heavyCap;
            return this;
        }

        public Builder color(ChatFormatting color) { this.color = color; return this; }

        public Builder material(Supplier<? extends Item> material) { this.material = material; return this; }

        /**
         * Set the boss-bar texture, scroll speed, effect family and the three
         * per-phase accent colours.
         */
        public Builder bossBar(ResourceLocation bandTexture, float bandScroll, BarFx fx,
                               int accent1, int accent2, int accent3) {
            this.barTexture = bandTexture;
            this.barScroll = bandScroll;
            this.barFx = fx;
            // A fresh array per call, so repeated bossBar() calls never alias each other.
            this.barAccents = new int[] {accent1, accent2, accent3};
            return this;
        }

        public LegendProfile build() { return new LegendProfile(this); }
    }
}
