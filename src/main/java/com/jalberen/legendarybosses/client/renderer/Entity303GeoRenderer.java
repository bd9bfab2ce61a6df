package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.model.Entity303GeoModel;
import com.jalberen.legendarybosses.entity.Entity303MinionEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/**
 * Shared GeckoLib renderer for Entity 303 and its minions: the same model and
 * animations with per-entity textures, and the main-hand item drawn in the right hand.
 */
public class Entity303GeoRenderer<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T> {
    /** Bone the main-hand item is attached to. */
    private static final String RIGHT_HAND_ITEM_BONE = "right_item";

    /**
     * Only the boss, clone and mini factories call this. glowingEyes adds the glow layer, and
     * shadow sets the shadow radius.
     */
    private Entity303GeoRenderer(
            EntityRendererProvider.Context context, Function<T, ResourceLocation> texture,
            boolean glowingEyes, float shadow) {
        super(context, new Entity303GeoModel<>(texture));
        this.shadowRadius = shadow;

        if (glowingEyes) {
            this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
        this.addRenderLayer(new BlockAndItemGeoLayer<T>(this) {
            @Override
            protected ItemStack getStackForBone(GeoBone bone, T animatable) {
                // Every other bone gets null and so draws no item. The off-hand stack is never
                // drawn.
                return RIGHT_HAND_ITEM_BONE.equals(bone.getName())
                        ? animatable.getMainHandItem()
                        : null;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, T animatable) {
                return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }

            @Override
            protected void renderStackForBone(
                    PoseStack poseStack, GeoBone bone, ItemStack stack, T animatable,
                    MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
                // Rotate the item to match the hand bone's orientation.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90));
                super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight, packedOverlay);
            }
        });
    }

    /**
     * The boss itself — glow layer and phase textures.
     */
    public static Entity303GeoRenderer<Entity303Entity> boss(EntityRendererProvider.Context context) {
        // The boss gets phase textures, the glow layer and a 0.7 shadow.
        return new Entity303GeoRenderer<>(context, Entity303Entity::getPhaseTexture, true, 0.7F);
    }

    /**
     * Clones — the boss model with the minion's texture, no glow layer and no shadow.
     */
    public static Entity303GeoRenderer<Entity303MinionEntity> clone(EntityRendererProvider.Context context) {
        // A shadow radius of 0 draws no shadow for clones.
        return new Entity303GeoRenderer<>(context, Entity303MinionEntity::getTexture, false, 0.0F);
    }

    /**
     * Minis — drawn at half scale with the glow layer.
     */
    public static Entity303GeoRenderer<Entity303MinionEntity> mini(EntityRendererProvider.Context context) {
        Entity303GeoRenderer<Entity303MinionEntity> renderer =
                new Entity303GeoRenderer<>(context, Entity303MinionEntity::getTexture, true, 0.3F);
        // Scale is set after construction because the shared constructor takes none. The 0.3
        // shadow radius is chosen separately from this scale.
        renderer.withScale(0.5F);
        return renderer;
    }
}
