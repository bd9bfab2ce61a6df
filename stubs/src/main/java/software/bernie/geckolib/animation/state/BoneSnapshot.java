// Stand-in for a saved bone pose: rotation, offset and scale.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * This stub holds only the pose, while GeckoLib's snapshot also tracks whether rotation, position
 * and scale animations are in progress and when each was last reset.
 */
public class BoneSnapshot {
    private final GeoBone bone;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
        if (bone != null) {
            updateRotation(bone.getRotX(), bone.getRotY(), bone.getRotZ());
            updateOffset(bone.getPosX(), bone.getPosY(), bone.getPosZ());
            updateScale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }
    }

    public static BoneSnapshot copy(BoneSnapshot snapshot) {
        BoneSnapshot copy = new BoneSnapshot(snapshot.bone);
        copy.updateRotation(snapshot.rotX, snapshot.rotY, snapshot.rotZ);
        copy.updateOffset(snapshot.offsetX, snapshot.offsetY, snapshot.offsetZ);
        copy.updateScale(snapshot.scaleX, snapshot.scaleY, snapshot.scaleZ);
        return copy;
    }

    public GeoBone getBone() { return bone; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public void updateOffset(float x, float y, float z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
    }

    public void updateScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }
}
