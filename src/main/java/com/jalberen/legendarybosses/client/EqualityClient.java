package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.event.EqualityHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client-side look of Herobrine's equality effect. While a living Herobrine has equality active,
 * every non-exempt player within 64 blocks of it (horizontally) is drawn wearing the equality kit.
 * The swaps wrap each player render call and are undone when it finishes, at every client tick and
 * on logout, so the real inventory is never left changed.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class EqualityClient {
    /** World positions of every Herobrine with equality active, rebuilt from client entities each tick. */
    private static final List<Vec3> ACTIVE = new ArrayList<>();
    /** Players currently mid-swap, with exactly what to put back. */
    private static final Map<Player, Swap> SWAPPED = new IdentityHashMap<>();

    /**
     * held is null when the main-hand slot was not swapped, so restore leaves that slot alone.
     */
    private record Swap(ItemStack[] armor, int selected, ItemStack held) {}

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        // Put back any leftover swap so the tick sees the real inventory.
        restoreAll();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Restores again after the tick, then rebuilds ACTIVE from the entities now present.
        restoreAll();
        ACTIVE.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof HerobrineEntity herobrine && herobrine.isAlive() && herobrine.isEqualityActive()) {
                ACTIVE.add(herobrine.position());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        restoreAll();
        ACTIVE.clear();
    }

    /** Whether the player is within range of an active Herobrine and not creative, spectating or exempt. */
    private static boolean isEqualized(Player player) {
        // Distance is horizontal only, so height difference never matters.
        if (ACTIVE.isEmpty() || player.isCreative() || player.isSpectator() || EqualityHandler.exempt(player)) return false;
        double range = 64.0;
        double r2 = range * range;
        for (Vec3 origin : ACTIVE) {
            double dx = player.getX() - origin.x;
            double dz = player.getZ() - origin.z;
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    /**
     * LOWEST so other handlers have already had the chance to cancel. A cancelled render is not
     * swapped, because a restore may not follow it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Skips a player already swapped, since a second swap would record kit items as the
        // originals to restore.
        if (event.isCanceled() || SWAPPED.containsKey(player) || !isEqualized(player)) return;
        Inventory inv = player.getInventory();
        ItemStack[] armor = new ItemStack[inv.armor.size()];
        for (int i = 0; i < armor.length; i++) {
            armor[i] = inv.armor.get(i);
            // Armor slots beyond the kit's length are shown empty.
            inv.armor.set(i, i < EqualityHandler.KIT_ARMOR.length ? new ItemStack(EqualityHandler.KIT_ARMOR[i]) : ItemStack.EMPTY);
        }
        // Only the selected hotbar slot is swapped, and only while the sword is actually shown;
        // other held items keep their own render.
        int selected = inv.selected;
        ItemStack held = null;
        if (showsSword(player)) {
            // The original stack object is kept and put back as is.
            held = inv.items.get(selected);
            inv.items.set(selected, new ItemStack(EqualityHandler.KIT_SWORD));
        }
        SWAPPED.put(player, new Swap(armor, selected, held));
    }

    /**
     * HIGHEST so the real items are back before any other post-render handler sees the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        restore(event.getEntity());
    }

    private static void restore(Player player) {
        Swap swap = SWAPPED.remove(player);
        if (swap == null) return;
        Inventory inv = player.getInventory();
        // Bounded by both lengths so a changed armor list size cannot index out of range.
        for (int i = 0; i < swap.armor().length && i < inv.armor.size(); i++) inv.armor.set(i, swap.armor()[i]);
        if (swap.held() != null) inv.items.set(swap.selected(), swap.held());
    }

    /**
     * Whether the main hand should show the kit sword: not while the main hand item is in use, and
     * only when the hand is empty or holds a weapon.
     */
    private static boolean showsSword(Player player) {
        if (player.isUsingItem() && player.getUsedItemHand() == InteractionHand.MAIN_HAND) return false;
        ItemStack held = player.getMainHandItem();
        return held.isEmpty() || isWeapon(held);
    }

    private static boolean isWeapon(ItemStack stack) {
        // A one-element array because the lambda cannot assign a local variable.
        boolean[] weapon = {false};
        stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            // Any main-hand attack damage modifier counts as a weapon.
            if (attribute.value() == Attributes.ATTACK_DAMAGE.value()) weapon[0] = true;
        });
        return weapon[0];
    }

    private static void restoreAll() {
        // Iterates over a copy because restore removes entries from SWAPPED.
        for (Player player : new ArrayList<>(SWAPPED.keySet())) restore(player);
    }

    /** Draws the kit sword in first person in place of the main hand item while equalized. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Leaves the hand alone when another handler already cancelled it or while scoping.
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND || player == null
                || player.isScoping() || !isEqualized(player) || !showsSword(player)) return;

        // Cancelling suppresses the normal main-hand render, so only the kit sword is drawn.
        event.setCanceled(true);
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        int side = right ? 1 : -1;
        float swing = event.getSwingProgress();
        float swingRoot = Mth.sqrt(swing);
        PoseStack pose = event.getPoseStack();
        // Push and pop keep these transforms out of later rendering.
        pose.pushPose();
        // Swing offsets are mirrored by side for left-handed players.
        pose.translate(side * -0.4F * Mth.sin(swingRoot * Mth.PI),
                0.2F * Mth.sin(swingRoot * Mth.TWO_PI),
                -0.2F * Mth.sin(swing * Mth.PI));
        pose.translate(side * 0.56F, -0.52F + event.getEquipProgress() * -0.6F, -0.72F);
        pose.mulPose(Axis.YP.rotationDegrees(side * (45.0F + Mth.sin(swing * swing * Mth.PI) * -20.0F)));
        float lift = Mth.sin(swingRoot * Mth.PI);
        pose.mulPose(Axis.ZP.rotationDegrees(side * lift * -20.0F));
        pose.mulPose(Axis.XP.rotationDegrees(lift * -80.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * -45.0F));
        mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(player, new ItemStack(EqualityHandler.KIT_SWORD),
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.popPose();
    }

    private EqualityClient() {}
}
