/*
 * Boots one client-side game for the whole class and checks how the client setup is wired. Each
 * mod entity type must have a renderer, and the GeckoLib ones must return model, texture and
 * animation locations from the matching folders. Each player skin renderer must carry the three
 * custom layers, the Dread Blade's hand transform must apply only while the blade is in use, and
 * particle options must produce a particle for every kind except CANCEL. All tests share the
 * static game and the Minecraft singleton, so a held item or using state left by one test carries
 * into the next.
 */
package com.jalberen.legendarybosses.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.renderer.HoodCloakLayer;
import com.jalberen.legendarybosses.client.renderer.LegendGearLayer;
import com.jalberen.legendarybosses.client.renderer.VoidHaloLayer;
import com.jalberen.legendarybosses.particle.HerobrineFxOptions;
import com.jalberen.legendarybosses.particle.NaeusFxOptions;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import host.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** J71–J73: the client setup gives every entity type its renderer and the players their layers; the Dread Blade's hand pose; the fx particles. */
class ClientRenderersTest {
    /**
     * Booted once before all tests and stopped after them, so every test runs in the same world
     * and on the same players.
     */
    private static Start game;
    private static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // The temp directory serves as the game directory; with Dist.CLIENT the tests can use the
        // client level, the local player and the particle engine.
        game = Start.boot(dir, Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyEntityTypeHasItsRendererAndEveryGeoModelAnswersItsLocations() {
        // Counts only the renderers that are GeckoLib renderers; the total is checked against six
        // after the loop.
        int geo = 0;
        for (DeferredHolder<EntityType<?>, ? extends EntityType<?>> type : ModEntityTypes.ENTITY_TYPES.getEntries()) {
            // Raw types let a renderer looked up by a wildcard entity type be handed a plain
            // Entity, which is why the method suppresses the unchecked and rawtypes warnings.
            EntityRenderer renderer = mc.getEntityRenderDispatcher().renderers().get(type.get());
            assertNotNull(renderer, type.getId() + " has no renderer");
            // For any other renderer it is enough that one exists.
            if (!(renderer instanceof GeoEntityRenderer geoRenderer)) continue;
            // A fresh entity in the client level is needed because the GeoModel answers each
            // location for a given animatable.
            Entity entity = type.get().create(game.clientLevel);
            GeoModel model = geoRenderer.getGeoModel();
            // The array order lines up with folders below: model to geo/, texture to textures/,
            // animation to animations/.
            ResourceLocation[] locations = {model.getModelResource((GeoAnimatable) entity), model.getTextureResource((GeoAnimatable) entity),
                    model.getAnimationResource((GeoAnimatable) entity)};
            String[] folders = {"geo/", "textures/", "animations/"};
            for (int i = 0; i < 3; i++) {
                // The type id is the failure message, so a failure names the entity type.
                assertEquals("legendarybosses", locations[i].getNamespace(), type.getId().toString());
                assertTrue(locations[i].getPath().startsWith(folders[i]), type.getId() + ": " + locations[i]);
            }
            // The renderer's own texture lookup must agree with the model's texture resource.
            assertEquals(locations[1], geoRenderer.getTextureLocation(entity));
            geo++;
        }
        // At least six rather than exactly six, so more GeckoLib types still pass.
        assertTrue(geo >= 6, "the six legends are GeckoLib models: " + geo);

        // Each PlayerSkin.Model value has its own renderer in playerRenderers, so each one is
        // checked on its own.
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            List<Class<?>> layers = new ArrayList<>();
            ((LivingEntityRenderer<?, ?>) mc.getEntityRenderDispatcher().playerRenderers().get(skin)).layers()
                    .forEach(layer -> layers.add(layer.getClass()));
            // Layers are compared by class; their order and any other layers do not matter.
            assertTrue(layers.containsAll(List.of(VoidHaloLayer.class, HoodCloakLayer.class, LegendGearLayer.class)), skin + ": " + layers);
        }
    }

    @Test
    void theDreadBladeIsRaisedOnlyWhileItIsBeingUsed() {
        // The client extension registered for the item must be this very singleton, not merely an
        // equal object.
        assertSame(DreadBladeHandPose.INSTANCE, ClientExtensionsManager.items().get(ModItems.DREAD_BLADE.get()));
        // The blade goes into the server player's hand; one tick lets it reach the local player,
        // whose stack is then read.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DREAD_BLADE.get()));
        game.tick(1);
        ItemStack blade = game.localPlayer.getMainHandItem();
        PoseStack pose = new PoseStack();
        // Returns false while the item is not in use.
        assertFalse(DreadBladeHandPose.INSTANCE.applyForgeHandTransform(pose, game.localPlayer, HumanoidArm.RIGHT, blade, 0F, 0F, 0F));

        game.localPlayer.startUsingItem(InteractionHand.MAIN_HAND);
        // Twelve local ticks of use are enough to reach the fully raised values checked below.
        for (int i = 0; i < 12; i++) game.localPlayer.tick();
        assertTrue(DreadBladeHandPose.INSTANCE.applyForgeHandTransform(pose, game.localPlayer, HumanoidArm.RIGHT, blade, 0F, 0F, 0F));
        // m30, m31 and m32 are the translation part of the JOML matrix.
        Matrix4f m = pose.last().pose();
        // Fully raised: moved to (0.26, -0.32, -0.64) and turned 64 degrees about Z.
        assertEquals(0.26F, m.m30(), 1e-4);
        assertEquals(-0.32F, m.m31(), 1e-4);
        assertEquals(-0.64F, m.m32(), 1e-4);
        // The left arm with a fresh stack returns false even while the blade is in use.
        assertFalse(DreadBladeHandPose.INSTANCE.applyForgeHandTransform(new PoseStack(), game.localPlayer, HumanoidArm.LEFT, blade, 0F, 0F, 0F),
                "the other arm keeps its pose");
        // Leaves the shared local player no longer using the item.
        game.localPlayer.stopUsingItem();
    }

    @Test
    void theFxProvidersMakeAParticleForEveryKindButCancel() {
        for (HerobrineFxOptions.Kind kind : HerobrineFxOptions.Kind.values()) {
            // The count is taken before each add, so each kind is judged only by whether the list
            // grew.
            int before = mc.particleEngine.particles().size();
            game.clientLevel.addParticle(new HerobrineFxOptions(kind, 0, -1, 1F, 1F, 1F, 1F, 1F, 1F, 1F), 0.5, -59, 0.5, 0, 0, 0);
            // A boolean check: for CANCEL the particle count must not grow, and for every other
            // kind it must.
            assertEquals(kind != HerobrineFxOptions.Kind.CANCEL, mc.particleEngine.particles().size() > before, kind.toString());
        }
        for (NaeusFxOptions.Kind kind : NaeusFxOptions.Kind.values()) {
            int before = mc.particleEngine.particles().size();
            // NaeusFxOptions takes one more float than HerobrineFxOptions.
            game.clientLevel.addParticle(new NaeusFxOptions(kind, 0, -1, 1F, 1F, 1F, 1F, 1F, 1F, 1F, 1F), 0.5, -59, 0.5, 0, 0, 0);
            assertEquals(kind != NaeusFxOptions.Kind.CANCEL, mc.particleEngine.particles().size() > before, kind.toString());
        }
    }
}
