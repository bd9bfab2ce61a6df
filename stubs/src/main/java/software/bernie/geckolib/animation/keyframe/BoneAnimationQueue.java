// Stand-in for the nine point queues (rotation, position, scale on x/y/z) of one bone.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * This stub keeps only the nine queues, while GeckoLib's record also has methods that add keyframe
 * points to them.
 */
public record BoneAnimationQueue(GeoBone bone, AnimationPointQueue rotationXQueue, AnimationPointQueue rotationYQueue,
        AnimationPointQueue rotationZQueue, AnimationPointQueue positionXQueue, AnimationPointQueue positionYQueue,
        AnimationPointQueue positionZQueue, AnimationPointQueue scaleXQueue, AnimationPointQueue scaleYQueue,
        AnimationPointQueue scaleZQueue) {
    public BoneAnimationQueue(GeoBone bone) {
        this(bone, new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(),
                new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(),
                new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue());
    }
}
