// Stand-in for GeckoLib's entity renderer: model, scale and layers; render runs the animation pass
// (controllers and custom animations), the rotations and every layer; nothing is drawn.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    private int reRenders;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    public float getScaleWidth() { return scaleWidth; }
    public float getScaleHeight() { return scaleHeight; }

    /** How many re-render passes were asked for so far. */
    public int reRenderCount() { return reRenders; }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity));
        Vec3 motion = entity.getDeltaMovement();
        // GeckoLib reads this speed from a living entity's walk animation. This stub derives it
        // from horizontal motion instead, so (0.1, 0, 0.2) gives sqrt(0.05) * 4 ≈ 0.89, and the
        // result is capped at 1.
        float limbSwingAmount = (float) Math.min(1.0, Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 4.0);
        boolean moving = !(limbSwingAmount > -0.15F && limbSwingAmount < 0.15F);
        // The limb-swing position is always 0 here, whereas GeckoLib takes it from the walk
        // animation.
        AnimationState<T> state = new AnimationState<>(entity, 0, limbSwingAmount, partialTick, moving);
        model.handleAnimations(entity, entity.getId(), state);

        poseStack.pushPose();
        float ageInTicks = entity.tickCount + partialTick;
        applyRotations(entity, poseStack, ageInTicks, entityYaw, partialTick, 1.0F);
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        ResourceLocation texture = getTextureLocation(entity);
        RenderType renderType = model.getRenderType(entity, texture);
        VertexConsumer buffer = bufferSource.getBuffer(renderType);
        int overlay = OverlayTexture.NO_OVERLAY;
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, entity, baked, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        for (GeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
            for (GeoRenderLayer<T> layer : renderLayers) {
                layer.renderForBone(poseStack, entity, bone, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
            }
        }
        poseStack.popPose();
    }

    /**
     * Applies only the yaw turn, plus the death tilt in the overload below. GeckoLib's version
     * also poses sleeping entities.
     */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180F - rotationYaw)));
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        if (animatable instanceof LivingEntity living && living.deathTime > 0) {
            float deathRotation = Math.min(1.0F, (living.deathTime + partialTick - 1) / 20.0F * 1.6F);
            poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(Math.sqrt(Math.max(0, deathRotation)) * 90.0F)));
        }
    }

    @Override
    public void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
            RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        reRenders++;
    }
}
