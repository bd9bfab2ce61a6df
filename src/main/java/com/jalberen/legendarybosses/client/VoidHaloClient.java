/*
 * Handles a rebindable ability key and attaches this mod's extra render layers. Each client tick
 * drains the key's queued presses and passes each one to LegendAbilityHud.fire for the local
 * player. The nested Registration class listens on the mod bus, where key registration and
 * renderer layer setup are sent. It registers the key and adds halo, hood-cloak and gear layers to
 * every player skin renderer, plus halo and gear layers to the armor stand renderer.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.client.renderer.HoodCloakLayer;
import com.jalberen.legendarybosses.client.renderer.LegendGearLayer;
import com.jalberen.legendarybosses.client.renderer.VoidHaloLayer;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class VoidHaloClient {
    /** The halo ability key (bindable, default R). */
    public static final KeyMapping KEY = new KeyMapping("key.legendarybosses.null_halo", InputConstants.KEY_R,
        "key.categories.legendarybosses");

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Draining in a loop fires once per press, even when several presses land in one tick.
        while (KEY.consumeClick()) {
            // With no player, presses are still consumed and dropped, so they do not fire later
            // once a player exists.
            if (player == null) {
                continue;
            }
            LegendAbilityHud.fire(player);
        }
    }

    /**
     * Separate from the outer class because these events arrive on the mod bus, while the tick
     * event uses the game bus.
     */
    @EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }

        /**
         * Raw casts let the generic layer types accept the concrete renderers.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Each skin model has its own renderer, so each one needs its own layer instances.
            for (PlayerSkin.Model skin : event.getSkins()) {
                PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
                if (renderer != null) {
                    renderer.addLayer(new VoidHaloLayer<>((RenderLayerParent) renderer));
                    renderer.addLayer(new HoodCloakLayer<>((RenderLayerParent) renderer, event.getEntityModels()));
                    renderer.addLayer(new LegendGearLayer<>((RenderLayerParent) renderer));
                }
            }
            // The armor stand gets the halo and gear layers but not the hood cloak.
            ArmorStandRenderer stand = (ArmorStandRenderer) event.getRenderer(EntityType.ARMOR_STAND);
            if (stand != null) {
                stand.addLayer(new VoidHaloLayer<>((RenderLayerParent) stand));
                stand.addLayer(new LegendGearLayer<>((RenderLayerParent) stand));
            }
        }

        private Registration() {
        }
    }

    private VoidHaloClient() {
    }
}
