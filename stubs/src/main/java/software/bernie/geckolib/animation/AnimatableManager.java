// Stand-in for GeckoLib's per-instance animation manager: the controllers the animatable registers,
// by name, in order; triggering goes to them.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers = new LinkedHashMap<>();
    private final List<String> triggerLog = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers()) {
            animationControllers.put(controller.getName(), (AnimationController<T>) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public void addController(AnimationController<T> controller) {
        animationControllers.put(controller.getName(), controller);
    }

    public void removeController(String name) {
        animationControllers.remove(name);
    }

    /** Triggers on the named controller, or on the first controller that knows the animation when no name is given. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        // Every request is logged here, including ones that no controller accepts, while
        // GeckoLib's manager keeps no such record.
        triggerLog.add(controllerName + "/" + animName);
        if (controllerName != null) {
            AnimationController<T> controller = animationControllers.get(controllerName);
            if (controller != null) controller.tryTriggerAnimation(animName);
            return;
        }
        for (AnimationController<T> controller : animationControllers.values()) {
            if (controller.tryTriggerAnimation(animName)) return;
        }
    }

    public void stopTriggeredAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : animationControllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) {
                controller.stopTriggeredAnimation(animName);
            }
        }
    }

    /** Every trigger request made on this manager, as "controller/animation" in order. */
    public List<String> getTriggerLog() {
        return triggerLog;
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) this.controllers.add(controller);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            controllers.removeIf(controller -> controller.getName().equals(name));
            return this;
        }
    }
}
