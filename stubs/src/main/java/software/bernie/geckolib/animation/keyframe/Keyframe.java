// Stand-in for one keyframe: its length, start and end values and easing.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.animation.EasingType;

public record Keyframe<T>(double length, T startValue, T endValue, EasingType easingType) {
    public Keyframe(double length, T startValue, T endValue) {
        this(length, startValue, endValue, EasingType.LINEAR);
    }
}
