// Stand-in for a finished mesh: the mode, format and vertex count of what was built.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
    public void close() {}
}
