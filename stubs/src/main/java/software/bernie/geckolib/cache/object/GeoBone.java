// Stand-in for a model bone: name, parent/children, pose values with changed-flags, hidden flag and
// the pose it started from.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean positionChanged;
    private boolean rotationChanged;
    private boolean scaleChanged;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    /**
     * Links itself into the parent's child list, which GeckoLib's constructor does not do.
     */
    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }

    public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this);
    }

    /**
     * Takes the snapshot on first read, whereas GeckoLib returns null here until
     * saveInitialSnapshot has run.
     */
    public BoneSnapshot getInitialSnapshot() {
        saveInitialSnapshot();
        return initialSnapshot;
    }

    public boolean isHidden() { return hidden; }

    /**
     * Hides only this bone, whereas GeckoLib's setHidden also hides every child bone.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return positionX; }
    public float getPosY() { return positionY; }
    public float getPosZ() { return positionZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public void setRotX(float v) { rotX = v; markRotationAsChanged(); }
    public void setRotY(float v) { rotY = v; markRotationAsChanged(); }
    public void setRotZ(float v) { rotZ = v; markRotationAsChanged(); }
    public void setPosX(float v) { positionX = v; markPositionAsChanged(); }
    public void setPosY(float v) { positionY = v; markPositionAsChanged(); }
    public void setPosZ(float v) { positionZ = v; markPositionAsChanged(); }
    public void setScaleX(float v) { scaleX = v; markScaleAsChanged(); }
    public void setScaleY(float v) { scaleY = v; markScaleAsChanged(); }
    public void setScaleZ(float v) { scaleZ = v; markScaleAsChanged(); }

    public void setPivotX(float v) { pivotX = v; }
    public void setPivotY(float v) { pivotY = v; }
    public void setPivotZ(float v) { pivotZ = v; }

    public void updateRotation(float x, float y, float z) {
        setRotX(x);
        setRotY(y);
        setRotZ(z);
    }

    public void updatePosition(float x, float y, float z) {
        setPosX(x);
        setPosY(y);
        setPosZ(z);
    }

    public void updateScale(float x, float y, float z) {
        setScaleX(x);
        setScaleY(y);
        setScaleZ(z);
    }

    public void markRotationAsChanged() { rotationChanged = true; }
    public void markPositionAsChanged() { positionChanged = true; }
    public void markScaleAsChanged() { scaleChanged = true; }
    public boolean hasRotationChanged() { return rotationChanged; }
    public boolean hasPositionChanged() { return positionChanged; }
    public boolean hasScaleChanged() { return scaleChanged; }

    public void resetStateChanges() {
        rotationChanged = false;
        positionChanged = false;
        scaleChanged = false;
    }

    @Override
    public String toString() {
        return "GeoBone(" + name + ")";
    }
}
