/*
 * Client-side guide book screen that draws one two-page spread at a time: spread 0 is the cover
 * with a clickable contents list, the last spread lists rules and config, and each boss gets a
 * summoning spread followed by a fight spread. Each render rebuilds the hotspot list, and both the
 * tooltip pass and mouseClicked read that list, so clicks and hovers act on what was last drawn.
 * Boss models are created once in init from the client level and their tickCount is advanced in
 * tick. Page buttons, arrow keys and contents entries all change pages through turnTo, which
 * clamps the spread index and updates button visibility.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** Guide book: a contents spread, then for every boss a summoning spread
 * (lore + 3D model + altar ritual with a one-click build button) and a
 * fight spread (phases, moves, drops, slayer advancement), and the rules last. */
public class ShowcaseGuideScreen extends Screen {

    /**
     * Prefix for most translation keys; callers append a suffix such as "title", "tagline.<id>" or
     * "rules".
     */
    private static final String KEY = "guide.legendarybosses.showcase.";

    /**
     * Book is 300x190 px; PAGE = 300/2 - 24 = 126 px is the usable text width of one page, and
     * LINE is the vertical step between text lines.
     */
    private static final int W = 300, H = 190, PAGE = W / 2 - 24, LINE = 9;
    /**
     * All colours are ARGB with full alpha so fills are opaque.
     */
    private static final int FRAME = 0xFF2A1840, FRAME_EDGE = 0xFF120818;
    private static final int GOLD = 0xFFC9A227, GOLD_DARK = 0xFF7A5A12;
    private static final int PAPER_L = 0xFFF4EBD3, PAPER_R = 0xFFF1E6CA, INK = 0xFF3A2E22, MUTED = 0xFF7A6A55;
    private static final int TITLE = 0xFF3B1F5C;

    /**
     * The id is used for translation keys, the models map key and the altar command argument. A
     * null layers array means the boss has no altar structure. Otherwise each layer is three
     * strings of three characters decoded by altarBlock. Items and entity types are behind
     * Suppliers so they are resolved only when drawn.
     */
    private record Boss(String id, Supplier<EntityType<? extends AbstractLegendBoss>> type,
                        int color, @Nullable String[][] layers, Supplier<ItemStack> trigger,
                        List<String> moves, List<Supplier<ItemStack>> drops) {}

