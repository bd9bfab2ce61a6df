/*
 * Renders a client-side codex as a two-page book that steps through a fixed table of six boss
 * entries, one spread at a time. init centers the book, builds one display entity per entry once,
 * and creates the page buttons; every page change then goes through turnTo, which clamps the
 * spread index. Each render call clears the hot regions, redraws the book and the current spread,
 * and registers a Hot for each slot or link it draws. The same render call uses those regions for
 * tooltips, and mouseClicked uses the ones from the last frame. CodexClient.known decides whether
 * a legend's spreads show details or a sealed placeholder, and CodexClient.kills marks which
 * legends are defeated.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.Legend;
import com.jalberen.legendarybosses.rank.LegendRank;
import com.jalberen.legendarybosses.rank.LegendRankEvents;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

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
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The legend codex, drawn as a two-page book.
 * The cover comes first, then the chain and monument chapters,
 * then two spreads per legend.
 */
public class LegendCodexScreen extends Screen {

    /**
     * Two translation key prefixes: codex text mostly uses KEY, while taglines, summoning,
     * trigger, layer, phase, move, hint and drop labels are looked up under OLD.
     */
    private static final String KEY = "guide.legendarybosses.codex.";
    private static final String OLD = "guide.legendarybosses.showcase.";

    /**
     * Outer book size in pixels; PAGE is the width of one text column and LINE the vertical step
     * per text line, so a 126-pixel column fits inside each 150-pixel half of the book.
     */
    private static final int W = 300;
    private static final int H = 190;
    private static final int PAGE = 126;
    private static final int LINE = 9;

    /**
     * Colors are ARGB with full alpha; the faint tints drawn elsewhere use their own lower alpha
     * values such as 0x1E or 0x40.
     */
    private static final int FRAME = 0xFF2A1840;
    private static final int FRAME_EDGE = 0xFF120818;
    private static final int GOLD = 0xFFC9A227;
    private static final int GOLD_DARK = 0xFF7A5A12;
    private static final int PAPER_LEFT = 0xFFF4EBD3;
    private static final int PAPER_RIGHT = 0xFFF1E6CA;
    private static final int INK = 0xFF3A2E22;
    private static final int MUTED = 0xFF7A6A55;
    private static final int TITLE = 0xFF3B1F5C;

    /**
     * Shared placeholder drawn wherever a name belongs to a rank that is not yet known.
     */
    private static final Component UNKNOWN = Component.literal("???");

    // -- Subject data ----------------------------------------------------

    private record Entry(String id, int rank, Legend legend,
                         Supplier<EntityType<? extends AbstractLegendBoss>> type,
                         int color, @Nullable String[][] layers,
                         Supplier<ItemStack> trigger, List<String> moves,
                         List<Supplier<ItemStack>> drops,
                         @Nullable Supplier<ItemStack> counter) {
    }

    /**
     * Wraps a registry supplier so the registry lookup happens only when the codex asks for the
     * stack, and each call builds a fresh single-item stack.
     */
    private static Supplier<ItemStack> item(Supplier<? extends Item> item) {
        return () -> new ItemStack(item.get());
    }

