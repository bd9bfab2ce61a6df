/*
 * Draws a spinning halo behind the torso of any visible living entity for which VoidHaloItem.worn
 * returns a non-empty result. On the first render, build() creates two static baked parts out of
 * cube segments placed by segment(). render() then moves them onto the parent model's body, bobs,
 * scales and spins them, and draws both into one cutout buffer. The white part is drawn at full
 * brightness and the dark part uses the entity's own light.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.item.VoidHaloItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * A spinning void halo drawn on anyone wearing the Void Halo item.
 *
 * <p>A ring of spaced white shards with four ticks, over a smaller ring of dark segments.
 * Built procedurally from cubes on first use.
 */
public class VoidHaloLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/null.png");
    /** Texture offsets for the white and the black parts. */
    private static final int[] WHITE_UV = {16, 16};
    private static final int[] BLACK_UV = {40, 16};

    private static final float SCALE = 0.75F;

    /**
     * Shared by every layer instance and null until the first render builds them. render() only
     * checks white because build() assigns both together.
     */
    private static ModelPart white;
    private static ModelPart black;

    public VoidHaloLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    private static void build() {
        // --- the halo itself: a ring of white shards ------------------------
        MeshDefinition white = new MeshDefinition();
        PartDefinition wroot = white.getRoot();
        // Twelve slots at 30-degree steps. Skipping slots 2 and 7 leaves ten shards, with gaps at
        // 60 and 210 degrees.
        int shards = 12;
        for (int i = 0; i < shards; i++) {
            if (i == 2 || i == 7) continue; // two gaps in the ring
            segment(wroot, "ring_" + i, WHITE_UV, 13.0F, 360F * i / shards, 5.4F, 1.6F, 1.0F);
        }
        // four ticks on the diagonals, outside the ring
        for (int i = 0; i < 4; i++) {
            // Ticks sit at 45, 135, 225 and 315 degrees. A radius of 16.5 clears the ring's outer
            // edge at 13 + 1.6/2 = 13.8.
            segment(wroot, "tick_" + i, WHITE_UV, 16.5F, 45F + 90F * i, 1.0F, 4.0F, 1.0F);
        }

        // --- the void: a smaller ring of dark segments -----------------------
        MeshDefinition black = new MeshDefinition();
        PartDefinition broot = black.getRoot();
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            // Eight segments 45 degrees apart, offset by 22.5, so they fall at 22.5, 67.5, 112.5
            // and so on.
            segment(broot, "ring_" + i, BLACK_UV, 9.5F, 360F * i / segments + 22.5F, 4.2F, 2.0F, 1.5F);
        }

        VoidHaloLayer.white = LayerDefinition.create(white, 64, 64).bakeRoot();
        VoidHaloLayer.black = LayerDefinition.create(black, 64, 64).bakeRoot();
    }

    /**
     * Centres a box on x, shifts it so its centre sits radius units along negative y, then rotates
     * the part about Z by angleDeg converted to radians (0.017453292 is pi/180), placing it on the
     * circle.
     */
    private static void segment(PartDefinition root, String name, int[] uv,
            float radius, float angleDeg, float len, float wid, float thick) {
        root.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(uv[0], uv[1])
                        .addBox(-len / 2F, -radius - wid / 2F, -thick / 2F, len, wid, thick),
                PartPose.rotation(0F, 0F, angleDeg * 0.017453292F));
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
            T entity, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Returns before building or pushing the pose, so nothing is drawn and the stack is left
        // untouched.
        if (entity.isInvisible() || VoidHaloItem.worn(entity).isEmpty()) return;
        if (white == null) build();

        pose.pushPose();
        // Follow the torso, bobbing gently behind it
        getParentModel().body.translateAndRotate(pose);
        // Offsets are in model pixels divided by 16. The height swings 0.3 pixel around -5, with a
        // period of about 2π/0.08 ≈ 78.5 ticks.
        pose.translate(0F, (-5F + Mth.sin(ageInTicks * 0.08F) * 0.3F) / 16F, 0.4375F);
        pose.scale(SCALE, SCALE, SCALE);
        // At 1.5 degrees per tick the halo turns once every 240 ticks.
        pose.mulPose(Axis.ZP.rotationDegrees(ageInTicks * 1.5F));

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Full brightness makes the white shards glow in the dark, while the black ring follows
        // the entity's light.
        white.render(pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        black.render(pose, vc, packedLight, OverlayTexture.NO_OVERLAY);
        // Must match the earlier pushPose, or the transforms would leak into later layers.
        pose.popPose();
    }
}
