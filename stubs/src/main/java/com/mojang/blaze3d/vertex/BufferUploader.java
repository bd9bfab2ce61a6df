// Stand-in for the mesh uploader: drawing is a no-op; the count of draws is kept.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    private static int draws;

    public static void drawWithShader(MeshData mesh) {
        draws++;
        mesh.close();
    }

    public static int draws() {
        return draws;
    }
}
