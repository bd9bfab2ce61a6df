// Stand-in for one queued animation value: the keyframe it came from (null for a transition),
// where in it we are, and the values it runs between.
package software.bernie.geckolib.animation.keyframe;

public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength,
        double animationStartValue, double animationEndValue) {
}
