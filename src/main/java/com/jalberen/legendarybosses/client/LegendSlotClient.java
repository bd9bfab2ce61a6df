package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.network.LegendSlotCreativePacket;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;

import org.slf4j.Logger;

/**
 * Draws the Legend slot's frame in the survival and creative inventories, and sends
 * changes made to the slot in creative mode to the server.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class LegendSlotClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Looked up once, then reused.
     */
    private static Field slotX;
    private static Field slotY;
    /**
     * Once set, no further reflection is tried, so the error is logged only once rather than every
     * frame.
     */
    private static boolean reflectionFailed;

    /**
     * The Legend slot's contents as of last tick; a creative-mode change from this is sent
     * to the server.
     */
    private static ItemStack creativeSent = ItemStack.EMPTY;

    private LegendSlotClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Cleared while there is no player, so after joining, the first tick compares against
            // empty.
            creativeSent = ItemStack.EMPTY;
            return;
        }

        ItemStack legend = LegendSlot.get(player);
        // Only creative-mode changes are sent, and only when the stack differs from last tick's
        // copy.
        if (player.isCreative() && !ItemStack.matches(legend, creativeSent)) {
            ModNetwork.sendToServer(new LegendSlotCreativePacket(legend.copy()));
        }
        // Updated every tick even outside creative, so switching into creative does not resend an
        // unchanged slot.
        creativeSent = legend.copy();
    }

    @SubscribeEvent
    public static void onBackground(ContainerScreenEvent.Render.Background event) {
        AbstractContainerScreen<?> screen = event.getContainerScreen();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        if (screen instanceof InventoryScreen) {
            // The survival inventory is a fixed grid — just put the frame under the slot.
            frame(event.getGuiGraphics(), screen.getGuiLeft() + 77, screen.getGuiTop() + 44);
        } else if (screen instanceof CreativeModeInventoryScreen creative && creative.isInventoryOpen()) {
            // On the creative inventory tab the slot is moved into place, then framed.
            Container legendContainer = LegendSlot.container(player);
            for (Slot slot : creative.getMenu().slots) {
                // Matched by identity against the player's legend container.
                if (slot.container == legendContainer) {
                    place(slot, 127, 20);
                }
            }
            // These offsets must match the ones passed to place, or the frame and slot separate.
            frame(event.getGuiGraphics(), screen.getGuiLeft() + 127, screen.getGuiTop() + 20);
        }
    }

    /**
     * A slot frame: dark top and left edges, white bottom and right edges, gray inside.
     */
    private static void frame(GuiGraphics graphics, int x, int y) {
        // Layered fills: an 18x18 dark square, then white shifted by one pixel, leaving dark on
        // top and left and white on bottom and right. Then the gray inside, and gray on the two
        // corners where dark and white meet.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
        graphics.fill(x, y, x + 17, y + 17, 0xFFFFFFFF);
        graphics.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        graphics.fill(x + 16, y - 1, x + 17, y, 0xFF8B8B8B);
        graphics.fill(x - 1, y + 16, x, y + 17, 0xFF8B8B8B);
    }

    /** Moves a {@link Slot}, whose position is final, by reflection. */
    private static void place(Slot slot, int x, int y) {
        // Already in place means there is nothing to do, so reflection runs only when the slot is
        // actually moved.
        if (slot.x == x && slot.y == y || reflectionFailed) return;
        try {
            if (slotX == null) {
                slotX = Slot.class.getDeclaredField("x");
                slotY = Slot.class.getDeclaredField("y");
                slotX.setAccessible(true);
                slotY.setAccessible(true);
            }
            slotX.setInt(slot, x);
            slotY.setInt(slot, y);
        } catch (ReflectiveOperationException | RuntimeException e) {
            reflectionFailed = true;
            LOGGER.error("Couldn't move the legend slot on the creative inventory tab", e);
        }
    }
}
