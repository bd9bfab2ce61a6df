// Stand-in for an animation plan: the ordered stages (animation name and how it loops) as built.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation thenPlayXTimes(String animationName, int times) {
        for (int i = 0; i < times; i++) thenPlay(animationName);
        return this;
    }

    public RawAnimation thenWait(int ticks) {
        animationList.add(new Stage(Stage.WAIT, LoopType.PLAY_ONCE, ticks));
        return this;
    }

    public RawAnimation then(String animationName, LoopType loopType) {
        animationList.add(new Stage(animationName, loopType, 0));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    public int getStageCount() {
        return animationList.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && animationList.equals(other.animationList);
    }

    @Override
    public int hashCode() {
        return animationList.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + animationList;
    }

    /**
     * Here the loop type is a closed enum of three values, while GeckoLib's loop type is an open
     * interface that also has DEFAULT and accepts custom types registered by name.
     */
    public enum LoopType { PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME }

    public record Stage(String animationName, LoopType loopType, int additionalTicks) {
        public static final String WAIT = "internal.wait";
    }
}
