// Stand-in for a GeckoLib animation controller: name, transition length, state handler, the
// triggerable animations by name and the one triggered; process runs the handler (or keeps the
// triggered animation) and records what plays. No keyframes are read from animation files.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected AnimationStateHandler<T> stateHandler;
    /**
     * Stays empty in this stub because process reads no keyframes, while GeckoLib adds a queue for
     * each bone while processing.
     */
    protected final Map<String, BoneAnimationQueue> boneAnimationQueues = new HashMap<>();
    protected final Map<String, BoneSnapshot> boneSnapshots = new HashMap<>();
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected Function<T, EasingType> overrideEasingTypeFunction = animatable -> null;
    protected State animationState = State.STOPPED;
    protected double transitionLength;
    protected RawAnimation currentRawAnimation;
    protected RawAnimation triggeredAnimation;
    protected String triggeredAnimationName;
    protected boolean needsAnimationReload;
    protected double tickOffset = Double.NaN;
    private final List<String> triggerHistory = new ArrayList<>();

    public AnimationController(T animatable, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", 0, handler);
    }

    public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) {
        this(animatable, name, 0, handler);
    }

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() { return name; }
    public T getAnimatable() { return animatable; }
    public State getAnimationState() { return animationState; }
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
    public double getTransitionLength() { return transitionLength; }
    public Map<String, BoneAnimationQueue> getBoneAnimationQueues() { return boneAnimationQueues; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public Map<String, RawAnimation> getTriggerableAnimations() { return triggerableAnimations; }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setOverrideEasingType(EasingType easingType) {
        this.overrideEasingTypeFunction = animatable -> easingType;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            // With a zero transition length this stub goes straight to RUNNING, while GeckoLib's
            // setAnimation always enters TRANSITIONING first.
            animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
            tickOffset = Double.NaN;
            needsAnimationReload = false;
        }
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
        // Clearing the current animation means a later setAnimation with the same animation
        // restarts it, while GeckoLib's stop only sets the state to STOPPED.
        currentRawAnimation = null;
    }

    /** Starts a registered triggerable animation by name; false when this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        triggeredAnimationName = animName;
        // This history is kept only by the stub, while GeckoLib's controller records no triggered
        // names.
        triggerHistory.add(animName);
        forceAnimationReset();
        setAnimation(animation);
        return true;
    }

    /** Stops the triggered animation; with a name, only if that one is playing. */
    public void stopTriggeredAnimation(String animName) {
        if (triggeredAnimation == null) return;
        if (animName == null || animName.equals(triggeredAnimationName)) stopTriggeredAnimation();
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
        triggeredAnimationName = null;
        stop();
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null;
    }

    public String getTriggeredAnimationName() { return triggeredAnimationName; }
    public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    /** Every animation name triggered on this controller, in order. */
    public List<String> getTriggerHistory() { return triggerHistory; }

    /**
     * One frame: a triggered animation keeps playing; otherwise the handler picks (CONTINUE) or stops.
     * A transition becomes running once its length has passed.
     */
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones,
            Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        state.withController(this);
        state.animationTick = seekTime;
        for (Map.Entry<String, BoneSnapshot> entry : snapshots.entrySet()) {
            boneSnapshots.putIfAbsent(entry.getKey(), BoneSnapshot.copy(entry.getValue()));
        }
        // Here a triggered animation plays until it is stopped, while GeckoLib clears it and goes
        // back to the handler once the animation finishes.
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
        } else if (stateHandler.handle(state) == PlayState.STOP) {
            stop();
            return;
        }
        if (animationState == State.TRANSITIONING) {
            if (Double.isNaN(tickOffset)) tickOffset = seekTime;
            if (seekTime - tickOffset >= transitionLength) {
                animationState = State.RUNNING;
                tickOffset = Double.NaN;
            }
        }
    }

    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
