/*
 * Draws a GeckoLib boss model and adds four layers on top of it: a glow layer, worn armor with
 * trims, the main-hand item, and elytra wings while flying. The armor layer turns each armor bone
 * name into an equipment slot through slotFor, and into a vanilla humanoid part through its own
 * switch, so the two name lists must stay in step. applyRotations tilts the whole model after the
 * base rotations. After the normal pass, render draws the same baked model again at each ghost
 * position in three tinted passes, and shouldRender keeps the entity drawn while ghosts exist.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.fx.HerobrineGhosts;
import com.jalberen.legendarybosses.client.model.HerobrineGeoModel;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

/**
 * GeckoLib renderer for Herobrine: worn armor with trims, the main-hand item, elytra wings while flying,
 * a flight tilt and translucent ghost copies.
 */
public class HerobrineGeoRenderer extends GeoEntityRenderer<HerobrineEntity> {

    /** Bone that carries the main-hand item. */
    private static final String RIGHT_HAND_ITEM_BONE = "right_item";

    /**
     * The vanilla elytra texture, used by the wing layer's render type.
     */
    private static final ResourceLocation ELYTRA_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");

    /** The vanilla elytra wings, baked from the elytra model layer. */
    private final ModelPart leftWing;
    /**
     * Both wings are baked once here and shared by every entity this renderer draws. Their
     * rotation is overwritten on each draw, so no angle carries over from another entity.
     */
    private final ModelPart rightWing;

