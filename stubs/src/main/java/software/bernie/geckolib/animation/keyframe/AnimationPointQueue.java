// Stand-in for a queue of animation points for one channel axis.
package software.bernie.geckolib.animation.keyframe;

import java.util.LinkedList;

public final class AnimationPointQueue extends LinkedList<AnimationPoint> {
}
