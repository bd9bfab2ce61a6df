/*
 * Draws a GeckoLib statue model at 1.5 times size with no shadow while the statue is dormant, and
 * draws nothing once it wakes. Each frame it also reads the statue's offering tag, which maps item
 * ids to counts, and turns the usable entries into item stacks. It then draws those stacks on a
 * turning ring above the statue. The items are drawn after the model, in the same pose stack and
 * buffers.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.model.MonumentStatueGeoModel;
import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders a dormant statue, plus its offered items circling around it.
 */
public class MonumentStatueRenderer extends GeoEntityRenderer<MonumentStatueEntity> {

    public MonumentStatueRenderer(EntityRendererProvider.Context context) {
        super(context, new MonumentStatueGeoModel());
        this.shadowRadius = 0.0f;
        this.withScale(1.5f);
    }

    /**
     * Nothing is drawn once the statue is awake.
     */
    @Override
    public void render(MonumentStatueEntity statue, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning here skips both the model and the orbiting items, not just the statue body.
        if (statue.isAwake()) {
            return;
        }
        super.render(statue, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        renderOffering(statue, partialTicks, poseStack, bufferSource, packedLight);
    }

    // Both overloads ignore the passed yaw and interpolate the statue's own rotation.
    @Override
    protected void applyRotations(MonumentStatueEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // Mth.rotLerp interpolates along the shorter arc, so a turn from 170 to -170 at
        // partialTick 0.5 gives 180 instead of sweeping back through 0.
        super.applyRotations(entity, poseStack, ageInTicks, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()), partialTick);
    }

    /**
     * This is the same yaw replacement for the signature that also takes nativeScale, so it
     * applies whichever overload the base renderer calls.
     */
    @Override
    protected void applyRotations(MonumentStatueEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(entity, poseStack, ageInTicks, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, nativeScale);
    }

    /**
     * Horizontal distance of each item from the statue's origin, in the pose stack's units.
     */
    private static final float ORBIT_RADIUS = 1.1f;
    private static final float ORBIT_HEIGHT = 1.3f;

    private void renderOffering(MonumentStatueEntity statue, float partialTicks,
                                PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Keys are item ids and values are counts.
        CompoundTag offered = statue.offeredTag();
        if (offered.isEmpty()) {
            return;
        }

        List<ItemStack> stacks = new ArrayList<>();
        for (String key : offered.getAllKeys()) {
            int amount = offered.getInt(key);
            ResourceLocation id = ResourceLocation.tryParse(key);
            // An unknown id resolves to air in the item registry, so comparing against AIR drops
            // ids that have no item, as well as zero or negative counts.
            if (amount > 0 && id != null && BuiltInRegistries.ITEM.get(id) != Items.AIR) {
                stacks.add(new ItemStack(BuiltInRegistries.ITEM.get(id), amount));
            }
        }

        // Adding partialTicks keeps the motion smooth between ticks.
        float time = statue.tickCount + partialTicks;
        for (int i = 0; i < stacks.size(); i++) {
            // Carousel: items spaced evenly around the statue, all turning together, each
            // bobbing slightly out of phase.
            float angle = time * 2.0f + i * 360f / stacks.size();
            double radians = Math.toRadians(angle);

            poseStack.pushPose();
            // The bob has an amplitude of 0.08 blocks, and its phase is offset by i radians per
            // item.
            poseStack.translate(
                    Math.cos(radians) * ORBIT_RADIUS,
                    ORBIT_HEIGHT + Math.sin(time * 0.08f + i) * 0.08f,
                    Math.sin(radians) * ORBIT_RADIUS
            );
            poseStack.mulPose(Axis.YP.rotationDegrees(-angle - 90f)); // tangent to the orbit
            poseStack.scale(0.7f, 0.7f, 0.7f);
            // The seed is built from the entity id and the item index, so random model variation
            // stays fixed for each item across frames.
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    stacks.get(i), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY,
                    poseStack, bufferSource, statue.level(), statue.getId() * 31 + i
            );
            // Popping returns to the statue's frame, so each item's translate starts from the same
            // origin.
            poseStack.popPose();
        }
    }
}
