// Stand-in for the per-render-type buffer lookup; BufferSource hands out a discarding vertex sink.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** A buffer source whose sinks only count the vertices each render type received. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Integer> vertices = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            vertices.putIfAbsent(renderType, 0);
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    vertices.merge(renderType, 1, Integer::sum);
                    return this;
                }
            };
        }

        public void endBatch() {}

        public void endBatch(RenderType renderType) {}

        public Map<RenderType, Integer> vertices() {
            return vertices;
        }
    }
}
