package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.item.LegendGear;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.network.VoidHaloPacket;
import com.jalberen.legendarybosses.rank.LegendRank;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Bottom-right readout of the carried legend abilities, highlighting the active one, plus the key
 * that switches between them.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class LegendAbilityHud {
    /** Cycles the active legend ability; bound to G by default. */
    public static final KeyMapping SWITCH = new KeyMapping("key.legendarybosses.switch_ability",
            InputConstants.KEY_G, "key.categories.legendarybosses");

    private static final int SLOT = 22;     // icon tile size, pitch = SLOT + GAP
    private static final int GAP = 2;
    private static final int MARGIN = 6;    // from the screen edge

    /**
     * The player's chosen ability source index, or {@code -1} before any choice. A choice that is no
     * longer carried falls back to the first carried source.
     */
    private static int picked = -1;
    private LegendAbilityHud() {}

    /** Source indices holding an ability item, skipping items already listed by an earlier source. */
    private static List<Integer> sources(Player player) {
        List<Integer> out = new ArrayList<>();
        List<Item> seen = new ArrayList<>();
        // Ability sources are indices 0 to 2.
        for (int i = 0; i < 3; i++) {
            ItemStack s = LegendGear.abilityStack(player, i);
            // An item carried in two sources is listed once, under the lower index.
            if (!s.isEmpty() && !seen.contains(s.getItem())) { out.add(i); seen.add(s.getItem()); }
        }
        return out;
    }

    /** {@link #picked} when still carried, else the first carried source ({@code -1} when the player carries none). */
    private static int current(Player player, List<Integer> sources) {
        if (sources.isEmpty()) return -1;
        // Overwrites picked with the fallback, so the earlier choice is not restored if it comes
        // back.
        if (!sources.contains(picked)) picked = sources.get(0);
        return picked;
    }

    /** Asks the server to fire the active ability, if any is carried. */
    public static void fire(Player player) {
        int ordinal = current(player, sources(player));
        // −1 means no ability is carried, so nothing is sent.
        if (ordinal < 0) return;
        // Sends the source index, not the item.
        ModNetwork.sendToServer(new VoidHaloPacket(ordinal));
    }

    /** Advance the active ability to the next carried one (cycles; a single ability is a no-op). */
    private static void cycle(Player player) {
        List<Integer> sources = sources(player);
        if (sources.size() < 2) return;
        // Always found, since current returns a member of sources.
        int at = sources.indexOf(current(player, sources));
        picked = sources.get((at + 1) % sources.size());
        // Audible confirmation of the switch.
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6F, 0.4F));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Player player = Minecraft.getInstance().player;
        while (SWITCH.consumeClick()) if (player != null) cycle(player);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Hidden when the GUI is hidden and in spectator.
        if (player == null || mc.options.hideGui || player.isSpectator()) return;
        List<Integer> sources = sources(player);
        // Nothing to show without a carried ability.
        if (sources.isEmpty()) return;
        int current = current(player, sources);

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        int sw = g.guiWidth(), sh = g.guiHeight();
        int slot = SLOT, gap = GAP, margin = MARGIN;
        int y = sh - margin - slot;
        ItemStack showingStack = ItemStack.EMPTY;
        for (int i = 0; i < sources.size(); i++) {
            int ordinal = sources.get(i);
            ItemStack stack = LegendGear.abilityStack(player, ordinal);
            // Anchored to the right edge of the screen.
            int x = sw - margin - sources.size() * (slot + gap) + gap + i * (slot + gap);
            boolean on = ordinal == current;
            g.fill(x, y, x + slot, y + slot, on ? 0xB0202028 : 0x80000000);
            g.renderItem(stack, x + 3, y + 3);
            g.renderItemDecorations(font, stack, x + 3, y + 3);
            if (on) {
                // A 1px outline just outside the 22px tile.
                g.renderOutline(x - 1, y - 1, slot + gap, slot + gap, 0xFFFFFFFF);
                showingStack = stack;
            }
        }
        if (showingStack.isEmpty()) return;
        Item item = showingStack.getItem();
        boolean resting = player.getCooldowns().isOnCooldown(item);
        // Grey while the item is on cooldown, otherwise its rank colour.
        Component name = Component.translatable("skill.legendarybosses."
                        + BuiltInRegistries.ITEM.getKey(item).getPath())
                .withStyle(resting ? ChatFormatting.GRAY : LegendRank.color(LegendRank.builtIn(item)));
        // The key shown is VoidHaloClient.KEY, not SWITCH, since that key fires the ability.
        Component line = Component.literal("[").append(VoidHaloClient.KEY.getTranslatedKeyMessage()).append("] ")
                .withStyle(ChatFormatting.WHITE).append(name);
        // Its own line above the icons, right-aligned like them.
        int right = sw - margin;
        // The name line sits 12px above the icons; the switch hint sits 11px above that.
        g.drawString(font, line, right - font.width(line), y - 12, 0xFFFFFF, true);

        // Only teach the control once it can do something.
        if (sources.size() > 1) {
            Component hint = Component.translatable("hud.legendarybosses.switch_ability",
                    Component.literal("[").append(SWITCH.getTranslatedKeyMessage()).append("]")
            ).withStyle(ChatFormatting.DARK_GRAY);
            g.drawString(font, hint, right - font.width(hint), y - 23, 0xFFFFFF, true);
        }
    }

    @EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(SWITCH);
        }

        private Registration() {}
    }
}
