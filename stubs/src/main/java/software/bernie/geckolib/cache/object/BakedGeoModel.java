// Stand-in for a baked geo model: its top-level bones (none are read from geo files here).
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = search(bone, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = search(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
