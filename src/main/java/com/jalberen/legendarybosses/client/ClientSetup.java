/*
 * Registers client-only rendering hooks on the mod event bus: a renderer factory for each mod
 * entity type, a client extension for one item, and providers for two particle types. Each handler
 * runs when the event bus fires its registration event during client startup. Registry entries are
 * resolved with get() inside the handlers, at that time, rather than when the class loads.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.client.fx.HerobrineFxParticles;
import com.jalberen.legendarybosses.client.fx.NaeusFxParticles;
import com.jalberen.legendarybosses.client.renderer.BedrockSkullRenderer;
import com.jalberen.legendarybosses.client.renderer.BlackBoneGeoRenderer;
import com.jalberen.legendarybosses.client.renderer.DreadSkeletonRenderer;
import com.jalberen.legendarybosses.client.renderer.Entity303GeoRenderer;
import com.jalberen.legendarybosses.client.renderer.HerobrineGeoRenderer;
import com.jalberen.legendarybosses.client.renderer.MonumentStatueRenderer;
import com.jalberen.legendarybosses.client.renderer.NaeusGeoRenderer;
import com.jalberen.legendarybosses.client.renderer.NaeusGraspRenderer;
import com.jalberen.legendarybosses.client.renderer.NotchGeoRenderer;
import com.jalberen.legendarybosses.client.renderer.NullGeoRenderer;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.registry.ModParticles;

import net.minecraft.client.renderer.entity.WitherSkeletonRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only registration of entity renderers, item client extensions and particle providers.
 */
@EventBusSubscriber(modid = "legendarybosses", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ClientSetup() {}

    /**
     * Every entity type needs a renderer here, or the client cannot draw it.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each method reference acts as a renderer factory that the game calls later with a
        // renderer context, so no renderer is built inside this handler.
        event.registerEntityRenderer(ModEntityTypes.HEROBRINE.get(), HerobrineGeoRenderer::new);
        // boss, clone and mini are distinct factory methods, one per entity type, so each type can
        // get its own setup from the one renderer class.
        event.registerEntityRenderer(ModEntityTypes.ENTITY_303.get(), Entity303GeoRenderer::boss);
        // The clone and mini variants share the 303 renderer class.
        event.registerEntityRenderer(ModEntityTypes.ENTITY_303_CLONE.get(), Entity303GeoRenderer::clone);
        event.registerEntityRenderer(ModEntityTypes.ENTITY_303_MINI.get(), Entity303GeoRenderer::mini);
        event.registerEntityRenderer(ModEntityTypes.NULL.get(), NullGeoRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.NOTCH.get(), NotchGeoRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.NAEUS.get(), NaeusGeoRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.DREAD_SKELETON.get(), DreadSkeletonRenderer::new);
        // The guard uses the vanilla wither skeleton renderer.
        event.registerEntityRenderer(ModEntityTypes.BLACKBONE_GUARD.get(), WitherSkeletonRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.NAEUS_GRASP.get(), NaeusGraspRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.BLACKBONE.get(), BlackBoneGeoRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.BEDROCK_SKULL.get(), BedrockSkullRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.MONUMENT_STATUE.get(), MonumentStatueRenderer::new);
    }

    /**
     * The shared hand-pose instance is attached to exactly one item.
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Custom hand pose for the Dread Blade.
        event.registerItem(DreadBladeHandPose.INSTANCE, ModItems.DREAD_BLADE.get());
    }

    /**
     * registerSpecial takes a ready provider object instead of a factory built from a sprite set.
     */
    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // A new provider instance is made for each particle type; they are not shared.
        event.registerSpecial(ModParticles.HEROBRINE_FX.get(), new HerobrineFxParticles.Provider());
        event.registerSpecial(ModParticles.NAEUS_FX.get(), new NaeusFxParticles.Provider());
    }
}
