// Stand-in for how a group of particles is drawn: begin returns the builder they write into.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = plain("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = plain("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType NO_RENDER = plain("NO_RENDER");

    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    private static ParticleRenderType plain(String name) {
        return new ParticleRenderType() {
            @Override
            public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                // Each type, NO_RENDER too, begins a buffer and binds no texture; in the game
                // NO_RENDER returns null.
                return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
