package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.api.LegendProfile;
import com.jalberen.legendarybosses.api.LegendaryBossesAPI;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/**
 * Custom boss bars. Each style draws from a 256x128 atlas plus the particles and effects around it;
 * bars are tied to their boss through {@link #link}, built-in bosses use the mod's own atlases and
 * other bosses take theirs from the {@link LegendProfile} registered for them.
 *
 * Atlas layout:
 *   y  0-23   frame
 *   y 32-53   health fill, one 6px band per phase at 8px steps
 *   y 64-87   phase head icons, 24px each
 *   y 96-119  frame glow, drawn additively at low health and on phase changes
 * Fill scrolls horizontally on a 64px tile; scroll<0 means flicker (re-hashed every 3 ticks).
 * All GUI fx is client tick/partial-tick driven, so it stays smooth at any FPS.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class LegendBossBars {
    private static final int TEX_W = 256, TEX_H = 128;
    private static final int FRAME_W = 224, FRAME_H = 24;
    private static final int FILL_X = 24, FILL_Y = 9, FILL_W = 182, FILL_H = 6;
    private static final int FRAME_BOTTOM = 17;
    private static final int[] PIP_X = {108, 115, 122};             // phase pip centers
    private static final int PIP_Y = 19;
    private static final int INCREMENT = 36;

    /**
     * Maps bar UUID to entity id. Cleared only on logout or when no level is loaded.
     */
    private static final Map<UUID, Integer> LINKS = new HashMap<>();
    private static final Map<UUID, BarState> STATES = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Counts unpaused client ticks. It drives expiry and every animation.
     */
    private static int ticks;

    private LegendBossBars() {
    }

    /** Associates a boss bar with the entity it belongs to. */
    public static void link(UUID bar, int entityId) {
        // Bars without a link are never restyled.
        LINKS.put(bar, entityId);
    }

    private enum Fx { MOTES, EMBERS, DELETION, SPARKLES, SOUL, LAVA }

    /**
     * One visual theme: atlas, fill scroll, particle effect and three per-phase accent colors.
     */
    private static final class Style {
        static final Style HEROBRINE = new Style("herobrine", 0.4f, Fx.MOTES, 0xE8E8FF, 0xB070FF, 0xFF4040);
        static final Style ENTITY_303 = new Style("entity_303", 1.2f, Fx.EMBERS, 0xFF6A2A, 0xD040FF, 0xFFB020);
        static final Style NULL = new Style("null", -1f, Fx.DELETION, 0xFFFFFF, 0xB070FF, 0x9A9A9A);
        static final Style NOTCH = new Style("notch", 0.5f, Fx.SPARKLES, 0xFFE060, 0xFF6A3A, 0xE0FFFF);
        static final Style NAEUS = new Style("naeus", 0.7f, Fx.SOUL, 0xB088FF, 0x50E8F0, 0x60A8FF);
        static final Style BLACKBONE = new Style("blackbone", 0.25f, Fx.LAVA, 0xFF8A1A, 0xFFA030, 0xFFE070);
        private static final Style[] BUILT_IN = {HEROBRINE, ENTITY_303, NULL, NOTCH, NAEUS, BLACKBONE};
        private static final Map<LegendProfile, Style> ADDED = new IdentityHashMap<>();

        final ResourceLocation atlas;
        final String id;
        final float scroll;          // >=0: fill strip scroll speed (px/tick); <0: flicker shimmer
        final Fx fx;
        final int[] accent;          // accent color per phase

        /** Built-in style with its atlas under the mod's own textures. */
        Style(String id, float scroll, Fx fx, int... accent) {
            this(ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/gui/bossbar/" + id + ".png"),
                    id, scroll, fx, accent);
        }

        Style(ResourceLocation atlas, String id, float scroll, Fx fx, int[] accent) {
            this.id = id;
            this.atlas = atlas;
            this.scroll = scroll;
            this.fx = fx;
            this.accent = accent;
        }

        /** Built-in styles for legendarybosses' own bosses; other bosses use the bar texture of their
         *  registered {@link LegendProfile}, if any. */
        static Style of(Entity entity) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if ("legendarybosses".equals(key.getNamespace())) {
                for (Style style : BUILT_IN) {
                    if (style.id.equals(key.getPath())) return style;
                }
                // A boss in this namespace with no matching style id keeps the vanilla bar.
                return null; // built-in without an atlas: fall back to the vanilla bar
            }
            LegendProfile added = LegendaryBossesAPI.profile(entity);
            if (added == null || added.barTexture() == null) return null;
            // Cached per profile instance (identity). Fx.valueOf throws unless the profile's fx
            // name matches one of these constants.
            return ADDED.computeIfAbsent(added, p -> new Style(
                    p.barTexture(), key.getPath(), p.barScroll(), Fx.valueOf(p.barFx().name()), p.barAccents()));
        }
    }

    /**
     * Coordinates are frame-relative pixels; px/py hold the position from the previous tick.
     */
    private static final class Particle {
        float x, y, px, py, vx, vy;
        int age;
        final int life, color, endColor, size;
        int kind;            // 0 square, 1 sparkle, 2 void pixel, 3 lava drip
        final float seed;

        Particle(float x, float y, float vx, float vy, int life, int color, int endColor, int size, int kind) {
            this.px = this.x = x;
            this.py = this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.life = life;
            this.color = color;
            this.endColor = endColor;
            this.size = size;
            this.kind = kind;
            this.seed = RANDOM.nextFloat() * 100f;
        }
    }

    /**
     * Per-bar animation state, keyed by boss bar UUID. It is simulated in tick() and drawn in
     * render().
     */
    private static final class BarState {
        Style style;                    // refreshed on every render
        int seen;
        float progress = -1f;
        float lastProgress = -1f;
        float trail;                    // damage trail behind the fill, progress units 0..1
        float prevTrail;
        int hold;                       // trail hangs bright before dragging down
        int flash;                      // white pulse on damage
        int shake;                      // brief xy jitter after damage
        int phase = -1;
        int phaseFlash;
        float poise = -1f;              // boss poise gauge: 0..1, negative hides the row
        int glitch;                     // ticks left of the 303/NULL fill tear
        int glitchRow;
        int glitchShift;
        final List<Particle> particles = new ArrayList<>();

        BarState(Style style) {
            this.style = style;
        }

        void tick() {
            if (progress < 0f) return; // before the first render nothing is simulated
            // Seeds the trail and its previous value from the first real progress, so the first
            // frames don't interpolate the trail up from 0.
            if (lastProgress < 0f) lastProgress = trail = prevTrail = progress;
            prevTrail = trail;
            // The 0.0005 margin ignores tiny dips in the lerped bar progress. Bursts hold 3 + lost
            // * 120 particles, capped at 13. A loss of 0.05 gives 9.
            if (progress < lastProgress - 0.0005f) {
                float lost = lastProgress - progress;
                hold = 12;
                flash = 3;
                shake = lost > 0.04f ? 5 : 3;
                burst(FILL_X + FILL_W * progress, 3 + (int) Math.min(10, lost * 120f));
            }
            if (progress > trail) {
                trail = progress; // healing reclaims the trail instantly
            } else if (hold > 0) {
                hold--;
            } else {
                // The trail drains 14% of the gap per tick, but at least 0.003, so it finishes
                // instead of creeping. A gap of 0.5 drops 0.07 on the first tick. It is clamped so
                // it never passes below progress.
                trail = Math.max(progress, trail - Math.max(0.003f, (trail - progress) * 0.14f));
            }
            lastProgress = progress;
            if (flash > 0) flash--;
            if (shake > 0) shake--;
            if (phaseFlash > 0) phaseFlash--;
            if (glitch > 0) glitch--;
            emit();

            Iterator<Particle> it = particles.iterator();
            while (it.hasNext()) {
                Particle p = it.next();
                // The previous position is stored before moving, so render can lerp between ticks.
                p.px = p.x;
                p.py = p.y;
                if (++p.age >= p.life) {
                    it.remove();
                    continue;
                }
                // Drips hang still for 10 ticks. Once converted to kind 0 with vy = 0 they fall
                // under the LAVA gravity below.
                if (p.kind == 3) {
                    if (p.age > 10) p.kind = 0; // after a short hang the drip continues as a plain bead
                    continue;
                }
                switch (style.fx) {
                    // Overwrites vx instead of adding to it. The seed desynchronizes the sway of
                    // each particle.
                    case SOUL -> p.vx = Mth.sin(p.age * 0.35f + p.seed) * 0.18f;
                    case EMBERS, LAVA -> {
                        // Under LAVA only rising particles (vy < 0) wander sideways; falling drips
                        // keep a straight path.
                        if (style.fx == Fx.EMBERS || p.vy < 0f) p.vx += (RANDOM.nextFloat() - 0.5f) * 0.08f;
                    }
                    default -> {
                    }
                }
                if (style.fx == Fx.LAVA && p.vy >= 0f) p.vy += 0.07f; // drips fall under gravity
                p.x += p.vx;
                p.y += p.vy;
            }
        }

        void setPhase(int newPhase) {
            // Only a rise from a known phase flashes. The first assignment (from -1) and phase
            // drops stay silent.
            if (phase >= 0 && newPhase > phase) {
                phaseFlash = 30;
                for (int i = 0; i < 40; i++) {
                    // Spreads over at least 20% of the fill width, so a near-empty bar still gets
                    // a visible burst.
                    spawn(FILL_X + RANDOM.nextFloat() * FILL_W * Math.max(0.2f, progress), true, newPhase);
                }
            }
            phase = newPhase;
        }

        private int accent() {
            return style.accent[Mth.clamp(phase, 0, 2)];
        }

        private void burst(float x, int count) {
            for (int i = 0; i < count; i++) spawn(x + RANDOM.nextFloat() * 4 - 2, true, phase);
        }

        private void spawn(float x, boolean strong, int ph) {
            int accent = style.accent[Mth.clamp(ph, 0, 2)];
            float kick = strong ? 1.8f : 1.0f;
            switch (style.fx) {
                case MOTES -> particles.add(new Particle(x, FILL_Y + RANDOM.nextFloat() * FILL_H,
                        (RANDOM.nextFloat() - 0.5f) * 0.1f * kick, -(0.12f + RANDOM.nextFloat() * 0.2f) * kick,
                        24 + RANDOM.nextInt(18), 0xFFFFFF, accent, 1, 0));
                case EMBERS -> particles.add(new Particle(x, FILL_Y, (RANDOM.nextFloat() - 0.5f) * 0.3f * kick,
                        -(0.3f + RANDOM.nextFloat() * 0.35f) * kick, 14 + RANDOM.nextInt(12),
                        ph == 1 ? 0xFF7FFF : 0xFFE070, ph == 1 ? 0x40FFE0 : 0xC02008, 1, 0));
                case DELETION -> particles.add(new Particle(x, FILL_Y + 6, (RANDOM.nextFloat() - 0.5f) * 0.1f * kick,
                        (0.18f + RANDOM.nextFloat() * 0.3f) * kick, 18 + RANDOM.nextInt(10),
                        accent, 0x202020, RANDOM.nextInt(4) == 0 ? 2 : 1, 0));
                case SPARKLES -> particles.add(new Particle(x, 6f + RANDOM.nextFloat() * 12f,
                        strong ? (RANDOM.nextFloat() - 0.5f) * 1.2f : 0f,
                        strong ? -RANDOM.nextFloat() * 0.8f : 0f,
                        14 + RANDOM.nextInt(8), 0xFFFFFF, accent, 1, 1));
                case SOUL -> particles.add(new Particle(x, FILL_Y + 1, 0f, -(0.22f + RANDOM.nextFloat() * 0.25f) * kick,
                        20 + RANDOM.nextInt(14), 0xE0FFFF, accent, RANDOM.nextInt(3) == 0 ? 2 : 1, 0));
                case LAVA -> {
                    if (!strong && RANDOM.nextInt(4) == 0) {
                        Particle drip = new Particle(x, FRAME_BOTTOM + 1, 0f, 0f, 40,
                                0xFFE070, 0xC02008, 1, 3);
                        particles.add(drip);
                    } else {
                        particles.add(new Particle(x, FILL_Y, (RANDOM.nextFloat() - 0.5f) * 0.25f * kick,
                                -(0.18f + RANDOM.nextFloat() * 0.25f) * kick,
                                16 + RANDOM.nextInt(14), 0xFFD040, 0xA01808, 1, 0));
                    }
                }
            }
        }

        private void emit() {
            float width = FILL_W * progress;
            if (width < 1f) return;
            float rate = switch (style.fx) {
                case MOTES -> 0.30f;
                case EMBERS -> 0.55f;
                case DELETION -> 0.40f;
                case SPARKLES -> 0.14f;
                case SOUL -> 0.50f;
                case LAVA -> 0.35f;
            };
            if (progress < 0.25f) rate *= 1.6f; // frantic when close to death
            // Each pass spawns with the remaining rate as probability, so the expected count
            // equals rate. Currently at most 0.55 * 1.6 = 0.88, one pass.
            while (rate > 0f) {
                if (RANDOM.nextFloat() < rate) spawn(FILL_X + RANDOM.nextFloat() * width, false, phase);
                rate -= 1f;
            }
            if (style.fx == Fx.DELETION && RANDOM.nextFloat() < 0.18f) {
                // The Math.max keeps the bound positive, because nextInt needs a bound of at least
                // 1 and width can be just 1.
                particles.add(new Particle(FILL_X + RANDOM.nextInt(Math.max(1, (int) width - 1)),
                        FILL_Y + RANDOM.nextInt(FILL_H - 1), 0f, 0f, 3 + RANDOM.nextInt(5), 0, 0, 2, 2));
            }
            // 303 phase 2 / NULL: brief horizontal tear in the fill
            boolean glitchy = (style == Style.ENTITY_303 && phase == 1) || style == Style.NULL;
            // A new tear starts only once the previous one has counted down in tick().
            if (glitchy && glitch == 0 && RANDOM.nextFloat() < (style == Style.NULL ? 0.03f : 0.06f)) {
                glitch = 2 + RANDOM.nextInt(3);
                // Row 0..4, so the 2px slice stays inside the 6px fill.
                glitchRow = RANDOM.nextInt(FILL_H - 1);
                glitchShift = (RANDOM.nextBoolean() ? 1 : -1) * (2 + RANDOM.nextInt(4));
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            LINKS.clear();
            STATES.clear();
            return;
        }
        // Skipping while paused freezes every effect along with the game.
        if (mc.isPaused()) return;
        ticks++;
        // seen is refreshed on each render, so a bar that is not drawn for 40 ticks is dropped.
        // ticks does not advance while paused, so pausing never expires bars.
        STATES.values().removeIf(s -> ticks - s.seen > 40); // untracked/dead bars stop simulating
        for (BarState state : STATES.values()) state.tick();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LINKS.clear();
        STATES.clear();
    }

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft mc = Minecraft.getInstance();
        LerpingBossEvent bar = event.getBossEvent();
        Integer entityId = LINKS.get(bar.getId());
        if (entityId == null || mc.level == null) return;
        if (!(mc.level.getEntity(entityId) instanceof AbstractLegendBoss boss)) return;
        Style style = Style.of(boss); // no atlas for this boss: keep the vanilla bar
        if (style == null) return;

        event.setCanceled(true);
        // Vertical spacing to the next boss bar, sized for the taller custom frame.
        event.setIncrement(INCREMENT);

        BarState state = STATES.computeIfAbsent(bar.getId(), id -> new BarState(style));
        // computeIfAbsent keeps the first style it saw, so the style is reassigned on every
        // render.
        state.style = style; // picks up a changed style for an existing bar
        state.seen = ticks;
        state.progress = Mth.clamp(bar.getProgress(), 0f, 1f);
        // Phases are clamped to 0..2 because accents and pips index three entries.
        state.setPhase(Mth.clamp(boss.barPhase(), 0, 2));
        state.poise = boss.barPoise();

        render(event.getGuiGraphics(), mc.font, event.getX(), event.getY(), bar.getName(), state,
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    private static void render(GuiGraphics g, Font font, int barX, int barY, Component name, BarState s, float partial) {
        Style style = s.style;
        int phase = Mth.clamp(s.phase, 0, 2);
        int accent = s.accent();
        float t = ticks + partial;
        // Centers the fill on the vanilla bar's center at barX + 91: fx = barX + 91 - (24 + 91) =
        // barX - 24.
        int fx = barX + 91 - (FILL_X + FILL_W / 2);
        int fy = barY - 7;
        if (s.shake > 0) {
            // Re-rolled every frame, so the jitter is independent of tick rate.
            fx += RANDOM.nextInt(3) - 1;
            fy += RANDOM.nextInt(3) - 1;
        }
        float progress = s.progress;
        int width = Math.round(FILL_W * progress);
        RenderSystem.enableBlend();

        // pulsing frame flash near death and at phase transitions
        float glow = 0f;
        if (progress < 0.25f && progress > 0f) glow = 0.35f + 0.30f * Mth.sin(t * 0.25f);
        // Fades from 1 to 0 across the 30-tick phase flash, smoothed by partial.
        if (s.phaseFlash > 0) glow = Math.max(glow, (s.phaseFlash - partial) / 30f);
        if (glow > 0.01f) {
            // Additive blend for the glow row at v = 96. Color and blend func are reset right
            // after, or the frame and later blits would inherit them.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            g.setColor(1f, 1f, 1f, Mth.clamp(glow, 0f, 1f));
            g.blit(style.atlas, fx, fy, 0f, FRAME_H * 4, FRAME_W, FRAME_H, TEX_W, TEX_H);
            g.setColor(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
        }
        g.blit(style.atlas, fx, fy, 0f, 0f, FRAME_W, FRAME_H, TEX_W, TEX_H);

        // Poise row below the fill, centered on it; the bar grows from the middle and
        // blinks white while poise is above 3/4.
        if (s.poise >= 0f) {
            int pw = 122;
            // px = fx + 54, so the 122px row's center px + 61 = fx + 115 = barX + 91.
            int px = fx + FILL_X + 30;              // rect center lands on the fill center (barX + 91)
            int py = fy + FILL_Y + FILL_H + 3;      // 18
            g.fill(px - 1, py - 1, px + pw + 1, py + 3, 0xC0000000);  // backing + 1px rim
            int w = Math.round(pw * Mth.clamp(s.poise, 0f, 1f));
            if (w > 0) {
                // Toggles every 2 ticks.
                boolean hot = s.poise > 0.75f && ((int) t / 2) % 2 == 0; // blink near break
                int core = hot ? 0xFFFFFFFF : 0xFFE0D2A8;
                int mid = px + pw / 2;
                // Splits an odd width so the total is still w. For w = 5 it spans mid - 2 to mid +
                // 3.
                g.fill(mid - w / 2, py, mid + (w + 1) / 2, py + 2, core);
            }
        }

        int left = fx + FILL_X;
        int top = fy + FILL_Y;

        // damage trail: drained segment between fill and trail, accent tint, hot highlight at its edge
        float trail = Mth.lerp(partial, s.prevTrail, s.trail);
        int trailW = Math.round(FILL_W * trail);
        if (trailW > width) {
            int alpha = s.hold > 0 ? 240 : 200;
            g.fill(left + width, top, left + trailW, top + FILL_H, (alpha << 24) | mix(accent, 0xFFFFFF, 0.3f));
            g.fill(left + width, top, left + trailW, top + 1, (alpha << 24) | 0xFFFFFF);
            g.fill(left + width, top + FILL_H - 2, left + trailW, top + FILL_H, 0x50000000);
        }

        // current fill: 64px texture tile with a scroll offset; flicker style re-hashes u
        if (width > 0) {
            int u;
            if (style.scroll < 0f) {
                // hash() yields one of 65536 steps in [0,1), and ticks / 3 keeps u fixed for 3
                // ticks at a time; the & 63 wraps onto the 64px tile, so u + width stays within 63
                // + 182 = 245 of the 256px atlas.
                u = (int) (hash(ticks / 3) * 64f) & 63;
            } else {
                u = (int) (t * style.scroll) & 63;
            }
            int v = 32 + phase * 8;
            g.blit(style.atlas, left, top, u, v, width, FILL_H, TEX_W, TEX_H);
            if (s.glitch > 0) {
                // 303 / NULL: re-blit a shifted tile slice through one row, then tint the tear
                int shift = s.glitchShift;
                // Clips the shifted slice to the fill. With width 100 and shift +3 the slice is
                // 97px at left + 3; with shift -3 it is 97px at left. Both end inside left..left +
                // width.
                int sliceW = Math.max(0, Math.min(width, width + shift) - Math.max(0, shift));
                if (sliceW > 0) {
                    g.blit(style.atlas, left + Math.max(0, shift), top + s.glitchRow,
                            (u + 17) & 63, v + (s.glitchRow + 3) % FILL_H, sliceW, 2, TEX_W, TEX_H);
                }
                g.fill(left, top + s.glitchRow, left + width, top + s.glitchRow + 1,
                        phase == 1 ? 0x6040FFE0 : 0x60FFFFFF);
            }
            if (progress < 0.25f) {
                // Alpha swings between 4 and 52.
                int a = (int) (28 + 24 * Mth.sin(t * 0.25f));
                g.fill(left, top, left + width, top + FILL_H, (a << 24) | 0xFFFFFF);
            }
            if (s.flash > 0) {
                // flash 3 gives full 100 alpha; the last tick fades to about 25.
                int a = (int) (Math.min(1f, (s.flash - partial + 1) / 4f) * 100f);
                g.fill(left, top, left + width, top + FILL_H, (Math.max(0, a) << 24) | 0xFFFFFF);
            }
            // light sweep, once per ~5s: a bright slash crossing the fill
            float sweep = (t % 100f) / 28f;
            if (sweep < 1f) {
                float pos = sweep * (FILL_W + 24) - 12;
                for (int dx = -4; dx <= 4; dx++) {
                    int col = Math.round(pos) + dx;
                    if (col < 0 || col >= width) continue;
                    // Alpha falls from 110 at the center to 22 at |dx| = 4.
                    int a = (int) ((1f - Math.abs(dx) / 5f) * 110f);
                    // Columns left of center start up to 2px lower, giving the slash its slant.
                    int y0 = top + Math.max(0, -dx / 2);
                    g.fill(left + col, y0, left + col + 1, top + FILL_H - 1, (a << 24) | 0xFFFFFF);
                }
            }
            // leading-edge highlight
            if (width < FILL_W) {
                g.fill(left + width - 1, top, left + width, top + FILL_H, 0xD0000000 | mix(accent, 0xFFFFFF, 0.5f));
            }
        }

        // particles, interpolated between ticks
        for (Particle p : s.particles) {
            float k = (float) p.age / p.life;
            float x = Mth.lerp(partial, p.px, p.x);
            float y = Mth.lerp(partial, p.py, p.y);
            // Particle coordinates are relative to the frame origin, so shake moves them with the
            // bar.
            int px = fx + Mth.floor(x);
            int py = fy + Mth.floor(y);
            switch (p.kind) {
                case 1 -> { // sparkle: 1px core plus four arms that grow and shrink over its life, color->endColor
                    float life = Mth.sin(k * Mth.PI); // rise and fall
                    int arm = life > 0.66f ? 2 : life > 0.33f ? 1 : 0;
                    int col = 0xFF000000 | mix(p.color, p.endColor, k);
                    g.fill(px, py, px + 1, py + 1, col);
                    if (arm > 0) {
                        int dim = ((int) (life * 200f) << 24) | p.endColor;
                        g.fill(px - arm, py, px, py + 1, dim);
                        g.fill(px + 1, py, px + 1 + arm, py + 1, dim);
                        g.fill(px, py - arm, px + 1, py, dim);
                        g.fill(px, py + 1, px + 1, py + 1 + arm, dim);
                    }
                }
                case 2 -> g.fill(px, py, px + p.size, py + p.size, 0xFF000000); // void tear pixel
                case 3 -> { // lava drip: 1px wide, 2px tall once older than 6 ticks
                    int grow = p.age > 6 ? 2 : 1;
                    g.fill(px, py, px + 1, py + grow, 0xFF000000 | p.color);
                }
                default -> {
                    int a = (int) ((1f - k * k) * 255f); // eased fade
                    int col = (Mth.clamp(a, 0, 255) << 24) | mix(p.color, p.endColor, k);
                    // Particles bigger than 1px shrink to 1px in the second half of their life.
                    int size = p.size > 1 && k > 0.5f ? 1 : p.size; // settle from 2px to a dot
                    g.fill(px, py, px + size, py + size, col);
                }
            }
        }

        // head icon of the current phase at the frame's left end, then the phase pips; the active pip breathes
        g.blit(style.atlas, fx, fy, phase * 24, 64f, FRAME_H, FRAME_H, TEX_W, TEX_H);
        for (int i = 0; i <= 2; i++) {
            if (i > phase) continue; // pips of later phases stay hidden
            int gem = style.accent[i];
            int cx = fx + PIP_X[i];
            int cy = fy + PIP_Y;
            if (i == phase) {
                int a = (int) (60 + 50 * Mth.sin(t * 0.15f));
                if (s.phaseFlash > 0) a = Math.max(a, (int) (s.phaseFlash / 30f * 220f));
                // A 5x3 and a 3x5 rect form the halo cross behind the active pip.
                g.fill(cx - 2, cy - 1, cx + 3, cy + 2, (a << 24) | gem);
                g.fill(cx - 1, cy - 2, cx + 2, cy + 3, (a << 24) | gem);
            }
            g.fill(cx - 1, cy, cx + 2, cy + 1, 0xFF000000 | gem);
            g.fill(cx, cy - 1, cx + 1, cy + 2, 0xFF000000 | gem);
            g.fill(cx, cy - 1, cx + 1, cy, 0xFF000000 | mix(gem, 0xFFFFFF, 0.7f)); // tiny sparkle
        }

        // boss name flanked by accent sparkles with fading rails
        int textW = font.width(name);
        int cx = fx + FILL_X + FILL_W / 2;
        int ny = fy - 5;
        int tx = cx - textW / 2;
        g.drawString(font, name, tx, ny, 0xFFFFFF, true);
        int midY = ny + 3;
        for (int side = -1; side <= 1; side += 2) {
            int dx = side < 0 ? tx - 5 : tx + textW + 3;
            g.fill(dx, midY - 1, dx + 1, midY + 2, 0xFF000000 | accent);
            g.fill(dx - 1, midY, dx + 2, midY + 1, 0xFF000000 | accent);
            g.fill(dx, midY, dx + 1, midY + 1, 0xFFFFFFFF);
            for (int i = 0; i < 14; i++) {
                int x = side < 0 ? dx - 3 - i : dx + 3 + i;
                int a = (int) ((1f - i / 14f) * 200f);
                g.fill(x, midY, x + 1, midY + 1, (a << 24) | accent);
            }
        }
    }

    /**
     * Mixes RGB only and drops alpha; callers OR their own alpha in.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int gr = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return (r << 16) | (gr << 8) | bl;
    }

    private static float hash(int n) {
        n = n * 668265261 ^ (n >>> 15);
        n *= 374761393;
        return ((n >>> 8) & 0xFFFF) / 65536f;
    }
}
