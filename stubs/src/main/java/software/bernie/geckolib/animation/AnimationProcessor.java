// Stand-in for GeckoLib's animation processor: the bones of the active model by name.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public void setActiveModel(BakedGeoModel model) {
        bones.clear();
        for (GeoBone bone : model.topLevelBones()) registerGeoBone(bone);
    }

    public void registerGeoBone(GeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) registerGeoBone(child);
    }

    /** The bone of that name, or null when the model has none. */
    public GeoBone getBone(String name) {
        return bones.get(name);
    }

    public Collection<GeoBone> getRegisteredBones() {
        return bones.values();
    }

    public Map<String, GeoBone> boneMap() {
        return bones;
    }
}
