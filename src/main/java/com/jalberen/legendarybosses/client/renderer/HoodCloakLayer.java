package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.item.Entity303HoodItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The cloak that hangs from the Entity 303 Hood, drawn on the torso of anyone who shows the
 * hood: worn on the head, or sitting in the Legend Slot (other players' slots reach this client
 * through LegendSlotPacket).
 *
 * <p>The cloak's geometry is a blank placeholder for now: its model is an empty part, so the
 * layer runs its checks and posing but draws nothing.
 */
public class HoodCloakLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /** The hood's own armour texture, which the cloak shares. */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/models/armor/entity_303_layer_1.png");

    /**
     * Shared by every layer instance and built once, on the first render of a visible wearer.
     */
    private static ModelPart cloak;

    /**
     * The model set is not read yet: the placeholder cloak is built on its own, with no layer
     * definition registered for it.
     */
    public HoodCloakLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
    }

    /** Placeholder geometry: a root part with no cubes, which renders nothing. */
    private static void build() {
        cloak = LayerDefinition.create(new MeshDefinition(), 64, 64).bakeRoot();
    }

    /** True while the hood is on the head, or in the Legend Slot of a player. */
    private static boolean showsHood(LivingEntity entity) {
        if (entity.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof Entity303HoodItem) return true;
        return entity instanceof Player player && LegendSlot.get(player).getItem() instanceof Entity303HoodItem;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight,
            T entity, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn, and nothing is built, for invisible entities (the hood's own sneak
        // invisibility included) or anyone not showing the hood.
        if (entity.isInvisible() || !showsHood(entity)) return;
        if (cloak == null) build();

        pose.pushPose();
        // The cloak hangs from the torso and follows it.
        getParentModel().body.translateAndRotate(pose);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // The hurt overlay makes the cloak flash red with the body.
        cloak.render(pose, vc, packedLight, LivingEntityRenderer.getOverlayCoords(entity, 0.0F));
        // Paired with pushPose so the cloak transform never leaks into later layers.
        pose.popPose();
    }
}
