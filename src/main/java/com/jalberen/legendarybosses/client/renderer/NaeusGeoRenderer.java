/*
 * Renders the boss as a GeckoLib model with three layers added in this order: auto-glowing
 * textures, a swirling energy shell, and the held item. The shell re-draws the baked model
 * slightly enlarged with a scrolling energy-swirl texture, and its strength follows the entity's
 * wardGlow. The item layer attaches the main-hand stack to a single named bone. While the entity
 * reports itself shadowed, nothing is drawn: no model, no layers and no item.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.model.NaeusGeoModel;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class NaeusGeoRenderer extends GeoEntityRenderer<NaeusEntity> {
    private static final String RIGHT_HAND_ITEM_BONE = "right_item";
    /**
     * This is the vanilla wither armour texture, reused here as the shell's swirl.
     */
    private static final ResourceLocation WITHER_ARCS = ResourceLocation.withDefaultNamespace("textures/entity/wither/wither_armor.png");
    /**
     * The 5% enlargement puts the shell just outside the body surface.
     */
    private static final float ARC_SHELL_SCALE = 1.05f;
    /**
     * This scales wardGlow, so a glow of 1 gives a tint of 0.5 on each colour channel.
     */
    private static final float ARC_BRIGHTNESS = 0.5f;

    public NaeusGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new NaeusGeoModel());
        this.shadowRadius = 0.6f;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, NaeusEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                float wardStrength = animatable.wardGlow(partialTick) * ARC_BRIGHTNESS;
                // A zero or negative strength skips the extra model pass entirely.
                if (wardStrength <= 0.0f) {
                    return;
                }

                float age = animatable.tickCount + partialTick;
                // The u offset swings with cos × 3, and Java's % keeps the sign, so it ranges over
                // (-1, 1). The v offset scrolls 0.01 per tick and wraps every 100 ticks.
                RenderType overlay = RenderType.energySwirl(
                        WITHER_ARCS,
                        Mth.cos(age * 0.02f) * 3.0f % 1.0f,
                        age * 0.01f % 1.0f
                );
                poseStack.pushPose();
                poseStack.scale(ARC_SHELL_SCALE, ARC_SHELL_SCALE, ARC_SHELL_SCALE);
                // The shell is drawn at full brightness so world light doesn't dim it. Since
                // energySwirl blends additively, the grey tint fades it: a wardGlow of 0.6 gives
                // 0.3.
                getRenderer().reRender(
                        bakedModel, poseStack, bufferSource, animatable, overlay, bufferSource.getBuffer(overlay),
                        partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        FastColor.ARGB32.colorFromFloat(1.0f, wardStrength, wardStrength, wardStrength)
                );
                poseStack.popPose();
            }
        });
        addRenderLayer(new BlockAndItemGeoLayer<>(this) {
            @Override
            protected ItemStack getStackForBone(GeoBone bone, NaeusEntity animatable) {
                // Returning null for every other bone leaves them without an item.
                return RIGHT_HAND_ITEM_BONE.equals(bone.getName()) ? animatable.getMainHandItem() : null;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, NaeusEntity animatable) {
                return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }

            @Override
            protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack,
                                              NaeusEntity animatable, MultiBufferSource bufferSource,
                                              float partialTicks, int packedLight, int packedOverlay) {
                // The item is tilted -90° about X before the base layer applies its own transforms
                // for the bone.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
                super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTicks, packedLight, packedOverlay);
            }
        });
    }

    @Override
    public void render(NaeusEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Returning before super.render skips the model, all three layers and the held item.
        if (entity.isShadowed()) {
            return;
        }
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

}