    /**
     * List order fixes the layout: boss i owns spreads 1+2i (summoning) and 2+2i (fight), and
     * appears in that order on the contents page.
     */
    private static final List<Boss> BOSSES = List.of(
            new Boss("herobrine", ModEntityTypes.HEROBRINE::get, 0xFF1E5F8C,
                    new String[][]{{"GGG", "GGG", "GGG"}, {".R.", "RNR", ".R."}},
                    () -> new ItemStack(Items.FLINT_AND_STEEL),
                    List.of("rising_dragon", "pincer", "judgment"),
                    List.of(() -> new ItemStack(ModItems.HEROBRINE_GREATSWORD.get()),
                            () -> new ItemStack(Items.NETHER_STAR),
                            () -> new ItemStack(Items.EMERALD))),
            new Boss("entity_303", ModEntityTypes.ENTITY_303::get, 0xFFA31515,
                    new String[][]{{"OOO", "OOO", "OOO"}, {"S.S", ".B.", "S.S"}},
                    () -> new ItemStack(Items.WRITABLE_BOOK),
                    List.of("clone_swarm", "delete_world", "hellfire"),
                    List.of(() -> new ItemStack(ModItems.ENTITY_303_SCYTHE.get()),
                            () -> new ItemStack(ModItems.ENTITY_303_HOOD.get()),
                            () -> new ItemStack(Items.NETHER_STAR),
                            () -> new ItemStack(Items.EMERALD))),
            new Boss("null", ModEntityTypes.NULL::get, 0xFF2B2B2B, null, ShowcaseGuideScreen::nullTag,
                    List.of("format", "return_null", "sigkill"),
                    List.of(() -> new ItemStack(ModItems.NULL_HALO.get()),
                            () -> new ItemStack(Items.NETHER_STAR),
                            () -> new ItemStack(Items.ECHO_SHARD),
                            () -> new ItemStack(Items.EMERALD))),
            new Boss("notch", ModEntityTypes.NOTCH::get, 0xFF2E7D32,
                    new String[][]{{"GGG", "GgG", "GGG"}},
                    () -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE),
                    List.of("piston_crush", "fill", "world_regen"),
                    List.of(() -> new ItemStack(ModItems.CREATION_PICKAXE.get()),
                            () -> new ItemStack(Items.NETHER_STAR),
                            () -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE),
                            () -> new ItemStack(Items.GOLD_BLOCK),
                            () -> new ItemStack(Items.EMERALD))));

    /**
     * Cover + one spread per boss page pair + rules: with four bosses this is 2 + 4*2 = 10
     * spreads, indices 0 to 9.
     */
    private static final int SPREADS = 2 + BOSSES.size() * 2;

    /** Hover/click area in screen coordinates with an optional action, tooltip or item. */
    private record Hot(int x1, int y1, int x2, int y2, @Nullable Runnable click,
                       @Nullable List<Component> tooltip, @Nullable ItemStack item) {
        /**
         * Half-open bounds: x2 and y2 are exclusive, so a 16 px item hotspot at bx covers bx to
         * bx+15.
         */
        boolean contains(double mx, double my) {
            return mx >= x1 && mx < x2 && my >= y1 && my < y2;
        }
    }

    /**
     * Cleared and refilled on every render, so mouseClicked always sees the hotspots of the most
     * recent frame.
     */
    private final List<Hot> hots = new ArrayList<>();
    /**
     * Keyed by boss id; a boss whose entity could not be created has no entry and its model is
     * simply not drawn.
     */
    private final Map<String, AbstractLegendBoss> models = new HashMap<>();
    /**
     * Current spread; kept across init calls (such as a window resize) so the reader stays on the
     * same page.
     */
    private int spread;
    private int left, top;
    /**
     * Created in init; turnTo dereferences both, so it must not run before init.
     */
    private PageButton previous, next;

    public ShowcaseGuideScreen() {
        super(Component.translatable(KEY + "title"));
    }

    @Override
    protected void init() {
        // top reserves 18 px under the book for the page buttons and never goes above y = 2.
        left = (width - W) / 2;
        top = Math.max(2, (height - H - 18) / 2);
        // init runs again on every resize, so the isEmpty guard stops the models being recreated;
        // entities need a client level to be constructed.
        if (models.isEmpty() && minecraft != null && minecraft.level != null) {
            for (Boss boss : BOSSES) {
                var model = boss.type().get().create(minecraft.level);
                if (model != null) {
                    models.put(boss.id(), model);
                }
            }
        }
        // Both buttons sit 3 px below the book, outside the area the book fills.
        previous = addRenderableWidget(new PageButton(left + 20, top + H + 3, false,
                b -> turnTo(spread - 1), true));
        next = addRenderableWidget(new PageButton(left + W - 43, top + H + 3, true,
                b -> turnTo(spread + 1), true));
        // Reapplies the clamp and button visibility to the freshly created widgets.
        turnTo(spread);
    }

    private void turnTo(int target) {
        // Clamps into 0..SPREADS-1, e.g. turnTo(-1) gives 0 and turnTo(10) gives 9.
        spread = Math.max(0, Math.min(SPREADS - 1, target));
        previous.visible = spread > 0;
        next.visible = spread < SPREADS - 1;
    }

    /** From a contents hotspot: turn the page and play the book's page-turn sound. */
    private void jumpTo(int target) {
        // Contents clicks do not go through a PageButton, so the page-turn sound is played here
        // before turning.
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                            SoundEvents.BOOK_PAGE_TURN, 1.0F));
        }
        turnTo(target);
    }

    @Override
    public void tick() {
        // The preview entities are not added to the level, so this loop is where their tickCount
        // advances, once per client tick.
        for (var model : models.values()) {
            model.tickCount++;
        }
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // onPress is called even when the button is hidden; turnTo's clamp keeps the spread
        // unchanged at either end.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP || key == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
            previous.onPress();
            return true;
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN || key == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
            next.onPress();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button triggers hotspots; the first hotspot in list order with a click
        // action wins and the event is consumed.
        if (button == 0) {
            for (Hot hot : hots) {
                if (hot.click() != null && hot.contains(mouseX, mouseY)) {
                    hot.click().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render runs first, so the book is drawn over it; the page buttons sit below the
        // book and stay uncovered.
        super.render(g, mouseX, mouseY, partialTick);
        // Clearing before drawing keeps hotspots in step with the current spread.
        hots.clear();
        drawBook(g);
        // Left and right text columns start 14 px and 160 px in from the book's left edge.
        int leftX = left + 14, rightX = left + 160, y0 = top + 12;
        if (spread == 0) {
            drawCover(g, leftX, rightX, y0, mouseX, mouseY);
        } else if (spread == SPREADS - 1) {
            drawRules(g, leftX, rightX, y0);
        } else {
            // Maps spread to boss and side, e.g. spread 3: (3-1)/2 = 1 (second boss), and (3-1)%2
            // = 0, so it shows the summoning spread; spread 4 gives the same boss's fight spread.
            Boss boss = BOSSES.get((spread - 1) / 2);
            if ((spread - 1) % 2 == 0) {
                drawSummoning(g, boss, leftX, rightX, y0, mouseX, mouseY);
            } else {
                drawFight(g, boss, leftX, rightX, y0);
            }
        }
        // Spread s shows pages 2s+1 and 2s+2, e.g. spread 3 shows pages 7 and 8; contentsEntry
        // uses the same formula for its page numbers.
        centered(g, Component.literal(Integer.toString(spread * 2 + 1)), left + 14 + PAGE / 2, top + H - 15, MUTED);
        centered(g, Component.literal(Integer.toString(spread * 2 + 2)), left + 160 + PAGE / 2, top + H - 15, MUTED);
        // Only the first hotspot under the cursor shows a tooltip, and an item tooltip takes
        // precedence over a text tooltip.
        for (Hot hot : hots) {
            if (hot.contains(mouseX, mouseY)) {
                if (hot.item() != null) {
                    g.renderTooltip(font, hot.item(), mouseX, mouseY);
                } else if (hot.tooltip() != null) {
                    g.renderComponentTooltip(font, hot.tooltip(), mouseX, mouseY);
                }
                break;
            }
        }
    }

    // ---------------------------------------------------------------- chrome

    private void drawBook(GuiGraphics g) {
        // Dark edge one pixel outside the frame, then the frame fill, then a gold inner outline,
        // then the two paper pages with a 4 px spine gap between them.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, FRAME_EDGE);
        g.fill(left, top, left + W, top + H, FRAME);
        outline(g, left + 2, top + 2, left + W - 2, top + H - 2, GOLD_DARK);
        g.fill(left + 6, top + 6, left + W / 2 - 2, top + H - 6, PAPER_L);
        g.fill(left + W / 2 + 2, top + 6, left + W - 6, top + H - 6, PAPER_R);
        // gutter shadow strips
        for (int i = 0; i < 8; i++) {
            // Black strips whose alpha falls from 56 at i = 0 to 7 at i = 7, so the shadow fades
            // away from the spine on both pages.
            int a = (8 - i) * 7;
            g.fill(left + W / 2 - 3 - i, top + 6, left + W / 2 - 2 - i, top + H - 6, a << 24);
            g.fill(left + W / 2 + 2 + i, top + 6, left + W / 2 + 3 + i, top + H - 6, a << 24);
        }
        // A gold stud at each of the four outer corners.
        for (int ex : new int[]{left - 1, left + W - 5}) {
            for (int ey : new int[]{top - 1, top + H - 5}) {
                g.fill(ex, ey, ex + 6, ey + 6, GOLD_DARK);
                g.fill(ex + 1, ey + 1, ex + 5, ey + 5, GOLD);
                g.fill(ex + 2, ey + 2, ex + 3, ey + 3, 0xFFFFF1A0);
            }
        }
        // Three gold clasps on the spine: top, middle and bottom.
        for (int cy : new int[]{top + 3, top + H / 2 - 1, top + H - 5}) {
            g.fill(left + W / 2 - 1, cy, left + W / 2 + 1, cy + 2, GOLD);
        }
    }

    private void drawCover(GuiGraphics g, int leftX, int rightX, int y, int mx, int my) {
        int cx = leftX + PAGE / 2;
        // Drawn once in gold offset by one pixel, then in the title colour, giving a gold drop
        // shadow.
        big(g, title, cx + 1, y + 7, GOLD);
        big(g, title, cx, y + 6, TITLE);
        centered(g, Component.translatable(KEY + "subtitle"), cx, y + 28, MUTED);
        divider(g, cx, y + 40);

        // Splits the left page into one column per boss: 126 / 4 = 31 px each.
        int cellW = PAGE / BOSSES.size();
        for (int i = 0; i < BOSSES.size(); i++) {
            model(g, models.get(BOSSES.get(i).id()), leftX + i * cellW, y + 48,
                    leftX + (i + 1) * cellW, y + 156, mx, my);
        }

        int cy = header(g, Component.translatable(KEY + "contents"), rightX, y, TITLE);
        for (int i = 0; i < BOSSES.size(); i++) {
            Boss boss = BOSSES.get(i);
            // Target 1 + 2i is the boss's summoning spread; its listed page is target*2+1, e.g.
            // the first boss jumps to spread 1, shown as page 3.
            cy = contentsEntry(g, rightX, cy,
                    bossName(boss).copy().withStyle(ChatFormatting.BOLD),
                    Component.translatable(KEY + "tagline." + boss.id()),
                    boss.color(), 1 + i * 2, mx, my);
        }
        // The rules entry jumps to the last spread and has no tagline.
        cy = contentsEntry(g, rightX, cy, Component.translatable(KEY + "rules").withStyle(ChatFormatting.BOLD),
                null, TITLE, SPREADS - 1, mx, my);
        wrapped(g, Component.translatable(KEY + "contents_hint"), rightX, cy + 4, PAGE, MUTED);
    }

    private int contentsEntry(GuiGraphics g, int x, int y, Component name, @Nullable Component tagline,
                              int color, int target, int mx, int my) {
        // 22 px fits the name plus a tagline line; 13 px fits the name alone. The hotspot extends
        // 2 px around the text, and the returned y adds a 2 px gap.
        int height = tagline != null ? 22 : 13;
        Hot hot = new Hot(x - 2, y - 2, x + PAGE + 2, y + height - 2, () -> jumpTo(target), null, null);
        if (hot.contains(mx, my)) {
            // Translucent gold highlight while hovered.
            g.fill(hot.x1(), hot.y1(), hot.x2(), hot.y2(), 0x30C9A227);
        }
        hots.add(hot);
        Component page = Component.literal(Integer.toString(target * 2 + 1));
        g.drawString(font, name, x, y, color, false);
        // Page number right-aligned to the page edge.
        g.drawString(font, page, x + PAGE - font.width(page), y, MUTED, false);
        if (tagline != null) {
            g.drawString(font, trim(tagline, PAGE), x, y + 10, MUTED, false);
        }
        return y + height + 2;
    }

    private void drawSummoning(GuiGraphics g, Boss boss, int leftX, int rightX, int y0, int mx, int my) {
        int cx = leftX + PAGE / 2;
        Component name = bossName(boss);
        big(g, name, cx + 1, y0 + 3, GOLD);
        big(g, name, cx, y0 + 2, boss.color());
        int y = y0 + 22;
        // Tagline is wrapped to the page width and each line centred.
        for (var line : font.split(Component.translatable(KEY + "tagline." + boss.id()), PAGE)) {
            g.drawString(font, line, cx - font.width(line) / 2, y, MUTED, false);
            y += LINE;
        }
        // Model fills the rest of the left page below the tagline, down to 18 px above the book's
        // bottom.
        model(g, models.get(boss.id()), leftX, y + 2, leftX + PAGE, top + H - 18, mx, my);

        y = header(g, Component.translatable(KEY + "summon"), rightX, y0, boss.color());
        if (boss.layers() != null) {
            // Each altar layer is its own 3x3 grid, laid out side by side.
            int blockSize = 18, layerW = blockSize * 3 - 2 + 14, totalW = boss.layers().length * layerW - 14;
            int gridX = rightX + (PAGE - totalW) / 2;
            for (int l = 0; l < boss.layers().length; l++) {
                int x = gridX + l * layerW;
                // x + 33 - 7 = x + 26, the middle of the 52 px grid, since the 14 px gap is on the
                // right.
                centered(g, Component.translatable(KEY + "layer", l + 1), x + layerW / 2 - 7, y, MUTED);
                String[] rows = boss.layers()[l];
                // Each layer must hold three rows of at least three characters, or charAt throws.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        int bx = x + col * blockSize, by = y + 11 + row * blockSize;
                        g.fill(bx - 1, by - 1, bx + blockSize - 1, by + blockSize - 1, 0x1E3A2E22);
                        var block = altarBlock(rows[row].charAt(col));
                        // Any character altarBlock does not know, such as '.', maps to AIR and
                        // leaves an empty cell with no hotspot.
                        if (block != Items.AIR) {
                            var stack = new ItemStack(block);
                            g.renderItem(stack, bx, by);
                            hots.add(new Hot(bx, by, bx + 16, by + 16, null, null, stack));
                        }
                    }
                }
            }
            // Skips the layer label (11), the three-row grid (54) and a 4 px gap.
            y += 11 + 3 * 18 + 4;
        } else {
            // No structure: shows anvil, then the catalyst item, then the Q key.
            int rowX = rightX + 26;
            // The anvil, the catalyst and a boxed Q key are drawn left to right, joined by arrows,
            // each item with its own tooltip hotspot.
            var anvil = new ItemStack(Items.ANVIL);
            var catalyst = boss.trigger().get();
            g.renderItem(anvil, rowX, y + 2);
            hots.add(new Hot(rowX, y + 2, rowX + 16, y + 18, null, null, anvil));
            centered(g, Component.literal("\u2192"), rowX + 23, y + 6, INK);
            g.renderItem(catalyst, rowX + 30, y + 2);
            hots.add(new Hot(rowX + 30, y + 2, rowX + 46, y + 18, null, null, catalyst));
            centered(g, Component.literal("\u2192"), rowX + 53, y + 6, INK);
            outline(g, rowX + 60, y + 3, rowX + 74, y + 17, INK);
            centered(g, Component.literal("Q"), rowX + 67, y + 6, INK);
            // wrapped returns the y below its last line, so the note's height pushes the content
            // that follows.
            y = wrapped(g, Component.translatable(KEY + "null_note"), rightX, y + 24, PAGE, MUTED) + 4;
        }
        // Every boss, including the one without layers, also gets the trigger row; the supplier
        // builds a new stack each frame.
        var trigger = boss.trigger().get();
        g.renderItem(trigger, rightX, y);
        hots.add(new Hot(rightX, y, rightX + 16, y + 16, null, null, trigger));
        // a one-line description is centred beside the icon
        var triggerLines = font.split(Component.translatable(KEY + "trigger." + boss.id()), PAGE - 20);
        // One line is offset 4 px to sit level with the middle of the 16 px icon; longer text
        // starts at the icon's top.
        int lineY = triggerLines.size() == 1 ? y + 4 : y;
        for (var line : triggerLines) {
            g.drawString(font, line, rightX + 20, lineY, INK, false);
            lineY += LINE;
        }
        // Continues below whichever is taller, the icon or the description.
        y = Math.max(y + 18, lineY) + 4;

        // Build button: sends the altar command; disabled for players without permission level 2.
        boolean canBuild = minecraft != null && minecraft.player != null
                && minecraft.player.hasPermissions(2);
        // An enabled button has a click and no tooltip; a disabled one has a tooltip and no click.
        Hot button = new Hot(rightX, y, rightX + PAGE, y + 16, canBuild ? () -> buildAltar(boss) : null,
                canBuild ? null : List.of(Component.translatable(KEY + "button.hover")), null);
        boolean hovered = button.contains(mx, my);
        // Grey when disabled, otherwise the boss colour, lightened while hovered.
        int fill = !canBuild ? 0xFF9A9080 : hovered ? lighten(boss.color()) : boss.color();
        g.fill(button.x1(), button.y1(), button.x2(), button.y2(), fill);
        // darken drops the alpha, so it is ORed back to opaque; e.g. 0xFF1E5F8C darkens to
        // 0xFF0F2F46.
        outline(g, button.x1(), button.y1(), button.x2(), button.y2(), 0xFF000000 | darken(fill));
        Component label = Component.literal("\u25B6 ").append(
                Component.translatable(KEY + "button." + boss.id()));
        g.drawString(font, label, rightX + PAGE / 2 - font.width(label) / 2, y + 4, 0xFFFFFFFF, true);
        hots.add(button);
    }

    private void drawFight(GuiGraphics g, Boss boss, int leftX, int rightX, int y) {
        int cy = header(g, Component.translatable(KEY + "phases"), leftX, y, boss.color());
        // The phase note is cut to one line with an ellipsis.
        g.drawString(font, trim(Component.translatable(KEY + "phase_note"), PAGE), leftX, cy, MUTED, false);
        cy += LINE + 2;
        // Always three phases; their keys use a separate "gui" prefix, ending in .0, .1 and .2.
        for (int p = 0; p < 3; p++) {
            g.fill(leftX, cy, leftX + 11, cy + 11, boss.color());
            centered(g, Component.literal(Integer.toString(p + 1)), leftX + 6, cy + 2, 0xFFFFFFFF);
            g.drawString(font, trim(Component.translatable("gui.legendarybosses.showcase.form." + boss.id() + "." + p), PAGE - 15),
                    leftX + 15, cy + 2, INK, false);
            cy += 13;
        }

        cy = header(g, Component.translatable(KEY + "moves"), leftX, cy + 4, boss.color());
        for (String move : boss.moves()) {
            g.drawString(font, Component.literal("\u30FB")
                    .append(Component.translatable("move.legendarybosses." + boss.id() + "." + move)),
                    leftX, cy, INK, false);
            cy += LINE + 1;
            String hint = KEY + "hint." + boss.id() + "." + move;
            // A move hint is shown only when its translation exists, so moves without one take a
            // single line.
            if (I18n.exists(hint)) {
                cy = wrapped(g, Component.translatable(hint), leftX + 9, cy, PAGE - 9, MUTED);
            }
            cy += 2;
        }

        cy = header(g, Component.translatable(KEY + "drops"), rightX, y, boss.color());
        // Each drop takes a 19 px row; the whole row is a hotspot showing the item tooltip.
        for (Supplier<ItemStack> drop : boss.drops()) {
            var stack = drop.get();
            g.renderItem(stack, rightX, cy);
            g.drawString(font, trim(stack.getHoverName(), PAGE - 20), rightX + 20, cy + 4, INK, false);
            hots.add(new Hot(rightX, cy, rightX + PAGE, cy + 16, null, null, stack));
            cy += 19;
        }

        cy = header(g, Component.translatable(KEY + "advancement"), rightX, cy + 4, boss.color());
        // Title and description keys are built from the boss id plus "_slayer".
        g.drawString(font, Component.translatable("advancements.legendarybosses." + boss.id() + "_slayer.title")
                .withStyle(ChatFormatting.BOLD), rightX, cy, INK, false);
        wrapped(g, Component.translatable("advancements.legendarybosses." + boss.id() + "_slayer.description"),
                rightX, cy + LINE + 1, PAGE, MUTED);
    }

    private void drawRules(GuiGraphics g, int leftX, int rightX, int y) {
        int cy = header(g, Component.translatable(KEY + "rules"), leftX, y, TITLE);
        // The translated value holds several lines separated by \n; each is wrapped separately
        // with a 3 px gap.
        for (String line : I18n.get(KEY + "rules.lines").split("\n")) {
            cy = wrapped(g, Component.literal(line), leftX, cy, PAGE, INK) + 3;
        }

        cy = header(g, Component.translatable(KEY + "config"), rightX, y, TITLE);
        cy = wrapped(g, Component.literal("config/Legendary Bosses/legendarybosses.toml"), rightX, cy, PAGE, MUTED) + 4;
        for (String line : I18n.get(KEY + "config.lines").split("\n")) {
            cy = wrapped(g, Component.literal(line), rightX, cy, PAGE, INK) + 3;
        }
    }

    // --------------------------------------------------------------- helpers

    private void model(GuiGraphics g, @Nullable AbstractLegendBoss model, int x1, int y1, int x2, int y2,
                       int mx, int my) {
        // Bosses whose entity could not be created are skipped.
        if (model == null) {
            return;
        }
        // The smaller of a height fit (82%) and a width fit (95% of 1.6x the hitbox width, at
        // least 0.6), never below 4. E.g. a 31x108 cover cell with a 1.8-tall, 0.6-wide entity:
        // 108*0.82/1.8 = 49.2 against 31*0.95/0.96 ≈ 30.7, giving scale 30.
        int scale = (int) Math.max(4, Math.min(
                (y2 - y1) * 0.82F / model.getBbHeight(),
                (x2 - x1) * 0.95F / Math.max(0.6F, model.getBbWidth() * 1.6F)));
        InventoryScreen.renderEntityInInventoryFollowsMouse(g, x1, y1, x2, y2,
                scale, 0.0625F, mx, my, model);
    }

    /** Sends the altar-build command for this boss and closes the guide. */
    private void buildAltar(Boss boss) {
        // Sends the command as the player and closes the guide; with no player, nothing happens.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.connection.sendCommand("legendarybosses altar " + boss.id());
            onClose();
        }
    }

    /**
     * A name tag renamed "null", used as that boss's trigger item.
     */
    private static ItemStack nullTag() {
        var tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("null"));
        return tag;
    }

    /**
     * Legend for the altar layer strings; unknown characters fall through to AIR.
     */
    private static Item altarBlock(char key) {
        return switch (key) {
            case 'O' -> Items.OBSIDIAN;
            case 'G' -> Items.GOLD_BLOCK;
            case 'N' -> Items.NETHERRACK;
            case 'S' -> Items.SOUL_TORCH;
            case 'R' -> Items.REDSTONE_TORCH;
            case 'B' -> Items.REDSTONE_BLOCK;
            case 'g' -> Items.GRASS_BLOCK;
            default -> Items.AIR;
        };
    }

    private static Component bossName(Boss boss) {
        return Component.translatable("entity.legendarybosses." + boss.id());
    }

    private int header(GuiGraphics g, Component text, int x, int y, int color) {
        g.drawString(font, text.copy().withStyle(ChatFormatting.BOLD), x, y, color, false);
        // Underline in the header's RGB with alpha forced to 0x90; the returned y leaves 6 px
        // below the text line.
        g.fill(x, y + LINE + 1, x + PAGE, y + LINE + 2, color & 0x00FFFFFF | 0x90000000);
        return y + LINE + 6;
    }

    private void divider(GuiGraphics g, int cx, int y) {
        // Two gold rules with a small diamond between them at cx.
        g.fill(cx - 44, y, cx - 5, y + 1, GOLD);
        g.fill(cx + 5, y, cx + 44, y + 1, GOLD);
        g.fill(cx - 1, y - 2, cx + 1, y + 3, GOLD);
        g.fill(cx - 2, y - 1, cx + 2, y + 2, GOLD);
    }

    private void big(GuiGraphics g, Component text, int cx, int y, int color) {
        // At most 2x, shrunk so the text fits the page, e.g. an 80 px wide name: min(2, 126/80) =
        // 1.575. The max(1, …) avoids division by zero on empty text.
        float s = Math.min(2.0F, PAGE / (float) Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(cx, y, 0.0F);
        g.pose().scale(s, s, 1.0F);
        // Drawing at -width/2 in the scaled space centres the text on cx.
        g.drawString(font, text, -font.width(text) / 2, 0, color, false);
        g.pose().popPose();
    }

    private void centered(GuiGraphics g, Component text, int cx, int y, int color) {
        g.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    private int wrapped(GuiGraphics g, Component text, int x, int y, int width, int color) {
        // Returns the y below the last wrapped line so callers can chain blocks.
        for (var line : font.split(text, width)) {
            g.drawString(font, line, x, y, color, false);
            y += LINE;
        }
        return y;
    }

    private net.minecraft.util.FormattedCharSequence trim(Component text, int width) {
        // Text that fits is returned unchanged; otherwise it is cut to the width minus the
        // ellipsis and the ellipsis appended, so the result stays within width.
        if (font.width(text) <= width) {
            return text.getVisualOrderText();
        }
        var cut = font.substrByWidth(text, width - font.width("\u2026"));
        return net.minecraft.locale.Language.getInstance().getVisualOrder(
                net.minecraft.network.chat.FormattedText
                        .composite(cut, net.minecraft.network.chat.FormattedText.of("\u2026")));
    }

    private static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Four 1 px strips drawn inside the rectangle's edges.
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    private static int lighten(int argb) {
        // Adds 40 to each channel, capped at 255, and forces full alpha, e.g. 0xFFA31515 becomes
        // 0xFFCB3D3D.
        int r = Math.min(255, (argb >> 16 & 255) + 40);
        int gr = Math.min(255, (argb >> 8 & 255) + 40);
        int b = Math.min(255, (argb & 255) + 40);
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    private static int darken(int argb) {
        // Halves each colour channel; the masks also discard the sign bits from shifting a
        // negative ARGB, so the result has zero alpha.
        return (argb >> 17 & 127) << 16 | (argb >> 9 & 127) << 8 | (argb >> 1 & 127);
    }
}
