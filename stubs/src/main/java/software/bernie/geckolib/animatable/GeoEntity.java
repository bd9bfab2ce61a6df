// Stand-in for a GeckoLib entity: triggering or stopping an animation reaches the named controller
// of this entity's manager, where it is kept by name.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    default AnimatableManager<?> getAnimatableManager() {
        return getAnimatableInstanceCache().getManagerForId(((Entity) this).getId());
    }

    /** Triggers a registered triggerable animation; a null controller name tries every controller. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableManager().tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        getAnimatableManager().stopTriggeredAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object entity) {
        return ((Entity) this).tickCount;
    }
}
