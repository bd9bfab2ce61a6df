/*
 * Draws extra cube meshes over a humanoid model for certain items worn in the head, chest or legs
 * slot. The first render builds a static item-to-Piece map by running LegendGearModels.define
 * against a Builder and looking up the item registered as legendarybosses:<id> for each piece. On
 * each frame, render checks the three slots and computes a cape-like sway angle at most once. It
 * then draws each group of a matching piece attached to one humanoid part, and draws it again at
 * full brightness when the piece has a glow texture.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Render layer that draws extra model parts for legendary armor pieces.
 *
 * <p>A piece is drawn only while its item is worn in the piece's own slot (head, chest or legs).
 */
public class LegendGearLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /** One part of a piece, attached to a part of the humanoid model. */
    static final class Group {
        /** 0 head, 1 body, 2 right arm, 3 left arm, 4 right leg, 5 left leg. */
        final int attach;
        /** How strongly the part follows the cloak sway angle. */
        final float sway;
        /** Peak up-and-down bob in pixels; zero disables it. */
        final float bob;
        /** Offset of this group's bob wave. */
        final float phase;
        /**
         * Baked by Builder.end; the same part is shared by every entity drawn with this piece.
         */
        ModelPart part;
        /**
         * The group's base X rotation in radians. draw rebuilds the part's xRot from it on every
         * call, so the sway never accumulates.
         */
        float xRot;

        Group(int attach, float sway, float bob, float phase) {
            this.attach = attach;
            this.sway = sway;
            this.bob = bob;
            this.phase = phase;
        }
    }

    /**
     * One item's extra model: the slot it must be worn in, its texture paths derived from the id,
     * and its groups.
     */
    static final class Piece {
        final String id;
        final EquipmentSlot slot;
        final ResourceLocation texture;
        final ResourceLocation glow;
        final List<Group> groups = new ArrayList<>();

        Piece(String id, EquipmentSlot slot, boolean glowLayer) {
            this.id = id;
            this.slot = slot;
            // An id of x gives legendarybosses:textures/models/armor/x_extra.png.
            texture = ResourceLocation.fromNamespaceAndPath(
                    "legendarybosses", "textures/models/armor/" + id + "_extra.png");
            // Without a glow layer this stays null, and render skips the glow pass.
            glow = glowLayer
                    ? ResourceLocation.fromNamespaceAndPath(
                            "legendarybosses", "textures/models/armor/" + id + "_extra_glow.png")
                    : null;
        }
    }

    /**
     * Null until the first pieces() call, then kept for every later render.
     */
    private static Map<Item, Piece> pieces;
    /**
     * Only these three slots are checked, so a piece defined for another slot is never drawn.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS
    };

    public LegendGearLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /**
     * Builds the map on first use and returns the same map afterwards.
     */
    private static Map<Item, Piece> pieces() {
        if (pieces == null) {
            Builder builder = new Builder();
            LegendGearModels.define(builder);
            Map<Item, Piece> result = new HashMap<>();
            for (Piece piece : builder.pieces) {
                Item item = BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("legendarybosses", piece.id));
                result.put(item, piece);
            }
            // The field is assigned only after the map is complete.
            pieces = result;
        }
        return pieces;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        // Invisible entities show no extra gear, not even the glow.
        if (entity.isInvisible()) {
            return;
        }

        Map<Item, Piece> defs = pieces();
        // NaN marks the sway as not yet computed, so it is computed only when a piece is actually
        // drawn, and at most once per frame.
        float sway = Float.NaN;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            Piece piece = defs.get(stack.getItem());
            // An item worn in a slot other than the one its piece names is not drawn.
            if (piece == null || piece.slot != slot) continue;

            if (Float.isNaN(sway)) {
                sway = sway(entity, partialTicks);
            }
            // The overlay coordinates give the parts the same hurt tint as the body.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
            draw(piece, pose, buffers.getBuffer(RenderType.entityCutoutNoCull(piece.texture)),
                    light, overlay, sway, ageInTicks);
            // The glow pass draws the same groups with the eyes render type at full brightness and
            // with no overlay.
            if (piece.glow != null) {
                draw(piece, pose, buffers.getBuffer(RenderType.eyes(piece.glow)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, sway, ageInTicks);
            }
        }
    }

    /**
     * Draws each group of the piece into one buffer, using the given light and overlay.
     */
    private void draw(Piece piece, PoseStack pose, VertexConsumer buffer, int light, int overlay,
                      float sway, float ageInTicks) {
        M model = getParentModel();
        for (Group group : piece.groups) {
            // Any attach value outside 0 to 4, including negative ones, anchors to the left leg.
            ModelPart anchor = switch (group.attach) {
                case 0 -> model.head;
                case 1 -> model.body;
                case 2 -> model.rightArm;
                case 3 -> model.leftArm;
                case 4 -> model.rightLeg;
                default -> model.leftLeg;
            };

            pose.pushPose();
            // Applying the anchor's current pose makes the group follow the animated limb it sits
            // on.
            anchor.translateAndRotate(pose);
            // Idle bob over time, offset per group by its phase.
            if (group.bob != 0.0F) {
                // The offset is sin(age × 0.08 + phase) × bob / 16 blocks. A bob of 2 swings by
                // ±0.125 blocks with a period of about 78.5 ticks.
                pose.translate(0.0F, Mth.sin(ageInTicks * 0.08F + group.phase)
                        * group.bob / 16.0F, 0.0F);
            }
            // Sway degrees times the group's factor are converted to radians and added to the base
            // angle. For example, a sway of 30 with a factor of 0.5 adds 15°, about 0.262 rad.
            group.part.xRot = group.xRot + sway * group.sway * (float) (Math.PI / 180.0);
            group.part.render(pose, buffer, light, overlay);
            pose.popPose();
        }
    }

    /**
     * Backward sway angle in degrees, computed like the vanilla cape from the cloak position.
     * Entities other than players get no sway.
     */
    private static float sway(LivingEntity entity, float partialTicks) {
        // Only players carry cloak positions, so other entities get 0.
        if (!(entity instanceof Player player)) {
            return 0.0F;
        }

        // dx, dy and dz are the interpolated offsets from the body to the lagging cloak point.
        double dx = Mth.lerp(partialTicks, player.xCloakO, player.xCloak)
                - Mth.lerp(partialTicks, player.xo, player.getX());
        double dy = Mth.lerp(partialTicks, player.yCloakO, player.yCloak)
                - Mth.lerp(partialTicks, player.yo, player.getY());
        double dz = Mth.lerp(partialTicks, player.zCloakO, player.zCloak)
                - Mth.lerp(partialTicks, player.zo, player.getZ());
        float yaw = Mth.rotLerp(partialTicks, player.yBodyRotO, player.yBodyRot)
                * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yaw);
        // Negating the cosine makes dx × sin + dz × cos measure how far the cloak trails behind
        // the body's facing.
        double cos = -Mth.cos(yaw);

        // Vertical lag times 10, limited to between -6 and 32.
        float lift = Mth.clamp((float) dy * 10.0F, -6.0F, 32.0F);
        // The backward trailing distance times 100, limited to between 0 and 150, so a cloak
        // pushed forward adds nothing.
        float momentum = Mth.clamp((float) (dx * sin + dz * cos) * 100.0F, 0.0F, 150.0F);
        float walk = Mth.lerp(partialTicks, player.oBob, player.bob);
        // The walking bob adds an oscillation based on walk distance, scaled by the current bob
        // strength.
        lift += Mth.sin(Mth.lerp(partialTicks, player.walkDistO, player.walkDist) * 6.0F)
                * 32.0F * walk;

        // Half of the momentum is added to the lift. For example, a lift of 10 and a momentum of
        // 40 give 30°, and the total stays between 0 and 75.
        return Mth.clamp(lift + momentum / 2.0F, 0.0F, 75.0F);
    }

    /**
     * Collects definitions in call order: piece, then group, then its cubes. Each group is baked
     * and attached when the next group or piece starts, or when end runs.
     */
    static final class Builder {
        final List<Piece> pieces = new ArrayList<>();

        private Piece piece;
        private Group group;
        private CubeListBuilder cubes;
        private PartPose pose;
        private int texWidth;
        private int texHeight;

        /**
         * Unknown slot strings fall back to LEGS. The width and height set the texture size for
         * the groups that follow.
         */
        void piece(String id, String slot, int width, int height, boolean emissive) {
            end();
            EquipmentSlot equipment = switch (slot) {
                case "head" -> EquipmentSlot.HEAD;
                case "chest" -> EquipmentSlot.CHEST;
                default -> EquipmentSlot.LEGS;
            };
            piece = new Piece(id, equipment, emissive);
            pieces.add(piece);
            texWidth = width;
            texHeight = height;
        }

        // Starts a new group on the current piece; rotations are given in degrees.
        void group(int anchor, float ox, float oy, float oz, float rx, float ry, float rz,
                   float sway, float bob, float phase) {
            // Any pending group is baked before the new one replaces it.
            end();
            group = new Group(anchor, sway, bob, phase);
            // Stores the base X angle on its own so that draw can add the sway to it instead of
            // replacing it.
            group.xRot = rx * Mth.DEG_TO_RAD;
            cubes = CubeListBuilder.create();
            pose = PartPose.offsetAndRotation(ox, oy, oz,
                    rx * Mth.DEG_TO_RAD, ry * Mth.DEG_TO_RAD, rz * Mth.DEG_TO_RAD);
        }

        /**
         * Adds a box to the current group's cube list, so group must have been called first.
         */
        void cube(int u, int v, float x, float y, float z, int sx, int sy, int sz, float inflate) {
            cubes.texOffs(u, v).addBox(x, y, z, sx, sy, sz, new CubeDeformation(inflate));
        }

        /**
         * Does nothing when no group is pending, and clearing group afterwards makes repeated
         * calls harmless.
         */
        void end() {
            if (group == null) {
                return;
            }
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("group", cubes, pose);
            // Bakes a one-child mesh using the texture size of the latest piece call, and keeps
            // only the baked child.
            group.part = LayerDefinition.create(mesh, texWidth, texHeight)
                    .bakeRoot()
                    .getChild("group");
            piece.groups.add(group);
            group = null;
        }
    }
}
