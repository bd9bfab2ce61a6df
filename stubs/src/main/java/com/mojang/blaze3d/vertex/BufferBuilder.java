// Stand-in for a mesh builder: counts the vertices added; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /**
     * Only counts the vertex; the coordinates are dropped, unlike Minecraft's builder, which
     * writes them into its buffer.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    public int vertexCount() {
        return vertices;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, format, vertices);
    }

    public MeshData build() {
        return vertices == 0 ? null : new MeshData(mode, format, vertices);
    }
}