    /**
     * Layers are registered in this order: glow, armor, held item, wings.
     */
    public HerobrineGeoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HerobrineGeoModel());
        this.shadowRadius = 0.7F;
        // The child names must match the vanilla elytra layer; getChild throws if a name is
        // missing.
        ModelPart elytra = ctx.bakeLayer(ModelLayers.ELYTRA);
        this.leftWing = elytra.getChild("left_wing");
        this.rightWing = elytra.getChild("right_wing");

        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // Vanilla models for equipment; the armor bones only choose the slot and the model part.
        addRenderLayer(new ItemArmorGeoLayer<>(this) {
            @Override
            protected @Nullable ItemStack getArmorItemForBone(GeoBone bone, HerobrineEntity animatable) {
                // Bones that slotFor does not know get no armor, and neither does a slot holding
                // an empty stack.
                EquipmentSlot slot = slotFor(bone.getName());
                if (slot == null) return null;
                ItemStack stack = animatable.getItemBySlot(slot);
                return stack.isEmpty() ? null : stack;
            }

            @Override
            protected EquipmentSlot getEquipmentSlotForBone(
                    GeoBone bone,
                    ItemStack stack,
                    HerobrineEntity animatable) {
                EquipmentSlot slot = slotFor(bone.getName());
                // Bones unknown to slotFor fall back to CHEST, but they already received no stack
                // from getArmorItemForBone.
                return slot != null ? slot : EquipmentSlot.CHEST;
            }

            @Override
            protected ModelPart getModelPartForBone(
                    GeoBone bone,
                    EquipmentSlot slot,
                    ItemStack stack,
                    HerobrineEntity animatable,
                    HumanoidModel<?> baseModel) {
                // Leg and boot bones share the leg part, because the slot alone decides between
                // leggings and boots; armor_body and any other name use the body part.
                return switch (bone.getName()) {
                    case "armor_head" -> baseModel.head;
                    case "armor_left_arm" -> baseModel.leftArm;
                    case "armor_right_arm" -> baseModel.rightArm;
                    case "armor_left_leg", "armor_left_boot" -> baseModel.leftLeg;
                    case "armor_right_leg", "armor_right_boot" -> baseModel.rightLeg;
                    default -> baseModel.body;
                };
            }

            @Override
            protected <I extends Item & GeoItem>
            void renderVanillaArmorPiece(
                    PoseStack poseStack,
                    HerobrineEntity animatable,
                    GeoBone bone,
                    EquipmentSlot slot,
                    ItemStack armorStack,
                    ModelPart modelPart,
                    MultiBufferSource bufferSource,
                    float partialTick,
                    int packedLight,
                    int packedOverlay) {
                // The base piece is drawn first so that the trim lands over it.
                super.renderVanillaArmorPiece(
                        poseStack,
                        animatable,
                        bone,
                        slot,
                        armorStack,
                        modelPart,
                        bufferSource,
                        partialTick,
                        packedLight,
                        packedOverlay);

                // Armor trims are drawn on top of the piece from the trims atlas.
                if (armorStack.getItem() instanceof ArmorItem armorItem) {
                    // Stacks without a trim component draw nothing more.
                    Optional.ofNullable(armorStack.get(DataComponents.TRIM)).ifPresent(trim -> {
                        // LEGS uses the inner trim texture and every other slot uses the outer
                        // one, matching the two vanilla armor layers.
                        TextureAtlasSprite sprite = Minecraft.getInstance()
                                .getModelManager()
                                .getAtlas(Sheets.ARMOR_TRIMS_SHEET)
                                .getSprite(slot == EquipmentSlot.LEGS
                                        ? trim.innerTexture(armorItem.getMaterial())
                                        : trim.outerTexture(armorItem.getMaterial()));
                        // The pattern's decal flag selects the trims render type.
                        VertexConsumer consumer = bufferSource.getBuffer(
                                Sheets.armorTrimsSheet(trim.pattern().value().decal()));
                        // sprite.wrap remaps the part's UVs into the sprite's region of the atlas,
                        // and NO_OVERLAY keeps the hurt tint off the trim.
                        modelPart.render(poseStack, sprite.wrap(consumer), packedLight, OverlayTexture.NO_OVERLAY);
                    });
                }
            }
        });
        // The main-hand item, held on the right_item bone.
        addRenderLayer(new BlockAndItemGeoLayer<>(this) {
            @Override
            protected @Nullable ItemStack getStackForBone(GeoBone bone, HerobrineEntity animatable) {
                // Only the bone named by RIGHT_HAND_ITEM_BONE receives a stack; every other bone
                // returns null.
                return RIGHT_HAND_ITEM_BONE.equals(bone.getName()) ? animatable.getMainHandItem() : null;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, HerobrineEntity animatable) {
                // Every held stack uses the third-person right-hand transform.
                return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }

            @Override
            protected void renderStackForBone(PoseStack poseStack,
                                              GeoBone bone,
                                              ItemStack stack,
                                              HerobrineEntity animatable,
                                              MultiBufferSource bufferSource,
                                              float partialTick,
                                              int packedLight,
                                              int packedOverlay) {
                // Turn the item -90° about X before the default item transform.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
                // The rotation is pushed before super, so the default item transform is applied
                // inside the turned frame.
                super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource,
                        partialTick, packedLight, packedOverlay);
            }
        });

        // Elytra wings on the body bone while flying.
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void renderForBone(PoseStack poseStack, HerobrineEntity animatable,
                                      GeoBone bone, RenderType renderType,
                                      MultiBufferSource bufferSource, VertexConsumer buffer,
                                      float partialTick, int packedLight, int packedOverlay) {
                // Drawing only on the body bone draws the wings once per frame. A flight look of
                // zero means no wings at all.
                if (!"body".equals(bone.getName()) || animatable.getFlightLook() == 0) return;
                // Blend the wing angles between folded and fully spread.
                float spread = animatable.getWingSpread(partialTick);
                // The constants are in radians. Spread 0 gives the folded angles (15° pitch, -15°
                // roll) and spread 1 the spread ones (20°, -90°). For example, spread 0.5 gives a
                // pitch of about 0.305 and a roll of about -0.916.
                final float pitchLand = 0.2617994F;   // 15°
                final float pitchFly = 0.34906584F;   // 20°
                final float rollLand = -0.2617994F;   // -15°
                final float rollFly = -1.5707964F;    // -90°

                final float pitch = Mth.lerp(spread, pitchLand, pitchFly);
                final float roll = Mth.lerp(spread, rollLand, rollFly);
                leftWing.setRotation(pitch, 0.0F, roll);
                // The right wing mirrors the left by negating the roll.
                rightWing.setRotation(pitch, 0.0F, -roll);
                // The pose is popped after drawing, so the flip and offset do not leak into the
                // body bone's later rendering.
                poseStack.pushPose();
                // Flips X and Y into the orientation the vanilla wing model expects, then moves
                // the wings onto the back.
                poseStack.scale(-1.0F, -1.0F, 1.0F);
                poseStack.translate(0.0F, -1.5F, 0.125F);
                // The wings are always drawn with the enchantment glint.
                VertexConsumer wing = ItemRenderer.getArmorFoilBuffer(
                        bufferSource, RenderType.armorCutoutNoCull(ELYTRA_TEXTURE), true);
                // Both wings write to the same foil buffer, so they share one texture and glint.
                leftWing.render(poseStack, wing, packedLight, OverlayTexture.NO_OVERLAY);
                rightWing.render(poseStack, wing, packedLight, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
        });

    }

    /**
     * Adds a forward or backward lean to the entity's rotation.
     */
    @Override
    protected void applyRotations(HerobrineEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
        // Lean the whole model by the flight tilt, pivoting about the torso centre.
        float tilt = animatable.getFlightTilt(partialTick);
        // The tilt is in degrees, and tilts up to 0.01° are skipped.
        if (Math.abs(tilt) > 0.01F) {
            // Moving up 0.9, rotating and moving back down makes the pivot a point 0.9 blocks
            // above the feet instead of the feet themselves.
            poseStack.translate(0.0F, 0.9F, 0.0F);
            poseStack.mulPose(Axis.XP.rotationDegrees(tilt));
            poseStack.translate(0.0F, -0.9F, 0.0F);
        }
    }

    @Override
    public void render(HerobrineEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // The real model is drawn first, and the ghosts follow only when HerobrineGhosts reports
        // any.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        if (!HerobrineGhosts.any(entity)) return;

        ResourceLocation texture = getTextureLocation(entity);
        RenderType body = RenderType.entityTranslucentCull(texture);
        RenderType glowFace = RenderType.eyes(texture);
        // The glow mask path is derived by inserting _glowmask before .png, so
        // textures/entity/x.png becomes textures/entity/x_glowmask.png; replace rewrites every
        // ".png" in the path.
        ResourceLocation glowTexture = ResourceLocation.fromNamespaceAndPath(
                texture.getNamespace(),
                texture.getPath().replace(".png", "_glowmask.png"));
        RenderType glowMask = RenderType.entityTranslucentEmissive(glowTexture);
        // The baked model and render types are looked up once and reused for every ghost.
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // The pose stack already sits at this interpolated position, so each ghost is translated
        // by its offset from it.
        Vec3 origin = entity.getPosition(partialTick);

        // Each ghost supplies a world position, an RGB array read at indices 0 to 2, and an alpha.
        HerobrineGhosts.forEach(entity, partialTick, (pos, rgb, alpha) -> {
            poseStack.pushPose();
            // A ghost at origin + (2, 0, -1) is drawn 2 blocks along X and 1 block back along Z
            // from the body.
            poseStack.translate(pos.x - origin.x, pos.y - origin.y, pos.z - origin.z);
            // Translucent body pass at full brightness, tinted by the ghost colour with the
            // ghost's alpha.
            reRender(model, poseStack, bufferSource, entity, body,
                    bufferSource.getBuffer(body), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(alpha, rgb[0], rgb[1], rgb[2]));
            // The additive glow pass fades by darkening its tint instead of by alpha.
            reRender(model, poseStack, bufferSource, entity, glowFace,
                    bufferSource.getBuffer(glowFace), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(
                            1f, rgb[0] * alpha, rgb[1] * alpha, rgb[2] * alpha));
            // The glow mask pass uses an untinted white and fades with alpha.
            reRender(model, poseStack, bufferSource, entity, glowMask,
                    bufferSource.getBuffer(glowMask), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.colorFromFloat(alpha, 1f, 1f, 1f));
            // Popping here makes each ghost's translation start from the entity's origin again.
            poseStack.popPose();
        });
    }

    /**
     * Rendering is forced while any ghost exists; otherwise the normal frustum check applies.
     */
    @Override
    public boolean shouldRender(HerobrineEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The ghosts stand away from the body, which may itself be outside the camera's frustum.
        return HerobrineGhosts.any(entity) || super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** The equipment slot driven by each GeckoLib armor bone. */
    private static @Nullable EquipmentSlot slotFor(String boneName) {
        // Both arm bones map to CHEST, and the left and right variants of legs and boots share a
        // slot.
        return switch (boneName) {
            case "armor_head" -> EquipmentSlot.HEAD;
            case "armor_body", "armor_left_arm", "armor_right_arm" -> EquipmentSlot.CHEST;
            case "armor_left_leg", "armor_right_leg" -> EquipmentSlot.LEGS;
            case "armor_left_boot", "armor_right_boot" -> EquipmentSlot.FEET;
            default -> null;
        };
    }
}
