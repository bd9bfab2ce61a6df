// Stand-in for keyframe easing: maps lerp progress 0..1; lerpWithOverride interpolates a point.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.AnimationPoint;

@FunctionalInterface
public interface EasingType {
    EasingType LINEAR = t -> t;
    EasingType STEP = t -> t < 1 ? 0 : 1;
    EasingType EASE_IN_OUT_SINE = t -> -(Math.cos(Math.PI * t) - 1) / 2;

    double apply(double progress);

    /** The point's value at its current tick, eased by the override if given, else by its keyframe's easing. */
    static double lerpWithOverride(AnimationPoint point, EasingType override) {
        EasingType easing = override;
        if (easing == null) {
            easing = point.keyFrame() != null && point.keyFrame().easingType() != null ? point.keyFrame().easingType() : LINEAR;
        }
        double progress = point.transitionLength() <= 0 ? 1 : Math.min(1, point.currentTick() / point.transitionLength());
        double eased = easing.apply(progress);
        return point.animationStartValue() + (point.animationEndValue() - point.animationStartValue()) * eased;
    }
}