    /**
     * Trigger for the entry without an altar: a name tag whose custom name is the text null.
     */
    private static ItemStack nullTag() {
        ItemStack stack = new ItemStack(Items.NAME_TAG);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("null"));
        return stack;
    }

    /**
     * One entry per legend in rank order, so index i holds rank i + 1, which drawSealed relies on
     * when it looks up the rank below. layers holds altar layers as three strings of three
     * characters each, decoded by altarBlock, or null for the entry summoned through an anvil.
     * counter is null where no counter item is shown.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("entity_303", 1, Legend.ENTITY_303,
                    ModEntityTypes.ENTITY_303::get, 0xFFA31515,
                    new String[][]{{"OOO", "OOO", "OOO"}, {"S.S", ".B.", "S.S"}},
                    () -> new ItemStack(Items.WRITABLE_BOOK),
                    List.of("clone_swarm", "delete_world", "hellfire"),
                    List.of(item(ModItems.ENTITY_303_SCYTHE),
                            item(ModItems.ENTITY_303_HOOD),
                            item(ModItems.ENTITY_303_CLOAK),
                            item(ModItems.CORRUPTED_CODE)), null),
            new Entry("null", 2, Legend.NULL, ModEntityTypes.NULL::get, 0xFF2B2B2B,
                    null, LegendCodexScreen::nullTag,
                    List.of("format", "return_null", "sigkill"),
                    List.of(item(ModItems.NULL_HALO), item(ModItems.NULL_GREAVES),
                            item(ModItems.VOID_FRAGMENT)), item(ModItems.ENTITY_303_HOOD)),
            new Entry("naeus", 3, Legend.NAEUS, ModEntityTypes.NAEUS::get, 0xFF5B2A86,
                    new String[][]{{"lll", "lll", "lll"}, {"C.C", ".K.", "C.C"}},
                    () -> new ItemStack(Items.TOTEM_OF_UNDYING),
                    List.of("riposte", "raise_dead", "execution"),
                    List.of(item(ModItems.DREAD_BLADE), item(ModItems.VENOM_STRIKE),
                            item(ModItems.NETHER_CROWN), item(ModItems.DREAD_SIGIL),
                            () -> new ItemStack(Items.TOTEM_OF_UNDYING),
                            item(ModItems.DREAD_SOUL)), item(ModItems.NULL_HALO)),
            new Entry("blackbone", 4, Legend.BLACKBONE, ModEntityTypes.BLACKBONE::get,
                    0xFF7A1A1A,
                    new String[][]{{"mmm", "mmm", "mmm"}, {"I.I", ".W.", "I.I"}},
                    () -> new ItemStack(Items.NETHERITE_INGOT),
                    List.of("rend", "guillotine", "vow"),
                    List.of(item(ModItems.MOLTEN_GREATSWORD),
                            item(ModItems.BLACKBONE_PLATE),
                            item(ModItems.MOLTEN_HEART),
                            () -> new ItemStack(Items.NETHERITE_INGOT),
                            item(ModItems.MOLTEN_CORE)), item(ModItems.DREAD_SIGIL)),
            new Entry("herobrine", 5, Legend.HEROBRINE, ModEntityTypes.HEROBRINE::get,
                    0xFF1E5F8C,
                    new String[][]{{"GGG", "GGG", "GGG"}, {".R.", "RNR", ".R."}},
                    () -> new ItemStack(Items.FLINT_AND_STEEL),
                    List.of("rising_dragon", "pincer", "judgment"),
                    List.of(item(ModItems.HEROBRINE_GREATSWORD),
                            item(ModItems.MINERS_PICKAXE),
                            item(ModItems.HEROBRINE_SCARF),
                            item(ModItems.HEROBRINE_EYE),
                            item(ModItems.HEROBRINE_HEAD),
                            item(ModItems.WHITE_EMBER)), item(ModItems.MOLTEN_HEART)),
            new Entry("notch", 6, Legend.NOTCH, ModEntityTypes.NOTCH::get,
                    0xFF2E7D32,
                    new String[][]{{"GGG", "GgG", "GGG"}},
                    () -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE),
                    List.of("piston_crush", "fill", "world_regen"),
                    List.of(item(ModItems.CREATION_PICKAXE),
                            item(ModItems.CREATOR_CAPE),
                            () -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE),
                            item(ModItems.CREATION_SHARD)), item(ModItems.HEROBRINE_EYE)));

    /** The Legend Chain spread sits between the cover and the monument spread. */
    private static final int CHAIN = 1;
    /**
     * With CHAIN at 1, the monument is spread 2 and legend i starts at spread 3 + 2i; six entries
     * make SPREADS 15, so the last spread is 14, showing pages 29 and 30.
     */
    private static final int MONUMENT = 2;
    private static final int FIRST_LEGEND = 3;
    /** Cover, chapter spreads and two spreads per subject. */
    private static final int SPREADS = FIRST_LEGEND + ENTRIES.size() * 2;

    // -- Drawn regions so we can hit-test tooltips and clicks --------------

    private record Hot(int x1, int y1, int x2, int y2, @Nullable Runnable click,
                       @Nullable List<Component> tooltip, @Nullable ItemStack item) {
        /**
         * Half-open rectangle test: x1 and y1 are inside, x2 and y2 are not, so a region ending
         * where the next one begins does not overlap it.
         */
        boolean contains(double mx, double my) {
            return mx >= x1 && mx < x2 && my >= y1 && my < y2;
        }
    }

    /**
     * Rebuilt on every render pass; order matters because hover and click both take the first
     * region that contains the point.
     */
    private final List<Hot> hots = new ArrayList<>();
    /**
     * Display entities keyed by entry id and created once per screen instance; an entry whose
     * create call returned null has no key, and model() then draws nothing for it.
     */
    private final Map<String, AbstractLegendBoss> models = new HashMap<>();

    private int spread; // 0 = cover; n -> pages 2n+1 and 2n+2
    /**
     * Top-left corner of the book, recomputed in init; all drawing is offset from it.
     */
    private int left;
    private int top;

    /**
     * Assigned in init; turnTo and keyPressed read them, so neither may run before init.
     */
    private PageButton previous;
    private PageButton next;

    /**
     * The title key set here is kept by Screen as the screen title, which the cover draws large
     * through big().
     */
    public LegendCodexScreen() {
        super(Component.translatable("guide.legendarybosses.codex.title"));
    }

    @Override
    protected void init() {
        // Centers the book horizontally; vertically, 18 extra pixels leave room for the page
        // buttons at top + H + 3, and top never goes above 2. On a 480 by 270 screen, left is 90
        // and top is (270 - 190 - 18) / 2 = 31.
        left = (this.width - W) / 2;
        top = Math.max(2, (this.height - H - 18) / 2);

        // Models are built only on the first init that has a level; later inits, such as after a
        // resize, reuse them, so their tickCount keeps counting.
        if (models.isEmpty() && this.minecraft != null && this.minecraft.level != null) {
            for (Entry entry : ENTRIES) {
                AbstractLegendBoss boss = entry.type().get().create(this.minecraft.level);
                if (boss != null) {
                    models.put(entry.id(), boss);
                }
            }
        }

        // Both buttons are created anew on each init, and the turnTo(spread) call below restores
        // their visibility for the spread already open.
        previous = addRenderableWidget(
                new PageButton(
                        left + 20, top + H + 3, false, b -> turnTo(spread - 1), true));
        next = addRenderableWidget(
                new PageButton(
                        left + W - 43, top + H + 3, true, b -> turnTo(spread + 1), true));
        turnTo(spread);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the codex in single player instead of
        // pausing it.
        return false;
    }

    private void turnTo(int target) {
        // Clamps into 0 to SPREADS - 1, so turnTo(-1) gives 0 and turnTo(15) gives 14; each button
        // is shown only when it can still move in its direction.
        spread = Math.max(0, Math.min(SPREADS - 1, target));
        previous.visible = spread > 0;
        next.visible = spread < SPREADS - 1;
    }

    /** Jumps to a spread with the same turning sound the buttons use. */
    private void jumpTo(int target) {
        // Contents lines and the monument arrow turn pages through here, so they get the same
        // turning sound as the buttons; with no client instance the sound is skipped but the page
        // still turns.
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(
                            SoundEvents.BOOK_PAGE_TURN, 1.0F));
        }
        turnTo(target);
    }

    @Override
    public void tick() {
        // The models are only created and never added to the level, so this per-tick increment is
        // what advances the tickCount their animations read.
        for (AbstractLegendBoss model : models.values()) {
            model.tickCount++;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Page Up or Left goes back, Page Down or Right goes forward; onPress runs even on a
        // hidden button, and turnTo clamps, so at either end the spread does not change.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP
                || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
            previous.onPress();
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN
                || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
            next.onPress();
            return true;
        }
        // Every other key, such as Escape, falls through to the default handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button follows links, and the first region in draw order that has a click
        // action and contains the pointer consumes the click; the regions are the ones from the
        // last rendered frame.
        if (button == 0) {
            for (Hot hot : hots) {
                if (hot.click() != null && hot.contains(mx, my)) {
                    hot.click().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // -- Rendering --------------------------------------------------------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Base rendering comes first and the book is drawn over it; the page buttons sit below the
        // book's bottom edge, so the book does not cover them.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The previous frame's regions are dropped before drawing; every draw call below
        // re-registers the regions still on screen.
        hots.clear();

        drawBook(graphics);

        int x1 = left + 14;                   // left page content column
        int x2 = left + W / 2 + 10;           // right page content column
        int y0 = top + 12;

        if (spread == 0) {
            drawCover(graphics, x1, x2, y0, mouseX, mouseY);
        } else if (spread == CHAIN) {
            drawChain(graphics, x1, x2, y0);
        } else if (spread == MONUMENT) {
            drawMonument(graphics, x1, x2, y0);
        } else {
            // Maps a legend spread to its entry and half: spread 3 is entry 0 summoning, spread 4
            // is entry 0 fight, and spread 9 gives (9 - 3) / 2 = 3 with remainder 0, the summoning
            // spread of the fourth entry.
            int subject = (spread - FIRST_LEGEND) / 2;
            boolean trial = (spread - FIRST_LEGEND) % 2 == 0;
            Entry entry = ENTRIES.get(subject);
            // An unknown rank gets the sealed layout on both of its spreads; trial tells
            // drawSealed which of the two it is drawing.
            if (!CodexClient.known(entry.rank())) {
                drawSealed(graphics, entry, x1, x2, y0, trial);
            } else if (trial) {
                drawSummoning(graphics, entry, x1, x2, y0, mouseX, mouseY);
            } else {
                drawFight(graphics, entry, x1, x2, y0);
            }
        }

        // Folio numbers at the foot of each page.
        String leftFolio = Integer.toString(spread * 2 + 1);
        String rightFolio = Integer.toString(spread * 2 + 2);
        // Folio numbers are centered near the middle of each half, at left + 77 on the left page
        // and left + 223 on the right.
        centered(graphics, Component.literal(leftFolio), left + 77,
                top + H - 15, MUTED);
        centered(graphics, Component.literal(rightFolio), left + 223,
                top + H - 15, MUTED);

        // Only the first region under the pointer is used; an item stack wins over a text tooltip,
        // and a region with neither, such as a contents line, shows no tooltip.
        Hot hot = findHot(mouseX, mouseY);
        if (hot != null) {
            if (hot.item() != null) {
                graphics.renderTooltip(font, hot.item(), mouseX, mouseY);
            } else if (hot.tooltip() != null) {
                graphics.renderComponentTooltip(font, hot.tooltip(), mouseX, mouseY);
            }
        }
    }

    @Nullable
    private Hot findHot(int mouseX, int mouseY) {
        // Linear scan in insertion order, matching the order the regions were drawn.
        for (Hot hot : hots) {
            if (hot.contains(mouseX, mouseY)) {
                return hot;
            }
        }
        return null;
    }

    private void drawBook(GuiGraphics graphics) {
        // The edge color fills the book rectangle grown by one pixel on every side, leaving a dark
        // one-pixel rim around the cover color.
        graphics.fill(left - 1, top - 1, left + W + 1, top + H + 1, FRAME_EDGE);
        graphics.fill(left, top, left + W, top + H, FRAME);
        // Fine gold filet inside the binding.
        graphics.fill(left + 2, top + 2, left + W - 2, top + 3, GOLD_DARK);
        // Bottom, left and right one-pixel lines complete the rectangle that the top line above
        // begins, two pixels inside the cover.
        graphics.fill(left + 2, top + H - 3, left + W - 2, top + H - 2, GOLD_DARK);
        graphics.fill(left + 2, top + 2, left + 3, top + H - 2, GOLD_DARK);
        graphics.fill(left + W - 3, top + 2, left + W - 2, top + H - 2, GOLD_DARK);

        // The paper sheets leave a 4-pixel strip of cover color at the gutter, from gutter - 2 to
        // gutter + 2, and 6 pixels of cover around the outside.
        int gutter = left + W / 2;
        graphics.fill(left + 6, top + 6, gutter - 2, top + H - 6, PAPER_LEFT);
        graphics.fill(gutter + 2, top + 6, left + W - 6, top + H - 6, PAPER_RIGHT);

        // Fold shading along the binding.
        for (int i = 0; i < 8; i++) {
            // Black with alpha falling from 0x38 in the column next to the gutter (i = 0) to 0x07
            // eight pixels out, drawn as one-pixel columns mirrored on both pages.
            int shade = (0x07 * (8 - i)) << 24;
            graphics.fill(gutter - 3 - i, top + 6, gutter - 2 - i, top + H - 6, shade);
            graphics.fill(gutter + 2 + i, top + 6, gutter + 3 + i, top + H - 6, shade);
        }

        // Brass clasps at the four corners of the cover.
        for (int[] c : new int[][]{{left - 1, top - 1}, {left + W - 5, top - 1},
                {left - 1, top + H - 5}, {left + W - 5, top + H - 5}}) {
            // Each clasp is a 6 by 6 dark square with a 4 by 4 gold fill and a one-pixel
            // highlight; the top-left one starts one pixel outside the frame.
            graphics.fill(c[0], c[1], c[0] + 6, c[1] + 6, GOLD_DARK);
            graphics.fill(c[0] + 1, c[1] + 1, c[0] + 5, c[1] + 5, GOLD);
            graphics.fill(c[0] + 2, c[1] + 2, c[0] + 3, c[1] + 3, 0xFFFFF1A0);
        }
        // Three spine rings keep the binder illusion.
        for (int c : new int[]{top + 3, top + H / 2 - 1, top + H - 5}) {
            // Each ring is a 2 by 2 gold block centered on the gutter line.
            graphics.fill(gutter - 1, c, gutter + 1, c + 2, GOLD);
        }
    }

    // -- Cover ------------------------------------------------------------
    // Left: gold title, the known legends and the progress count.
    // Right: contents with the chain, the monument and every legend.

    private void drawCover(GuiGraphics graphics, int x1, int x2, int y0,
                           int mouseX, int mouseY) {
        // Horizontal center of the left page's content column.
        int cx = x1 + PAGE / 2;

        // The title is drawn twice, first one pixel down and right in gold, then in the title
        // color, which leaves a gold drop shadow.
        big(graphics, title, cx + 1, y0 + 7, GOLD);
        big(graphics, title, cx, y0 + 6, TITLE);
        centered(graphics, Component.translatable(KEY + "subtitle"), cx, y0 + 28, MUTED);
        divider(graphics, cx, y0 + 40);

        // Each of the six legends gets an equal 21-pixel slot (126 / 6) across the left page,
        // holding its model in a 96-pixel-tall box, or a faint question mark when the rank is
        // unknown.
        int slotWidth = PAGE / ENTRIES.size();
        int slain = 0;
        for (int index = 0; index < ENTRIES.size(); index++) {
            Entry subject = ENTRIES.get(index);
            int x = x1 + index * slotWidth;
            if (CodexClient.known(subject.rank())) {
                model(graphics, models.get(subject.id()), x, y0 + 48,
                        x + slotWidth, y0 + 144, mouseX, mouseY);
            } else {
                centered(graphics, Component.literal("?").withStyle(ChatFormatting.BOLD),
                        x + slotWidth / 2, y0 + 118, 0x607A6A55);
            }
            // A legend counts as slain once its kill count is positive; being known alone does not
            // count.
            if (CodexClient.kills(subject.rank()) > 0) {
                slain++;
            }
        }
        // The progress line turns gold only when every entry has at least one kill, as in 6 of 6.
        centered(graphics, Component.translatable(KEY + "progress", slain, ENTRIES.size()),
                cx, y0 + 150, slain == ENTRIES.size() ? GOLD_DARK : MUTED);

        // Contents list. Monster names stay redacted until discovered.
        int y = header(graphics, Component.translatable(OLD + "contents"), x2, y0, TITLE);
        // Each contentsEntry call returns the y for the next line, so the chapters and legends
        // stack down the right page.
        y = contentsEntry(graphics, x2, y, Component.translatable(KEY + "chain")
                .withStyle(ChatFormatting.BOLD), TITLE, CHAIN, mouseX, mouseY);
        y = contentsEntry(graphics, x2, y, Component.translatable(KEY + "monument")
                .withStyle(ChatFormatting.BOLD), TITLE, MONUMENT, mouseX, mouseY);
        for (int index = 0; index < ENTRIES.size(); index++) {
            Entry subject = ENTRIES.get(index);
            boolean known = CodexClient.known(subject.rank());
            // Each line is the rank numeral, then the name or ??? for an unknown rank, then a
            // check mark once killed; it links to the legend's first spread, 3 + 2 * index.
            MutableComponent line = Component.literal(LegendRank.numeral(subject.rank()) + "  ")
                    .append(known ? name(subject) : UNKNOWN)
                    .append(CodexClient.kills(subject.rank()) > 0 ? " ✔" : "");
            y = contentsEntry(graphics, x2, y, line.copy().withStyle(ChatFormatting.BOLD),
                    known ? subject.color() : MUTED, FIRST_LEGEND + index * 2,
                    mouseX, mouseY);
        }
    }

    /** One hoverable line of the cover's contents list. */
    private int contentsEntry(GuiGraphics graphics, int x, int y, Component text,
                              int color, int target, int mouseX, int mouseY) {
        // The clickable area reaches two pixels past the column on each side and covers the line
        // with margins, so the whole row responds, not only the words.
        Hot hot = new Hot(x - 2, y - 2, x + PAGE + 2, y + LINE + 1,
                () -> jumpTo(target), null, null);
        if (hot.contains(mouseX, mouseY)) {
            // The hover highlight is a low-alpha gold band, decided from the mouse position passed
            // in for this frame.
            graphics.fill(hot.x1(), hot.y1(), hot.x2(), hot.y2(), 0x30C9A227);
        }
        hots.add(hot);
        // The listed page is the left folio of the target spread; spread 2 is listed as page 5 and
        // the first legend as page 7.
        Component folio = Component.literal(Integer.toString(target * 2 + 1));
        // The label is cut at 110 pixels so it stays clear of the right-aligned page number at the
        // end of the 126-pixel column.
        graphics.drawString(font, trim(text, 110),
                x, y, color, false);
        graphics.drawString(font, folio, x + PAGE - font.width(folio), y, MUTED, false);
        // Lines are 14 pixels apart: the 9-pixel text line plus 5 pixels of spacing.
        return y + LINE + 5;
    }

    // -- Chain chapter (spread 1) --------------------------------------------

    private void drawChain(GuiGraphics graphics, int x1, int x2, int y0) {
        // Left page: every rank of the chain, names hidden until known.
        int y = header(graphics, Component.translatable(KEY + "chain"), x1, y0, TITLE);
        // wrapped returns the y just below its last line; 4 more pixels separate the intro from
        // the rank list.
        y = wrapped(graphics, Component.translatable(KEY + "chain.intro"), x1, y, PAGE, INK) + 4;
        for (Entry entry : ENTRIES) {
            // A 17 by 11 badge in the legend's color carries the rank numeral; each rank row
            // advances 12 pixels.
            graphics.fill(x1, y, x1 + 17, y + 11, entry.color());
            centered(graphics, Component.literal(LegendRank.numeral(entry.rank())),
                    x1 + 9, y + 2, 0xFFFFFFFF);
            boolean known = CodexClient.known(entry.rank());
            // Names are cut at 105 pixels because the text starts 21 pixels into the column.
            graphics.drawString(font, trim(known ? name(entry) : UNKNOWN, 105), x1 + 21, y + 2,
                    known ? INK : MUTED, false);
            y += LINE + 3;
        }
        wrapped(graphics, Component.translatable(KEY + "chain.bonus"), x1, y + 4, PAGE, MUTED);

        // Right page: the smithing recipe that infuses gear with a rank.
        y = header(graphics, Component.translatable(KEY + "infuse"), x2, y0, TITLE);
        // A sample recipe for rank 1: the rank-1 material with a plain netherite sword, and as the
        // result a second sword given rank 1 through LegendRank.set.
        ItemStack material = new ItemStack(LegendRankEvents.material(1));
        ItemStack gear = new ItemStack(Items.NETHERITE_SWORD);
        ItemStack result = new ItemStack(Items.NETHERITE_SWORD);
        LegendRank.set(result, 1);
        int x = x2 + 8;
        // slot returns the x just past the 16-pixel item, so each step adds its own gap: 4 after
        // the table, 10 around the plus sign and 12 after the arrow.
        x = slot(graphics, new ItemStack(Items.SMITHING_TABLE), x, y, false) + 4;
        x = slot(graphics, material, x, y, true);
        centered(graphics, Component.literal("+"), x + 5, y + 4, INK);
        x = slot(graphics, gear, x + 10, y, true);
        centered(graphics, Component.literal("→"), x + 6, y + 4, INK);
        slot(graphics, result, x + 12, y, true);
        // Text starts 22 pixels below the slot row, clearing the 16-pixel items and their frames.
        y = wrapped(graphics, Component.translatable(KEY + "infuse.text"), x2, y + 22, PAGE,
                INK) + 5;
        wrapped(graphics, Component.translatable(KEY + "gap.text"), x2, y, PAGE, MUTED);
    }

    // -- Sealed legend ---------------------------------------------------------

    private void drawSealed(GuiGraphics graphics, Entry entry, int x1, int x2, int y0,
                            boolean trial) {
        // Sealed pages show only the rank numeral; the name stays hidden until CodexClient.known
        // reports the rank.
        int cx = x1 + PAGE / 2;
        big(graphics, UNKNOWN, cx, y0 + 2, MUTED);
        centered(graphics,
                Component.translatable(KEY + "rank", LegendRank.numeral(entry.rank())),
                cx, y0 + 22, MUTED);

        // A large question mark where the model sits on other pages.
        PoseStack pose = graphics.pose();
        // The push and pop limit the 6x scale to this one glyph; the offset of minus half the
        // glyph width is applied in scaled space, so the mark stays centered on cx.
        pose.pushPose();
        pose.translate(cx, y0 + 62, 0);
        pose.scale(6f, 6f, 1f);
        graphics.drawString(font, "?", -font.width("?") / 2, 0, 0x407A6A55, false);
        pose.popPose();

        int y = header(graphics, Component.translatable(KEY + "sealed"), x2, y0, MUTED);
        // Ranks equal list index plus one, so rank - 2 picks the entry one rank lower; rank 4
        // reads ENTRIES.get(2), which is rank 3.
        Entry below = ENTRIES.get(entry.rank() - 2);
        if (!trial) {
            return; // the second spread of a sealed legend stays blank
        }
        // If the rank below is already known, the hint names it; otherwise a generic text is
        // shown.
        if (CodexClient.known(below.rank())) {
            wrapped(graphics, Component.translatable(KEY + "sealed.text", name(below)),
                    x2, y, PAGE, INK);
        } else {
            wrapped(graphics, Component.translatable(KEY + "sealed.far"),
                    x2, y, PAGE, INK);
        }
    }

    // -- Known legend, summoning spread ---------------------------------------

    private void drawSummoning(GuiGraphics graphics, Entry entry, int x1, int x2,
                               int y0, int mouseX, int mouseY) {
        // Left page: the title in the legend's color over a gold shadow, the rank line, the
        // wrapped tagline, an optional kill count and the model in whatever height remains above
        // top + H - 18.
        int cx = x1 + PAGE / 2;
        Component fullName = name(entry);
        big(graphics, fullName, cx + 1, y0 + 3, GOLD);
        big(graphics, fullName, cx, y0 + 2, entry.color());
        int y = y0 + 22;
        centered(graphics,
                Component.translatable(KEY + "rank", LegendRank.numeral(entry.rank()))
                        .withStyle(ChatFormatting.BOLD), cx, y, entry.color());
        y += LINE + 2;
        // The tagline wraps at the column width, and each line is centered on its own.
        List<FormattedCharSequence> tagline = font.split(
                Component.translatable(OLD + "tagline." + entry.id()), PAGE);
        for (FormattedCharSequence line : tagline) {
            graphics.drawString(font, line, cx - font.width(line) / 2, y, MUTED, false);
            y += LINE;
        }
        int kills = CodexClient.kills(entry.rank());
        // The defeat line appears only after at least one kill, and pushes the model down by 11
        // pixels.
        if (kills > 0) {
            centered(graphics, Component.translatable(KEY + "defeated", kills),
                    cx, y + 2, GOLD_DARK);
            y += LINE + 2;
        }
        model(graphics, models.get(entry.id()), x1, y + 2, x1 + PAGE, top + H - 18,
                mouseX, mouseY);

        // Right page starts directly with the summoning block.
        y = header(graphics, Component.translatable(OLD + "summon"), x2, y0, entry.color());

        // Altar diagram: each layer is a 3 by 3 grid of 18-pixel cells under a numbered label,
        // with layers placed side by side 14 pixels apart.
        if (entry.layers() != null) {
            int cell = 18;
            int layerPixel = 52;
            int gap = 14;
            int layers = entry.layers().length;
            // Centers the layers as one block: two layers take 2 * 52 + 14 = 118 pixels, so
            // gridLeft is x2 + 4, while a single layer takes 52 and starts at x2 + 37.
            int gridLeft = x2 + (PAGE - (layers * layerPixel + (layers - 1) * gap)) / 2;
            for (int index = 0; index < layers; index++) {
                int layerX = gridLeft + index * (layerPixel + gap);
                centered(graphics,
                        Component.translatable(OLD + "layer", index + 1),
                        layerX + layerPixel / 2, y, MUTED);
                String[] rows = entry.layers()[index];
                // Rows and columns are fixed at three, so each layer must hold three strings of at
                // least three characters.
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        int cellX = layerX + column * cell;
                        int cellY = y + 11 + row * cell;
                        graphics.fill(cellX - 1, cellY - 1, cellX + 17, cellY + 17,
                                0x1E3A2E22);
                        // Characters altarBlock does not know, such as '.', give air; the cell
                        // then stays an empty tinted square with no tooltip.
                        Item block = altarBlock(rows[row].charAt(column));
                        if (block != Items.AIR) {
                            ItemStack stack = new ItemStack(block);
                            graphics.renderItem(stack, cellX, cellY);
                            hots.add(new Hot(cellX, cellY, cellX + 16, cellY + 16,
                                    null, null, stack));
                        }
                    }
                }
            }
            // Skips the label (11), three cell rows (54) and a 4-pixel margin, 69 pixels in all.
            y += 11 + 3 * cell + 4;
        } else {
            // Without an altar the row shows the anvil, the trigger item and a boxed Q key, joined
            // by arrows, followed by an explanatory note.
            int rowX = x2 + 26;
            ItemStack anvil = new ItemStack(Items.ANVIL);
            ItemStack trigger = entry.trigger().get();
            graphics.renderItem(anvil, rowX, y + 2);
            hots.add(new Hot(rowX, y + 2, rowX + 16, y + 18, null, null, anvil));
            centered(graphics, Component.literal("→"), rowX + 23, y + 6, INK);
            graphics.renderItem(trigger, rowX + 30, y + 2);
            hots.add(new Hot(rowX + 30, y + 2, rowX + 46, y + 18, null, null, trigger));
            centered(graphics, Component.literal("→"), rowX + 53, y + 6, INK);
            // A key box showing Q.
            outline(graphics, rowX + 60, y + 3, rowX + 74, y + 17, INK);
            centered(graphics, Component.literal("Q"), rowX + 67, y + 6, INK);
            y += LINE + 15;
            y = wrapped(graphics, Component.translatable(OLD + "null_note"),
                    x2, y, PAGE, MUTED) + 4;
        }

        // The trigger item and its display name share one line; the name
        // stays beside the item instead of beneath it.
        ItemStack trigger = entry.trigger().get();
        // Every entry shows the trigger again below its altar or anvil row, with the name wrapped
        // at 106 pixels, the column width less the 20 pixels taken by the icon.
        graphics.renderItem(trigger, x2, y);
        hots.add(new Hot(x2, y, x2 + 16, y + 16, null, null, trigger));
        List<FormattedCharSequence> triggerName = font.split(
                Component.translatable(OLD + "trigger." + entry.id()), 106);
        // A one-line name is moved 4 pixels down to sit level with the middle of the 16-pixel
        // icon; longer names start at the icon's top.
        int ty = triggerName.size() == 1 ? y + 4 : y;
        for (FormattedCharSequence line : triggerName) {
            graphics.drawString(font, line, x2 + 20, ty, INK, false);
            ty += LINE;
        }
        // The block ends below whichever is lower, the icon plus 2 pixels or the last name line,
        // plus 5 pixels.
        y = Math.max(y + 16 + 2, ty) + 5;

        // A faint rule, then the monument alternative and its offerings.
        graphics.fill(x2, y - 3, x2 + PAGE, y - 2, 0x407A6A55);
        graphics.drawString(font, trim(Component.translatable(KEY + "or_monument"),
                PAGE), x2, y, MUTED, false);
        y += LINE + 2;
        int x = x2;
        // Each of the legend's offerings is drawn with its count, 20 pixels apart.
        for (Legend.Offering offering : entry.legend().offerings()) {
            slot(graphics, new ItemStack(offering.item(), offering.count()), x, y, true);
            x += 20;
        }
        // The arrow after the row jumps to the monument spread.
        hots.add(new Hot(x + 4, y, x2 + PAGE, y + 16, () -> jumpTo(MONUMENT), null, null));
        // The link label is the monument spread's left folio, MONUMENT * 2 + 1 = 5, right-aligned
        // at the column end; its click region runs from just after the last offering to the end of
        // the column.
        Component all = Component.literal("→ " + (MONUMENT * 2 + 1));
        graphics.drawString(font, all, x2 + PAGE - font.width(all), y + 4, MUTED, false);
    }

    // -- Known legend, fight spread --------------------------------------------

    private void drawFight(GuiGraphics graphics, Entry entry, int x1, int x2, int y0) {
        // Left page: three numbered phases (indices 0 to 2) and then the move list; the phase
        // count is fixed at three for every entry.
        int y = header(graphics, Component.translatable(OLD + "phases"), x1, y0, entry.color());
        graphics.drawString(font,
                trim(Component.translatable(OLD + "phase_note"), PAGE), x1, y, MUTED, false);
        y += LINE + 2;
        for (int index = 0; index < 3; index++) {
            graphics.fill(x1, y, x1 + 11, y + 11, entry.color());
            centered(graphics, Component.literal(Integer.toString(index + 1)),
                    x1 + 6, y + 2, 0xFFFFFFFF);
            graphics.drawString(font,
                    trim(Component.translatable("gui.legendarybosses.showcase.form." + entry.id() + "." + index),
                            PAGE - 15), x1 + 15, y + 2, INK, false);
            y += LINE + 4;
        }

        // The full move list, one line each, with a hint beneath where one exists.
        y = header(graphics, Component.translatable(OLD + "moves"), x1, y + 4, entry.color());
        for (String move : entry.moves()) {
            graphics.drawString(font,
                    Component.literal("・").append(Component.translatable(
                            "move.legendarybosses." + entry.id() + "." + move)),
                    x1, y, INK, false);
            y += LINE + 1;
            String note = OLD + "hint." + entry.id() + "." + move;
            // Hints are optional: one is drawn only when its translation key exists, otherwise the
            // next move just gets 2 pixels of space.
            if (I18n.exists(note)) {
                y = wrapped(graphics, Component.translatable(note), x1 + 9, y,
                        PAGE - 9, MUTED) + 2;
            } else {
                y += 2;
            }
        }

        // Drops, the counter item, then gear.
        int ry = header(graphics, Component.translatable(OLD + "drops"),
                x2, y0, entry.color());
        int rx = x2;
        // Drops sit 20 pixels apart on one row; six drops end at x2 + 116, inside the 126-pixel
        // column.
        for (Supplier<ItemStack> drop : entry.drops()) {
            slot(graphics, drop.get(), rx, ry, true);
            rx += 20;
        }
        // Moves below the 16-pixel drop row plus 6 pixels of spacing.
        ry += 16 + 6;
        ry = header(graphics, Component.translatable(KEY + "counter"), x2, ry, entry.color());
        // The counter item and its explanation share the same row.
        int counterItemRight = x2;
        // With a counter item the text starts 22 pixels to its right and wraps in the remaining
        // 104 pixels; without one it uses the whole column.
        if (entry.counter() != null) {
            slot(graphics, entry.counter().get(), x2, ry, true);
            counterItemRight += 22;
        }
        int after = wrapped(graphics, Component.translatable(KEY + "counter." + entry.id()),
                counterItemRight, ry, x2 + PAGE - counterItemRight, INK);
        // Continues below the taller of the wrapped text and the slot plus 2 pixels, then 5 more.
        ry = Math.max(after, ry + 16 + 2) + 5;
        ry = header(graphics, Component.translatable(KEY + "gear"), x2, ry, entry.color());
        // Rank 1 gets its own gear text; every other rank passes the numeral for rank - 1 into the
        // shared gear text.
        wrapped(graphics,
                entry.rank() == 1
                        ? Component.translatable(KEY + "gear.first")
                        : Component.translatable(KEY + "gear.text",
                                LegendRank.numeral(entry.rank() - 1)), x2, ry, PAGE, INK);
    }

    // -- Monument opening (spread 2) -------------------------------------

    private void drawMonument(GuiGraphics graphics, int x1, int x2, int y0) {
        // Left page: the monument instructions, one paragraph per line.
        int y = header(graphics, Component.translatable(KEY + "monument"), x1, y0, TITLE);
        // The instructions are one translated string; each line break starts a new wrapped
        // paragraph, with 4 pixels between paragraphs.
        for (String line : I18n.get(KEY + "monument.lines").split("\n")) {
            y = wrapped(graphics, Component.literal(line), x1, y, PAGE, INK) + 4;
        }

        // Right page: the offerings every legend shares, then each legend's key item.
        int ry = header(graphics, Component.translatable(KEY + "offering"), x2, y0, TITLE);
        graphics.drawString(font, trim(Component.translatable(KEY + "offering.all"),
                PAGE), x2, ry, MUTED, false);
        ry += LINE + 2;
        // The shared offerings are read from the first entry, leaving out its last one; the last
        // offering of each entry is treated as that legend's key item and listed below.
        List<Legend.Offering> shared = ENTRIES.get(0).legend().offerings();
        for (int index = 0; index < shared.size() - 1; index++) {
            slot(graphics, new ItemStack(shared.get(index).item(), shared.get(index).count()),
                    x2 + index * 20, ry, true);
        }
        // Moves below the 16-pixel slot row plus 5 pixels.
        ry += 21;
        graphics.drawString(font, trim(Component.translatable(KEY + "offering.key"),
                PAGE), x2, ry, MUTED, false);
        ry += LINE + 2;
        for (Entry entry : ENTRIES) {
            boolean known = CodexClient.known(entry.rank());
            // Unknown ranks show a question mark in place of the key item, so the item is not
            // shown before the legend is known.
            if (known) {
                Legend.Offering key = entry.legend().offerings()
                        .get(entry.legend().offerings().size() - 1);
                slot(graphics, new ItemStack(key.item(), key.count()), x2, ry, false);
            } else {
                centered(graphics, Component.literal("?"), x2 + 8, ry + 4, MUTED);
            }
            graphics.drawString(font, trim(known ? name(entry) : UNKNOWN, PAGE - 22),
                    x2 + 22, ry + 4, known ? entry.color() : MUTED, false);
            // Key item rows are 17 pixels apart.
            ry += LINE + 8;
        }
    }

    // -- Widgets ---------------------------------------------------------

    /** Draws one item slot, registers its tooltip, returns the next x. */
    private int slot(GuiGraphics graphics, ItemStack stack, int x, int y, boolean frame) {
        // The frame is a faint square one pixel beyond the item on every side; callers pass false
        // where the item should stand unframed.
        if (frame) {
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0x1E3A2E22);
        }
        graphics.renderItem(stack, x, y);
        // Decorations draw the stack count, so offerings with counts above one show their number.
        graphics.renderItemDecorations(font, stack, x, y);
        hots.add(new Hot(x, y, x + 16, y + 16, null, null, stack));
        // Returns only the item's right edge; callers add their own spacing.
        return x + 16;
    }

    private void model(GuiGraphics graphics, @Nullable AbstractLegendBoss boss,
                       int x1, int y1, int x2, int y2, int mouseX, int mouseY) {
        // No model exists when the entity could not be created or no level was present at the
        // first init.
        if (boss == null) {
            return;
        }
        // The scale is the smaller of a height fit (82% of the box height over the entity's
        // bounding height) and a width fit (95% of the box width over 1.6 times its bounding
        // width, taken as at least 0.6), and never below 4. A cover slot 21 wide and 96 high with
        // a 2 by 0.6 box gives 39.36 and 19.95 / 0.96 = 20.78, so size is 20.
        int size = (int) Math.max(4, Math.min(
                (y2 - y1) * 0.82f / boss.getBbHeight(),
                (x2 - x1) * 0.95f / Math.max(0.6f, boss.getBbWidth() * 1.6f)));
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, x1, y1, x2, y2,
                size, 0.0625f, mouseX, mouseY, boss);
    }

    /**
     * Maps altar pattern characters to the item shown in each cell; case matters, so 'G' and 'g'
     * differ, and any other character gives air.
     */
    private static Item altarBlock(char code) {
        return switch (code) {
            case 'O' -> Items.OBSIDIAN;
            case 'S' -> Items.SOUL_TORCH;
            case 'B' -> Items.REDSTONE_BLOCK;
            case 'l' -> Items.SOUL_SOIL;
            case 'C' -> Items.SOUL_CAMPFIRE;
            case 'K' -> Items.SKELETON_SKULL;
            case 'm' -> Items.NETHER_BRICKS;
            case 'I' -> Items.NETHER_BRICK_FENCE;
            case 'W' -> Items.WITHER_SKELETON_SKULL;
            case 'G' -> Items.GOLD_BLOCK;
            case 'g' -> Items.GRASS_BLOCK;
            case 'N' -> Items.NETHERRACK;
            case 'R' -> Items.REDSTONE_TORCH;
            default -> Items.AIR;
        };
    }

    /**
     * The entity translation key is built from the entry id, the same id that keys models,
     * taglines, triggers, moves and counters.
     */
    private static Component name(Entry entry) {
        return Component.translatable("entity.legendarybosses." + entry.id());
    }

    // -- Typography helpers ------------------------------------------------

    private int header(GuiGraphics graphics, Component text, int x, int y, int color) {
        // Bold text over a one-pixel rule 10 pixels below, spanning the column; the rule keeps the
        // color's RGB but forces alpha 0x90, so 0xFF5B2A86 becomes 0x905B2A86. Returns y + 15 for
        // the first body line.
        graphics.drawString(font, text.copy().withStyle(ChatFormatting.BOLD),
                x, y, color, false);
        graphics.fill(x, y + 10, x + PAGE, y + 11, (color & 0x00FFFFFF) | 0x90000000);
        return y + 15;
    }

    private void divider(GuiGraphics graphics, int cx, int y) {
        // Two 39-pixel gold lines with a 10-pixel gap around cx, plus a small cross-shaped
        // ornament in the gap.
        graphics.fill(cx - 44, y, cx - 5, y + 1, GOLD);
        graphics.fill(cx + 5, y, cx + 44, y + 1, GOLD);
        graphics.fill(cx - 1, y - 2, cx + 1, y + 3, GOLD);
        graphics.fill(cx - 2, y - 1, cx + 2, y + 2, GOLD);
    }

    private void big(GuiGraphics graphics, Component text, int cx, int y, int color) {
        // The scale is 2 unless the text is wider than 63 pixels, in which case it shrinks to fit
        // the 126-pixel page; text 90 wide gets 1.4. Math.max(1, ...) keeps empty text from
        // dividing by zero.
        float scale = Math.min(2.0f, PAGE / (float) Math.max(1, font.width(text)));
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(cx, y, 0);
        pose.scale(scale, scale, 1f);
        // The half-width offset is applied after scaling, so centering happens in scaled space.
        graphics.drawString(font, text, -font.width(text) / 2, 0, color, false);
        pose.popPose();
    }

    private void centered(GuiGraphics graphics, Component text, int cx, int y, int color) {
        // Integer halving means text of odd width sits half a pixel left of true center.
        graphics.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    private int wrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // Returns the y just below the last drawn line, advancing LINE pixels per wrapped line.
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.drawString(font, line, x, y, color, false);
            y += LINE;
        }
        return y;
    }

    /** Truncates to the given width so an unspoiled name can never overflow. */
    private FormattedCharSequence trim(Component text, int width) {
        // Text that fits is returned whole; otherwise it is cut to the width less the ellipsis
        // width and the ellipsis is appended, so the result stays within the given width.
        if (font.width(text) <= width) {
            return text.getVisualOrderText();
        }
        FormattedText cropped = font.substrByWidth(
                text, width - font.width("…"));
        return Language.getInstance().getVisualOrder(
                FormattedText.composite(
                        cropped, FormattedText.of("…")));
    }

    private static void outline(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                int color) {
        // Four one-pixel edges drawn inside the given rectangle, leaving its interior untouched.
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }
}
