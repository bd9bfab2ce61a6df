// Stand-in for the matrix stack: a real push/pop stack of JOML pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    public boolean clear() {
        return stack.size() == 1;
    }

    public int depth() {
        return stack.size();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        // For a uniform scale such as 2,2,2, this scales the normal matrix by 0.5. The game's
        // PoseStack leaves the normal matrix unchanged when all three magnitudes are equal and
        // only flips signs for negative factors.
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        Pose top = stack.getLast();
        top.pose.mul(matrix);
        top.normal.mul(new Matrix3f(matrix));
    }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.rotateAround(rotation, x, y, z);
        top.normal.rotate(rotation);
    }

    public void setIdentity() {
        Pose top = stack.getLast();
        top.pose.identity();
        top.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
