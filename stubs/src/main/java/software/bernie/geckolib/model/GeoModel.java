// Stand-in for a GeckoLib model: answers its model/texture/animation locations; handleAnimations runs
// the instance's controllers, then setCustomAnimations. Geo files are not read, so baked models are empty.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private final Map<ResourceLocation, BakedGeoModel> bakedModels = new HashMap<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Any location yields an empty model that is cached per location, whereas GeckoLib looks
        // the model up in its loaded cache and throws when it is missing.
        BakedGeoModel model = bakedModels.computeIfAbsent(location, l -> new BakedGeoModel(List.of()));
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}

    /** Runs each controller of this instance for the frame, then the model's own adjustments. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + animationState.getPartialTick();
        Map<String, GeoBone> bones = processor.boneMap();
        Map<String, BoneSnapshot> snapshots = new HashMap<>();
        for (GeoBone bone : bones.values()) snapshots.put(bone.getName(), new BoneSnapshot(bone));
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(this, animationState, bones, snapshots, tick, false);
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }
}
