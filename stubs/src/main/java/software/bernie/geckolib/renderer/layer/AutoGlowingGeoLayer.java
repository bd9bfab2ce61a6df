// Stand-in for GeckoLib's glowmask layer: the glowmask texture is the current texture with
// "_glowmask" before ".png"; it re-renders the model with that texture.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    public ResourceLocation getGlowmaskTexture(T animatable) {
        ResourceLocation texture = getTextureResource(animatable);
        String path = texture.getPath();
        int dot = path.lastIndexOf(".png");
        String glow = dot >= 0 ? path.substring(0, dot) + "_glowmask.png" : path + "_glowmask";
        return ResourceLocation.fromNamespaceAndPath(texture.getNamespace(), glow);
    }

    protected RenderType getRenderType(T animatable) {
        // GeckoLib builds its own emissive render type from a generated glowmask texture, whereas
        // this stub uses the vanilla eyes type directly.
        return RenderType.eyes(getGlowmaskTexture(animatable));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        RenderType glow = getRenderType(animatable);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow),
                partialTick, LightTexture.FULL_BRIGHT, packedOverlay, -1);
    }
}
