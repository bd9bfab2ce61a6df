// Stand-in for the client half of mod loading and of joining a world: posts the client setup events
// on the mod bus in the game's order (key mappings, layer definitions, renderers, layers, particle
// providers, client extensions) and builds the renderers; join/leave set the client's level, player
// and connection and post the login/logout events; joining builds the creative tabs' contents.
package net.neoforged.neoforge.client;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientStartup {
    private ClientStartup() {}

    /** The client setup events, posted on the mod bus; what they register lands in the client. */
    public static void run(IEventBus modBus) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();

        modBus.post(new RegisterKeyMappingsEvent(mc.options));

        EntityRenderersEvent.RegisterLayerDefinitions layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.getLayers().forEach((location, definition) -> dispatcher.getEntityModels().register(location, definition.get()));

        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        EntityRendererProvider<ArmorStand> armorStand = ArmorStandRenderer::new;
        providers.put(EntityType.ARMOR_STAND, armorStand);
        providers.putAll(renderers.getRenderers());
        dispatcher.createRenderers(providers);
        EntityRendererProvider.Context context = dispatcher.context();
        dispatcher.playerRenderers().put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        dispatcher.playerRenderers().put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.renderers(), dispatcher.playerRenderers(), context));

        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        ClientExtensionsManager.items().clear();
        modBus.post(new RegisterClientExtensionsEvent());
    }

    /**
     * The client joins a world: level, player and connection are set; the server is the integrated
     * one when given (null for a remote server); LoggingIn is posted.
     */
    public static void join(ClientLevel level, LocalPlayer player, ClientPacketListener connection, MinecraftServer integratedServer) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = level;
        mc.player = player;
        mc.setConnection(connection);
        mc.setSingleplayerServer(integratedServer);
        mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection));
        CreativeModeTabs.tryRebuildTabContents(player.hasPermissions(2), level.registryAccess());
    }

    /** The client leaves its world: LoggingOut is posted, then level, player, connection and server are cleared. */
    public static void leave() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player, mc.getConnection()));
        mc.level = null;
        mc.player = null;
        mc.setConnection(null);
        mc.setSingleplayerServer(null);
        mc.bossEvents.clear();
    }
}
