// Stand-in for a vertex sink: the builder calls the mod chains; every default discards the data.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(int r, int g, int b, int a) { return this; }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setUv1(int u, int v) { return this; }
    default VertexConsumer setUv2(int u, int v) { return this; }
    default VertexConsumer setOverlay(int overlay) { return this; }
    default VertexConsumer setLight(int light) { return this; }
    default VertexConsumer setNormal(float x, float y, float z) { return this; }

    /**
     * Passes the normal through untransformed, while the game's version first transforms it by the
     * pose's normal matrix.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return setNormal(x, y, z);
    }
}
