// Stand-in for GeckoLib's armor layer: for each bone asks for the armor stack, its slot and the
// vanilla model part, then renders the piece (nothing is drawn).
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

public class ItemArmorGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    protected final HumanoidModel<?> innerArmorModel;
    protected final HumanoidModel<?> outerArmorModel;

    public ItemArmorGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
        // Builds the inner and outer armor meshes directly, whereas GeckoLib takes the baked armor
        // layers from the game's entity models.
        this.innerArmorModel = new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0), 64, 32).bakeRoot());
        this.outerArmorModel = new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0), 64, 32).bakeRoot());
    }

    protected ItemStack getArmorItemForBone(GeoBone bone, T animatable) {
        return null;
    }

    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, T animatable) {
        return EquipmentSlot.CHEST;
    }

    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, T animatable, HumanoidModel<?> baseModel) {
        return baseModel.body;
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ItemStack stack = getArmorItemForBone(bone, animatable);
        if (stack == null) return;
        EquipmentSlot slot = getEquipmentSlotForBone(bone, stack, animatable);
        HumanoidModel<?> base = slot == EquipmentSlot.LEGS ? innerArmorModel : outerArmorModel;
        ModelPart part = getModelPartForBone(bone, slot, stack, animatable, base);
        poseStack.pushPose();
        renderVanillaArmorPiece(poseStack, animatable, bone, slot, stack, part, bufferSource, partialTick, packedLight, packedOverlay);
        poseStack.popPose();
    }

    protected <I extends Item & GeoItem> void renderVanillaArmorPiece(PoseStack poseStack, T animatable, GeoBone bone,
            EquipmentSlot slot, ItemStack armorStack, ModelPart modelPart, MultiBufferSource bufferSource,
            float partialTick, int packedLight, int packedOverlay) {
        // Draws with the wearer's own texture, with no glint or dye. GeckoLib uses the armor
        // item's texture and sends GeoItem armor to its own armor renderer.
        modelPart.render(poseStack, bufferSource.getBuffer(RenderType.armorCutoutNoCull(getTextureResource(animatable))), packedLight, packedOverlay);
    }
}
