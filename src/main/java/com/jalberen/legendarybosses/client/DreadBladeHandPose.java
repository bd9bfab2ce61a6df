/*
 * Supplies a custom first-person transform for the hand using the item, easing it into a raised
 * pose over the first few ticks of use.
 */
package com.jalberen.legendarybosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Raises the first-person blade into a held pose while the item is being used. */
public final class DreadBladeHandPose implements IClientItemExtensions {
    public static final DreadBladeHandPose INSTANCE = new DreadBladeHandPose();

    private DreadBladeHandPose() {
    }

    @Override
    public boolean applyForgeHandTransform(
            PoseStack poseStack,
            LocalPlayer player,
            HumanoidArm arm,
            ItemStack itemInHand,
            float partialTick,
            float equipProcess,
            float swingProcess
    ) {
        InteractionHand hand = arm == player.getMainArm()
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        // Returning false leaves the default hand transform in place.
        if (!player.isUsingItem()
                || player.getUsedItemHand() != hand
                || player.getUseItemRemainingTicks() <= 0) {
            return false;
        }

        // Mirrors the x offset and the Z and Y rotations for the left arm.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float time = player.getTicksUsingItem() + partialTick;
        // Full after 2.5 ticks; at 1.25 ticks, draw is 0.5 and eased is 0.875.
        float draw = Mth.clamp(time / 2.5F, 0F, 1F);
        // Ease-out cubic of the raise progress.
        float eased = 1F - (1F - draw) * (1F - draw) * (1F - draw);
        // A sine wobble during the first 10 ticks of use, then none.
        float charge = time > 10F ? 0F : Mth.sin(time * 2.6F) * 1.2F * eased;

        // As eased goes from 0 to 1, x moves from 0.56 to 0.26, y rises by 0.20 and z moves from
        // -0.72 to -0.64.
        poseStack.translate(
                side * (0.56F - 0.30F * eased),
                -0.52F + equipProcess * -0.60F + 0.20F * eased,
                -0.72F + 0.08F * eased);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * (64.0F * eased + charge)));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * -14.0F * eased));
        poseStack.mulPose(Axis.XP.rotationDegrees(-8.0F * eased));
        return true;
    }
}
