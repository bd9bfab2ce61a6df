// Stand-in for the render state facade: every call is a no-op, the shader and texture picks are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    private static Supplier<ShaderInstance> shader;
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[12];

    /**
     * Blend, depth, cull and shader-colour calls change no state in this stub, unlike the game's
     * RenderSystem, which applies them to the GL pipeline.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static Supplier<ShaderInstance> getShaderSupplier() {
        return shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        TEXTURES[unit] = texture;
    }

    public static ResourceLocation getShaderTexture(int unit) {
        return TEXTURES[unit];
    }
}
