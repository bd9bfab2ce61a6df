/*
 * Draws every effect of one custom particle type on the client, where each spawn's options carry a
 * kind, a phase, numeric parameters a to g and an entity id. Provider maps each kind either to an
 * Fx subclass or straight to spawned child embers and dust; each subclass builds its look from
 * quads cut from one texture sheet, through the Strip, billboard, flat, beam and bar helpers, into
 * the shared BLEND render type. onRenderStage restores blending and culling after the particle
 * stage. GENERATION, advanced by CANCEL and checked by every Owned effect on each tick, ends an
 * owner's effects; Zone and Rect keep per-owner TRACKED maps so repeated spawns extend one live
 * instance.
 */
package com.jalberen.legendarybosses.client.fx;

import com.jalberen.legendarybosses.particle.HerobrineFxOptions;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side builders for the {@code legendarybosses:herobrine_fx} particle type.
 * <p>
 * Every effect is built from quads sampled from cells of one shared texture sheet and
 * drawn with premultiplied blending, culling off and depth writes off. The render stage
 * event restores the default blend function and culling after particles are drawn.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class HerobrineFxParticles {

    // ==================================================================== sheet
    private static final ResourceLocation SHEET = ResourceLocation.fromNamespaceAndPath(
            "legendarybosses", "textures/fx/herobrine_fx.png");
    /**
     * Pixel size of the sheet, used to turn pixel rectangles into 0..1 UVs; if it differs from the
     * real texture size, every cell samples the wrong area.
     */
    private static final float SHEET_W = 1024f;
    private static final float SHEET_H = 640f;

    /** One sub-rectangle of the sheet in normalised UV space. */
    private record Cell(float u0, float v0, float u1, float v1) {
        /**
         * Insets the rectangle by half a pixel on each side so sampling stays inside it and never
         * bleeds into a neighbouring cell. For example Cell.of(512, 0, 128, 128) gives u0 = 512.5
         * / 1024 ≈ 0.5005 and u1 = 639.5 / 1024 ≈ 0.6245.
         */
        static Cell of(int x, int y, int w, int h) {
            return new Cell((x + 0.5f) / SHEET_W, (y + 0.5f) / SHEET_H,
                    (x + w - 0.5f) / SHEET_W, (y + h - 0.5f) / SHEET_H);
        }

        /** U at fraction {@code t} of the cell's width. */
        float u(float t) {
            // Linear between the cell's edges: t = 0 gives u0 and t = 1 gives u1, while values
            // outside 0..1 run past the cell. Strip passes arc fractions or tile positions here,
            // so the texture runs along a band.
            return u0 + (u1 - u0) * t;
        }

        /**
         * V at fraction t of the cell's height, using the same interpolation as u.
         */
        float v(float t) {
            return v0 + (v1 - v0) * t;
        }
    }

    // ------------------------------------------------------------ strip cells
    /** Six blade strip frames. */
    private static final Cell[] BLADE = frames(0, 0, 0, 40, 512, 40, 6);
    /** White-hot core strip. */
    private static final Cell CORE = Cell.of(0, 240, 512, 16);
    /** Floor and wall band strips. */
    private static final Cell FLOOR = Cell.of(0, 256, 512, 48);
    /**
     * CORE (rows 240 to 256), FLOOR (256 to 304) and WALL (304 to 352) are stacked in the left
     * 512-pixel column under the six 40-pixel BLADE frames (rows 0 to 240); the FISSURE row starts
     * at 352.
     */
    private static final Cell WALL = Cell.of(0, 304, 512, 48);
    /** Four fissure frames. */
    private static final Cell[] FISSURE = frames(0, 352, 128, 0, 128, 64, 4);
    // -------------------------------------------------------- billboard cells
    private static final Cell GLOW = Cell.of(512, 0, 128, 128);
    /**
     * The billboard cells sit in the right part of the sheet from x = 512 and are mapped whole,
     * u0..u1 and v0..v1, by billboard, flat, beam, bar and rayBeam.
     */
    private static final Cell STAR = Cell.of(640, 0, 128, 128);
    private static final Cell FILL = Cell.of(768, 0, 64, 64);
    private static final Cell FLARE = Cell.of(512, 128, 256, 64);
    private static final Cell RAY = Cell.of(832, 0, 64, 192);
    private static final Cell CRACKS = Cell.of(512, 192, 256, 256);
    /** Smoke puff tiles. */
    private static final Cell[] SMOKE = frames(0, 480, 128, 0, 128, 128, 4);

    /** A row or column of equally sized cells, each offset by the given step. */
    private static Cell[] frames(int x, int y, int stepX, int stepY, int w, int h, int count) {
        // Cell i starts at (x + i·stepX, y + i·stepY). BLADE steps 40 pixels down for six frames,
        // while FISSURE and SMOKE step 128 pixels right along a row. A count of zero gives an
        // empty array.
        Cell[] cells = new Cell[count];
        for (int i = 0; i < count; i++) {
            cells[i] = Cell.of(x + i * stepX, y + i * stepY, w, h);
        }
        return cells;
    }

    // ============================================================== palettes
    private static final float[] WHITE = {1f, 1f, 1f};
    /** Generic ash cloud, multiplied toward grey/dark. */
    private static final float[] DUST = {0.50f, 0.47f, 0.43f};
    /** Dark soot for comet smoke. */
    private static final float[] SOOT = {0.13f, 0.11f, 0.12f};

    /** Per-phase body colours. */
    private static final float[][] DEEP = {{0.02f, 0.28f, 0.95f}, {0.3f, 0.05f, 0.95f}, {0.72f, 0f, 0.04f},
            {0.42f, 0.48f, 0.7f}};
    /** Per-phase rim colours. */
    private static final float[][] RIM = {{0.3f, 0.88f, 1f}, {0.74f, 0.42f, 1f}, {1f, 0.26f, 0.12f},
            {1f, 0.96f, 0.86f}};

    // =========================================================== active handles
    /**
     * Per-owner generation, advanced by a CANCEL effect. Owned effects created in an
     * older generation remove themselves on their next tick.
     */
    private static final Map<Integer, Integer> GENERATION = new HashMap<>();

    // ================================================================== events
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // BLEND.begin turns culling off and installs premultiplied blending for every particle of
        // this type. Resetting the default blend function and turning culling back on here, once
        // particles are drawn, keeps the later render stages from inheriting that state.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
        }
    }

    // =============================================================== provider
    /** Routes each wire-format kind to its particle. */
    public static final class Provider implements ParticleProvider<HerobrineFxOptions> {

        @Override
        public Particle createParticle(HerobrineFxOptions o, ClientLevel level, double x, double y, double z,
                double dx, double dy, double dz) {
            // The parameters a to g mean something different for each kind; each constructor below
            // reads its own subset. A null result means the engine adds no particle for this
            // spawn, which holds for DUST, EMBERS and CANCEL and for repeated Zone and Rect
            // requests that reuse a live instance.
            return switch (o.kind()) {
                case SLASH -> new Slash(level, x, y, z, o);
                case SHOCK -> new Shock(level, x, y, z, o);
                case CRESCENT -> new Crescent(level, x, y, z, o);
                case BLINK -> new Blink(level, x, y, z, o);
                case BURST -> new Burst(level, x, y, z, o);
                case FLARE -> new Flare(level, x, y, z, o);
                case SPARKS -> new Sparks(level, x, y, z, o);
                case DUST -> {
                    // For DUST, a is the puff count (truncated), b the spread radius and c the
                    // puff size; the outward speed is fixed at 0.1. The puffs are added straight
                    // to the engine.
                    spawnDust(level, x, y, z, (int) o.a(), o.b(), o.c(), 0.1f, level.random);
                    yield null;
                }
                // A positive d marks a tracked zone that later spawns for the same owner move and
                // extend. Any other value makes a new, independent zone every time.
                case ZONE -> o.d() > 0 ? Zone.track(level, x, y, z, o) : new Zone(level, x, y, z, o);
                // Rects always go through track, so an owner has at most one live rect in TRACKED
                // at a time.
                case RECT -> Rect.track(level, x, y, z, o);
                case VORTEX -> new Vortex(level, x, y, z, o);
                case PILLAR -> new Pillar(level, x, y, z, o);
                case STREAK -> new Streak(level, x, y, z, o);
                case CRACK -> new Crack(level, x, y, z, o);
                case COMET -> new Comet(level, x, y, z, o);
                case RAYS -> new Rays(level, x, y, z, o);
                case EMBERS -> {
                    // For EMBERS, a is the count (truncated), b the spread and c the speed, all
                    // passed through spawnEmbers and its particle-setting scaling.
                    spawnEmbers(level, x, y, z, o.phase(), (int) o.a(), o.b(), o.c(), level.random);
                    yield null;
                }
                case CANCEL -> {
                    // Adds one to the owner's generation, starting from 1 when absent. Every Owned
                    // effect created under an older generation sees the mismatch on its next tick
                    // and removes itself; effects created afterwards capture the new value and
                    // live normally.
                    GENERATION.merge(o.entity(), 1, Integer::sum);
                    yield null;
                }
            };
        }
    }

    /**
     * The one render type shared by every Fx, so all these particles are batched into a single
     * draw against the sheet.
     */
    private static final ParticleRenderType BLEND = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            // Culling is restored after the particle stage by onRenderStage.
            RenderSystem.depthMask(false);
            // Depth writes are off so overlapping translucent layers do not hide each other by
            // depth, and culling is off so each quad shows from both sides whatever its vertex
            // order.
            RenderSystem.disableCull();
            // ONE source factor: the sheet's colours are premultiplied by alpha.
            RenderSystem.enableBlend();
            // Premultiplied blending: result = source + destination·(1 − source alpha). A vertex
            // with alpha 0 adds its colour outright, so colour (0.5, 0.5, 0.5) with alpha 0
            // brightens the scene by 0.5. With alpha 1 the vertex covers what is behind it. This
            // is why each helper takes a separate light (colour) and block (alpha) value.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // The shader must match the POSITION_TEX_COLOR format begun below; every vertex call
            // sets exactly a position, a UV and a colour.
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, SHEET);
            // QUADS mode turns every four consecutive vertices into one quad, so every helper
            // below emits vertices in groups of four.
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        @Override
        public String toString() {
            return "legendarybosses:herobrine_fx";
        }
    };

    // ---------------------------------------------------------------- the base
    /** Shared base: phase colours, a fixed lifetime and no physics. */
    private abstract static class Fx extends Particle {
        final int phase;
        /** Phase colour pair, resolved once. */
        final float[] deep;
        final float[] rim;

        Fx(ClientLevel level, double x, double y, double z, int phase, int life) {
            super(level, x, y, z);
            // Phase is clamped to 0..3 so it can index DEEP and RIM; phase 7 gives 3 and −1 gives
            // 0.
            this.phase = Mth.clamp(phase, 0, 3);
            this.deep = DEEP[this.phase];
            this.rim = RIM[this.phase];
            // With no physics and no gravity, an effect moves only when its own tick changes x, y
            // and z.
            lifetime = life;
            hasPhysics = false;
            gravity = 0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return BLEND;
        }

        /** These effects span far beyond a single particle's bounds. */
        public AABB getRenderBoundingBox(float partialTicks) {
            // The geometry is drawn far from the particle's own position (rings, beams, arcs), so
            // an infinite box keeps it from being culled when that position is off screen.
            return AABB.INFINITE;
        }

        @Override
        public void tick() {
            // Post-increment: the check sees the age before this tick, so a lifetime of 13 draws
            // ages 0 to 13 and removes on the fourteenth tick. Subclasses call this last, after
            // their own per-tick work.
            if (age++ >= lifetime) {
                remove();
            }
        }
    }

    // ========================================================== SLASH
    /**
     * The blade arc: a tapered band swept across the arc plane, a phase-coloured body
     * with a white-hot core, shedding embers at the blade while the sweep runs.
     */
    private static final class Slash extends Fx {
        private final float radius;
        private final float width;
        private final float fromDeg;
        private final float toDeg;
        private final float sweep;
        /** Arc plane basis: the swing rises toward {@code b}, passing through {@code a}. */
        private final float ax, ay, az, bx, by, bz, nx, ny, nz;

        Slash(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            super(level, x, y, z, o.phase(), 13);
            radius = o.d();
            width = o.e();
            fromDeg = o.f();
            toDeg = o.g();
            // Sweep length in ticks: arcs wider than 200 degrees take 4 ticks and narrower ones 3.
            // For example, −60 to 160 degrees spans 220 and takes 4.
            sweep = Math.abs(toDeg - fromDeg) > 200f ? 4f : 3f;

            // The arc plane is built from a horizontal facing (a, b) and a tilt in degrees (c).
            // Axis a is the facing; axis b is the horizontal perpendicular (−faceZ, 0, faceX)
            // scaled by cos(tilt), plus sin(tilt) upward. At tilt 0 the swing is flat, and at 90
            // it turns vertical. A point at arc angle θ is centre + radius·(a·cosθ + b·sinθ).
            float tilt = (float) Math.toRadians(o.c());
            float faceX = o.a(), faceZ = o.b();
            ax = faceX; ay = 0; az = faceZ;
            float cos = Mth.cos(tilt), sin = Mth.sin(tilt);
            bx = -faceZ * cos; by = sin; bz = faceX * cos;
            // n = a x b, the normal of the arc plane.
            nx = ay * bz - az * by; ny = az * bx - ax * bz; nz = ax * by - ay * bx;
        }

        @Override
        public void tick() {
            // Uses age + 1 so the embers come from where the blade will be at the end of this
            // tick; with a 3-tick sweep at age 0, easeOut(1/3) = 1 − (2/3)³ ≈ 0.70 of the arc.
            // Embers are shed only during the sweep ticks.
            float now = easeOut((age + 1) / sweep);
            if (age < sweep) {
                double angle = Math.toRadians(fromDeg + (toDeg - fromDeg) * now);
                float ca = (float) Math.cos(angle) * radius;
                float sa = (float) Math.sin(angle) * radius;
                // Shed at the blade, where the sweep has actually got to.
                spawnEmbers(level, x + ax * ca + bx * sa, y + ay * ca + by * sa,
                        z + az * ca + bz * sa, phase, 5, 0.2f, 0.26f, random);
            }
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // The visible arc runs from tail to head as fractions of the full swing. Head eases to
            // 1 by t = sweep, and tail holds at 0 until 0.6·sweep ticks and then climbs
            // quadratically to 1 at the lifetime. With sweep 3 and lifetime 13, at t = 7.4 the
            // tail is (5.6 / 11.2)² = 0.25.
            float head = easeOut(t / sweep);
            float trail = 0.6f * sweep;
            float tail = clamp01((t - trail) / (lifetime - trail));
            tail *= tail;
            // Skips drawing when less than 1% of the arc is visible, which happens in the first
            // instant and again once the tail has caught the head.
            if (head - tail < 0.01f) return;
            // Full brightness until 62% of the lifetime, then a smoothstep down to zero at the
            // end.
            float fade = 1f - smooth(0.62f, 1f, t / lifetime);
            // Frame 0 holds through the sweep; the remaining ticks then step across the six blade
            // frames. With sweep 3 and lifetime 13, t = 8 gives (5 / 10)·6 = 3, so BLADE[3] is
            // used. The clamp keeps t = lifetime from indexing past the last frame.
            Cell cell = BLADE[Mth.clamp((int) (clamp01((t - sweep) / (lifetime - sweep))
                    * BLADE.length), 0, BLADE.length - 1)];

            Vec3 cam = camera.getPosition();
            // Every vertex is relative to the camera, as the shared helpers expect, which keeps
            // float precision near the viewer.
            float cx = (float) (x - cam.x), cy = (float) (y - cam.y), cz = (float) (z - cam.z);
            // About one segment per 5 degrees of visible arc, kept between 10 and 72; a 180-degree
            // arc fully visible gives 36.
            int segments = Mth.clamp(
                    (int) (Math.abs(toDeg - fromDeg) * (head - tail) / 5f), 10, 72);

            // The strips are rebuilt every frame because each keeps its previous edge; they must
            // not carry over between frames.
            Strip glowInner = new Strip(out, cell, deep, 1f, 0.9f);
            Strip glowOuter = new Strip(out, cell, rim, 0.9f, 0.55f);
            Strip crossA = new Strip(out, cell, rim, 0.7f, 0.4f);
            Strip crossB = new Strip(out, cell, rim, 0.7f, 0.4f);
            Strip coreAxis = new Strip(out, CORE, WHITE, 1f, 0.95f);
            Strip coreCross = new Strip(out, CORE, WHITE, 0.9f, 0.8f);

            for (int i = 0; i <= segments; i++) {
                float f = (float) i / segments;
                // f runs along the visible part, and s maps it back to a fraction of the whole
                // swing, which sets both the angle and the texture U, so the texture stays fixed
                // to the arc as it is revealed.
                float s = tail + (head - tail) * f;
                // Bell: fattest mid-arc, pointed at both ends.
                float bell = (float) (Math.pow(f, 0.65) * Math.pow(1f - f, 0.32)) * 1.72f;
                double angle = Math.toRadians(fromDeg + (toDeg - fromDeg) * s);
                // (du, dv, dw) is the direction from the centre to this arc point within the arc
                // plane.
                float du = ax * (float) Math.cos(angle) + bx * (float) Math.sin(angle);
                float dv = ay * (float) Math.cos(angle) + by * (float) Math.sin(angle);
                float dw = az * (float) Math.cos(angle) + bz * (float) Math.sin(angle);
                float hw = width * bell;

                // The band is lopsided: it reaches 0.78 of the half-width inside the radius but
                // only 0.22 outside it. The outer glow covers the outer part from 0.4 inside.
                float innerR = radius - hw * 0.78f;
                float outerR = radius + hw * 0.22f;
                float mid = radius + hw * 0.1f;
                // The mid line sits just outside the radius and anchors the cross strips and the
                // core.
                float mx = cx + du * mid, my = cy + dv * mid, mz = cz + dw * mid;
                // Height of the cross strips along the plane normal.
                float spur = hw * 0.34f;

                glowInner.next(cx + du * innerR, cy + dv * innerR, cz + dw * innerR,
                        cx + du * outerR, cy + dv * outerR, cz + dw * outerR, s, fade);
                float ringR = radius - hw * 0.4f;
                glowOuter.next(cx + du * ringR, cy + dv * ringR, cz + dw * ringR,
                        cx + du * outerR, cy + dv * outerR, cz + dw * outerR, s, fade);
                // The cross strips stand out along the plane normal, above and below the mid line,
                // so the blade still shows thickness when the arc plane is seen edge-on.
                crossA.next(mx + nx * spur, my + ny * spur, mz + nz * spur, mx, my, mz, s, fade * 0.8f);
                crossB.next(mx - nx * spur, my - ny * spur, mz - nz * spur, mx, my, mz, s, fade * 0.8f);
                // White-hot core along the middle of the blade.
                float core = Math.min(0.13f, hw * 0.16f);
                coreAxis.next(mx - du * core, my - dv * core, mz - dw * core,
                        mx + du * core, my + dv * core, mz + dw * core, s, fade);
                coreCross.next(mx - nx * core, my - ny * core, mz - nz * core,
                        mx + nx * core, my + ny * core, mz + nz * core, s, fade);
            }
        }
    }

    // ========================================================== SHOCK
    private static final class Shock extends Fx {
        /**
         * 72 segments close the ring, and TILE = 24 repeats the texture three times around it.
         */
        private static final int SEGMENTS = 72;
        /** Segments per texture repeat around the ring. */
        private static final int TILE = SEGMENTS / 3;
        private final float speed;
        private final float maxRadius;
        private final float wallHeight;
        /** Ground offsets above {@code y} per segment, sampled one tick ahead of the ring. */
        private final float[] ground = new float[SEGMENTS + 1];
        private boolean grounded;

        Shock(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is the number of ticks radius(t) needs to reach maxRadius, plus 2. With
            // speed 0.8 and max 10.5 that is ceil(12.5) + 2 = 15.
            super(level, x, y, z, o.phase(), Mth.ceil((o.b() - 0.5f) / o.a()) + 2);
            speed = o.a();
            maxRadius = o.b();
            wallHeight = o.c();
            sampleGround();
        }

        private float radius(float t) {
            // Grows linearly from 0.5 + speed at t = 0 and holds at maxRadius; with speed 0.8, t =
            // 0 gives 1.3 and t = 5 gives 5.3.
            return Math.min(0.5f + speed * (t + 1f), maxRadius);
        }

        /** Ground heights for the ring one tick ahead, smoothed on re-sample. */
        private void sampleGround() {
            // Samples where the ring will be one tick ahead. Each column's scan starts from its
            // previous height, so the search follows slopes as the ring moves outward.
            float r = radius(age + 1f);
            for (int i = 0; i <= SEGMENTS; i++) {
                float angle = i * Mth.TWO_PI / SEGMENTS;
                float raw = (float) (groundY(level, x + Mth.cos(angle) * r, z + Mth.sin(angle) * r,
                        y + ground[i]) - y);
                // The first sample takes the raw heights; later samples move 55% of the way toward
                // the new value, which softens sudden steps in the ground line.
                ground[i] = grounded ? Mth.lerp(0.55f, ground[i], raw) : raw;
            }
            // Copies the first height into the closing segment so the ring's end meets its start
            // exactly.
            ground[SEGMENTS] = ground[0];
            grounded = true;
        }

        @Override
        public void tick() {
            // Re-samples before spawning so the ground heights used for the debris match this
            // tick's radius.
            sampleGround();
            float r = radius(age);
            // Debris count grows with the ring: round(r·0.5), so r = 10 gives 5 points, of which i
            // = 3 throws an ember and the others dust.
            for (int i = Math.round(r * 0.5f); i > 0; i--) {
                float angle = random.nextFloat() * Mth.TWO_PI;
                // Maps the random angle to its nearest lower segment so the debris sits on that
                // segment's sampled ground; the clamp guards angles at the end of the circle.
                int seg = Mth.clamp((int) (angle / Mth.TWO_PI * SEGMENTS), 0, SEGMENTS);
                double px = x + Mth.cos(angle) * r, py = y + ground[seg],
                        pz = z + Mth.sin(angle) * r;
                // Every third point throws an ember, the rest kick up dust.
                if (i % 3 == 0) {
                    spawnEmbers(level, px, py + 0.2, pz, phase, 1, 0.1f, 0.2f, random);
                } else {
                    spawnDust(level, px, py, pz, 1, 0.1f, 0.42f, 0.05f, random);
                }
            }
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float r = radius(age + partial);
            // Full brightness until the ring reaches 72% of maxRadius, then it fades to zero. Once
            // the radius is capped the fade stays zero, so the last ticks draw nothing.
            float fade = (1f - smooth(0.72f, 1f, r / maxRadius));
            if (fade <= 0f) return;
            Vec3 cam = camera.getPosition();
            float cx = (float) (x - cam.x), cy = (float) (y - cam.y), cz = (float) (z - cam.z);
            // The trailing floor band is at most 1.8 blocks wide and narrower while the ring is
            // small (0.8·r).
            float lag = Math.min(r * 0.8f, 1.8f);

            Strip floorCore = new Strip(out, FLOOR, deep, 1f, 0.9f);
            Strip floorGlow = new Strip(out, FLOOR, rim, 0.9f, 0.55f);
            Strip wallGlow = new Strip(out, WALL, rim, 1f, 0.7f);
            Strip wallCore = new Strip(out, WALL, WHITE, 0.7f, 0.45f);
            Strip center = new Strip(out, CORE, WHITE, 1f, 0.85f);
            Strip[] all = {floorCore, floorGlow, wallGlow, wallCore, center};
            for (int i = 0; i <= SEGMENTS; i++) {
                float angle = i * Mth.TWO_PI / SEGMENTS;
                float ca = Mth.cos(angle), sa = Mth.sin(angle);
                // Lifts the bands 0.06 above the sampled ground so they do not z-fight with block
                // tops.
                float gy = ground[i] + 0.06f;
                // At each tile boundary the quad ends at u = 1, and wrap then resets the stored U
                // so the next quad starts again at 0. For i = 24 the quad ends at u = 1; for i =
                // 25 it spans 0 to 1/24.
                boolean joint = i > 0 && i % TILE == 0;
                float u = joint ? 1f : (i % TILE) / (float) TILE;

                // The inner edge is clamped at zero so a small ring does not cross the centre.
                float inner = Math.max(0f, r - lag), mid = r - lag * 0.5f, outer = r + 0.12f;
                // Floor band: trailing edge to leading edge.
                floorCore.next(cx + ca * inner, cy + gy, cz + sa * inner,
                        cx + ca * outer, cy + gy, cz + sa * outer, u, fade);
                floorGlow.next(cx + ca * mid, cy + gy, cz + sa * mid,
                        cx + ca * outer, cy + gy, cz + sa * outer, u, fade);
                // Walls are drawn only for a positive wall height, as vertical bands standing on
                // the ring at the current radius.
                if (wallHeight > 0) {
                    wallGlow.next(cx + ca * r, cy + gy, cz + sa * r,
                            cx + ca * r, cy + gy + wallHeight, cz + sa * r, u, fade);
                    wallCore.next(cx + ca * r, cy + gy, cz + sa * r,
                            cx + ca * r, cy + gy + wallHeight * 0.55f, cz + sa * r, u, fade);
                }
                float core = 0.1f;
                center.next(cx + ca * (r - core), cy + gy + 0.01f, cz + sa * (r - core),
                        cx + ca * (r + core), cy + gy + 0.01f, cz + sa * (r + core), u, fade);

                // Every tile boundary restarts the texture on every strip.
                if (joint) {
                    for (Strip strip : all) strip.wrap();
                }
            }
        }
    }

    // ========================================================= CRESCENT
    private static final class Crescent extends Fx {
        private static final int SEGMENTS = 28;
        private static final float BOW = 0.9f;  // forward at the middle
        private static final float SAG = 0.85f; // tips raised, middle lowered
        private static final float THICK = 0.8f;
        private final float dx, dz, speed, halfWidth;
        /** Tilt of the crescent about its travel direction. */
        private final float roll;

        Crescent(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime comes from f, truncated; a and b give the horizontal travel direction, c
            // the speed per tick, d the half-width and e the roll in degrees.
            super(level, x, y, z, o.phase(), (int) o.f());
            dx = o.a();
            dz = o.b();
            speed = o.c();
            halfWidth = o.d();
            roll = (float) Math.toRadians(o.e());
        }

        @Override
        public void tick() {
            // The previous position is kept so render can interpolate between ticks.
            xo = x;
            yo = y;
            zo = z;
            // Checks the block at the next position, at the base height only, before moving; a
            // solid collision shape there ends the crescent in place.
            double nx = x + dx * speed;
            double nz = z + dz * speed;
            BlockPos ahead = BlockPos.containing(nx, y, nz);
            if (!level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty()) {
                remove();
                return;
            }
            x = nx;
            z = nz;
            // Shed embers at one of the tips.
            float px = -dz, pz = dx;
            // (px, pz) is the horizontal side axis, and a random sign picks one of the two tips
            // for this tick's embers.
            float side = (random.nextBoolean() ? 1f : -1f) * halfWidth;
            float rise = 0.3825f;
            spawnEmbers(level, x + px * side, y + rise, z + pz * side, phase, 2, 0.15f, 0.1f, random);
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // Fades in over the first 1.5 ticks and out over the last 4.
            float fade = smooth(0f, 1.5f, t) * (1f - smooth(lifetime - 4f, lifetime, t));
            if (fade <= 0f) return;

            Vec3 cam = camera.getPosition();
            // Only x and z are interpolated, because y never changes.
            float bx = (float) (Mth.lerp(partial, xo, x) - cam.x);
            float by = (float) (y - cam.y);
            float bz = (float) (Mth.lerp(partial, zo, z) - cam.z);
            // Side axis across the crescent, tilted by roll.
            float cosR = Mth.cos(roll), sinR = Mth.sin(roll);
            // With roll 0 the side axis is the horizontal perpendicular (−dz, 0, dx) and the up
            // axis is straight up; roll turns both about the travel direction.
            float uX = -dz * cosR, uY = sinR, uZ = dx * cosR;
            // Up axis of the crescent, tilted by roll.
            float hX = dz * sinR, hY = cosR, hZ = -dx * sinR;

            // Wake length grows with travel, capped.
            float trail = Math.min(t * speed, 3.4f);
            // The blade frame advances over the last eight ticks.
            float corrupted = smooth(lifetime - 8f, lifetime, t);
            // Stays on frame 0 until the last eight ticks, then steps through all six frames.
            Cell edge = BLADE[Mth.clamp((int) (corrupted * BLADE.length),
                    0, BLADE.length - 1)];

            Strip glowInner = new Strip(out, edge, deep, 1f, 0.9f);
            Strip glowOuter = new Strip(out, edge, rim, 0.9f, 0.55f);
            Strip coreAxis = new Strip(out, CORE, WHITE, 1f, 0.95f);
            Strip wakeA = new Strip(out, BLADE[1], rim, 0.8f, 0.45f);
            Strip wakeB = new Strip(out, BLADE[2], deep, 0.8f, 0.4f);

            for (int i = 0; i <= SEGMENTS; i++) {
                float f = i / (float) SEGMENTS;
                // s runs from −1 at the left tip to +1 at the right tip.
                float s = f * 2f - 1f;  // -1 left tip .. +1 right tip, middle at 0
                // crest = (1 − s²)^0.72: 1 in the middle and 0 at the tips; s = 0.5 gives about
                // 0.81.
                float crest = (float) Math.pow(1f - s * s, 0.72); // 1 at the middle
                // The middle bows 0.9 blocks forward, while the tips stay level with the base
                // point.
                float pitch = BOW * (1f - s * s);      // middle bowed forward
                // The dip is −0.3825 in the middle and +0.4675 at the tips along the up axis,
                // which gives the crescent its curve.
                float dip = SAG * (s * s - 0.45f);  // tips raised, middle lowered
                float ex = bx + uX * halfWidth * s + dx * pitch + hX * dip;
                float ey = by + uY * halfWidth * s + hY * dip;
                float ez = bz + uZ * halfWidth * s + dz * pitch + hZ * dip;
                float hw = THICK * crest;
                // The glow band runs along the up axis from 0.05 below the edge to 1.15 times the
                // local thickness above it; thickness falls to zero at the tips.
                float ringFar = hw * 1.15f, ringNear = -0.05f;
                glowInner.next(ex + hX * ringFar, ey + hY * ringFar, ez + hZ * ringFar,
                        ex + hX * ringNear, ey + hY * ringNear, ez + hZ * ringNear, f, fade);
                float glowFar = hw * 0.72f;
                glowOuter.next(ex + hX * glowFar, ey + hY * glowFar, ez + hZ * glowFar,
                        ex + hX * ringNear, ey + hY * ringNear, ez + hZ * ringNear, f, fade);
                // Core: one line along the crescent.
                float core = 0.13f * crest;
                coreAxis.next(ex + hX * core, ey + hY * core, ez + hZ * core,
                        ex - hX * core, ey - hY * core, ez - hZ * core, f, fade);
                // The wake length is 45% of the trail at the tips and all of it in the middle.
                float back = trail * (0.45f + 0.55f * crest);
                // Wake bands trailing behind the motion.
                wakeA.next(ex - dx * back, ey, ez - dz * back, ex, ey, ez, f, fade * crest);
                wakeB.next(ex - dx * back * 0.7f, ey + hY * hw * 0.5f, ez - dz * back * 0.7f,
                        ex, ey + hY * hw * 0.5f, ez, f, fade * crest);
            }
        }
    }

    // =========================================================== BLINK
    /**
     * Teleport trail: three jittered lines from origin to destination that retract
     * toward the destination, plus afterimage ghosts and embers along the path.
     */
    private static final class Blink extends Fx {
        private final Vec3 from, to;
        /** Per-line jitter, so parallel blinks do not read as one beam. */
        private final float[] jitter = new float[6];

        Blink(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Fixed 9-tick life; the destination is the spawn point offset by (a, b, c).
            super(level, x, y, z, o.phase(), 9);
            from = new Vec3(x, y, z);
            to = from.add(o.a(), o.b(), o.c());
            for (int i = 0; i < jitter.length; i++) {
                // Six values in [−0.25, 0.25): the first three shift each line's height and the
                // last three shift it sideways.
                jitter[i] = (random.nextFloat() - 0.5f) * 0.5f;
            }
            Vec3 d = to.subtract(from);
            // Longer leaps leave more afterimages.
            double len = d.length();
            // Afterimage count: over 6 blocks gives 3, over 2.5 gives 2, otherwise 1. A 4-block
            // leap places two at 0 and 1/2 of the path, each with a smaller next value and a lower
            // last value.
            int ghosts = len > 6 ? 3 : len > 2.5 ? 2 : 1;
            for (int i = 0; i < ghosts; i++) {
                HerobrineGhosts.add(o.entity(), from.add(d.scale((double) i / ghosts)),
                        rim, 14 - i * 2, 0.85f - i * 0.17f);
            }
            // Embers along the whole path.
            for (int i = 0; i < 8; i++) {
                // Eight points at i/8 of the path, from the origin up to 7/8, each at a random
                // height from 0.2 to 1.8 above the line.
                Vec3 p = from.add(d.scale(i / 8.0));
                spawnEmbers(level, p.x, p.y + 0.2 + random.nextDouble() * 1.6, p.z,
                        phase, 1, 0.2f, 0.12f, random);
            }
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            Vec3 travel = to.subtract(from);
            // Holds full brightness through the first quarter of the life, then smoothsteps out.
            float fade = (1f - smooth(0.25f, 1f, t / lifetime));
            // Also skips leaps shorter than 0.5 blocks (squared length below 0.25).
            if (fade <= 0f || travel.lengthSqr() < 0.25) return;
            float progress = clamp01(t / lifetime);
            // Horizontal side axis for the lateral jitter.
            Vec3 side = new Vec3(-travel.z, 0, travel.x).normalize();
            // Three stacked lines along the path, the middle one wider.
            for (int band = 0; band < 3; band++) {
                // The bands sit about 0.35, 0.97 and 1.59 above the path, each moved by its own
                // jitter.
                Vec3 lift = new Vec3(0, 0.35 + band * 0.62 + jitter[band], 0)
                        .add(side.scale(jitter[band + 3]));
                // The trailing end slides from origin to destination as progress goes from 0 to 1,
                // so the lines retract into the destination.
                Vec3 a = from.add(travel.scale(progress)).add(lift);
                Vec3 b = to.add(lift);
                float core = band == 1 ? 0.12f : 0.07f;
                // A zero start width and start alpha make each line a point that fades out at its
                // trailing end; the wide rim pass sits under a thin white pass.
                beam(out, camera, CORE, a, b, 0, core * 1.8f, rim, 0.9f, 0.55f, 0f, fade);
                beam(out, camera, CORE, a, b, 0, core * 0.55f, WHITE, 1f, 0.85f, 0f, fade);
            }
        }
    }

    // =========================================================== BURST
    /** Impact burst: ground cracks, a flash, and short rays thrown up from the centre. */
    private static final class Burst extends Fx {
        /** Ticks the rays last. */
        private static final int RAY_LIFE = 11;
        private final float radius;
        private final float angle;
        /** One per ray: heading and length, rolled once. */
        private final float[] rayAngle;
        private final float[] rayHeight;

        Burst(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Fixed 34-tick life; a is the crater radius and b the ray count (truncated), so 0
            // gives no rays.
            super(level, x, y, z, o.phase(), 34);
            radius = o.a();
            // A random rotation of the crack texture, fixed for the burst's life.
            angle = random.nextFloat() * Mth.TWO_PI;
            int rays = (int) o.b();
            rayAngle = new float[rays];
            rayHeight = new float[rays];
            for (int i = 0; i < rays; i++) {
                // Evenly spaced with jitter, so they never bunch up.
                rayAngle[i] = (i + random.nextFloat() * 0.8f) * Mth.TWO_PI / rays;
                // Height factor 1 to 2.3 times (0.8 + 0.35·radius); radius 2 gives 1.5, so 1.5 to
                // 3.45.
                rayHeight[i] = (1f + random.nextFloat() * 1.3f) * (0.8f + radius * 0.35f);
            }
            // Embers and dust thrown out from the impact.
            spawnEmbers(level, x, y + 0.3, z, phase, 26, radius * 0.4f, 0.6f, random);
            spawnDust(level, x, y, z, 14, radius * 0.45f, 0.6f + radius * 0.12f,
                    0.2f + radius * 0.03f, random);
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // The cracks reach full size within 2 ticks and begin fading at tick 10.
            float grow = easeOut(t / 2f);
            float fade = 1f - smooth(10f, lifetime, t);
            // reach is the half-size of the flat crack quad, radius + 1.6 blocks at full growth.
            float reach = (radius + 1.6f) * grow;

            // The cracks plus a heat-rim, flat on the ground.
            flat(out, camera, CRACKS, x, y + 0.05, z, reach, angle, deep, fade, 0.9f * fade);
            // The second layer sits 0.01 higher; its colour fades quadratically, and its low alpha
            // makes it mostly additive, a glow over the darker layer.
            flat(out, camera, CRACKS, x, y + 0.06, z, reach, angle, rim,
                    0.9f * fade * fade, 0.3f * fade);

            // The initial flash.
            float flash = 1f - smooth(0f, 7f, t);
            // The flash lasts 7 ticks, with a flat ground glow plus an upright glow and a
            // horizontal flare.
            if (flash > 0f) {
                flat(out, camera, GLOW, x, y + 0.07, z, (radius + 3f) * grow, 0f, rim,
                        0.9f * flash, 0.1f * flash);
                float size = (radius + 1f) * (0.7f + 0.5f * grow);
                billboard(out, camera, GLOW, x, y + 0.6, z, size, size, 0f, rim,
                        0.85f * flash, 0.1f * flash);
                billboard(out, camera, FLARE, x, y + 0.5, z, size * 1.7f, size * 0.26f,
                        0f, WHITE, flash, 0.6f * flash);
            }

            // The rays shoot outward and fade well before the cracks do.
            float rt = t / RAY_LIFE;
            // Rays exist only for the first 11 ticks; rayFade starts at a quarter of that time.
            if (rt < 1f) {
                float rayFade = 1f - smooth(0.25f, 1f, rt);
                // The rays reach full length at rt ≈ 0.42, about 4.6 ticks, through easeOut.
                float lengthen = easeOut(rt * 2.4f);
                for (int i = 0; i < rayAngle.length; i++) {
                    float ca = Mth.cos(rayAngle[i]), sa = Mth.sin(rayAngle[i]);
                    // Each ray leans outward as it rises.
                    float base = radius * 0.32f;
                    float length = rayHeight[i] * lengthen;
                    Vec3 start = new Vec3(x + ca * base, y + 0.05, z + sa * base);
                    // Each tip moves outward by 0.55 times the length and rises 1.5 times it, so
                    // rays lean away from the centre.
                    Vec3 end = new Vec3(x + ca * (base + length * 0.55f),
                            y + 0.05 + length * 1.5, z + sa * (base + length * 0.55f));
                    // The tip is passed first, so RAY's top row (v0) is drawn at the tip.
                    rayBeam(out, camera, end, start, 0.36f, deep, rayFade, 0.85f * rayFade);
                    rayBeam(out, camera, end, start, 0.16f, WHITE, 0.95f * rayFade, 0.7f * rayFade);
                }
            }
        }

        /** A stretched ray quad from tip to tail. */
        private static void rayBeam(VertexConsumer out, Camera camera, Vec3 tip, Vec3 tail,
                float width, float[] color, float light, float opacity) {
            Vec3 cam = camera.getPosition();
            // The side axis is perpendicular to the ray and to the view line to the tip, so the
            // quad faces the camera; it vanishes when the ray points straight at the camera.
            Vec3 side = tail.subtract(tip).cross(tip.subtract(cam));
            if (side.lengthSqr() < 1.0e-6) return;
            side = side.normalize().scale(width);
            float sx = (float) side.x, sy = (float) side.y, sz = (float) side.z;
            float tx = (float) (tip.x - cam.x), ty = (float) (tip.y - cam.y),
                    tz = (float) (tip.z - cam.z);
            float ex = (float) (tail.x - cam.x), ey = (float) (tail.y - cam.y),
                    ez = (float) (tail.z - cam.z);
            // Only the colour is scaled by light; opacity goes in unchanged as alpha.
            float r = color[0] * light, g = color[1] * light, b = color[2] * light;
            vertex(out, tx - sx, ty - sy, tz - sz, RAY.u0, RAY.v0, r, g, b, opacity);
            vertex(out, tx + sx, ty + sy, tz + sz, RAY.u1, RAY.v0, r, g, b, opacity);
            vertex(out, ex + sx, ey + sy, ez + sz, RAY.u1, RAY.v1, r, g, b, opacity);
            vertex(out, ex - sx, ey - sy, ez - sz, RAY.u0, RAY.v1, r, g, b, opacity);
        }
    }

    // =============================================================== FLARE
    private static final class Flare extends Fx {
        private final float scale;
        private final int entity;

        Flare(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is b (truncated) and a is the size; a negative entity id means no entity is
            // followed.
            super(level, x, y, z, o.phase(), (int) o.b());
            scale = o.a();
            entity = o.entity();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float progress = clamp01(t / lifetime);
            // Fades in over the first 18% of the life and out from 45% to the end.
            float fade = smooth(0f, 0.18f, progress) * (1f - smooth(0.45f, 1f, progress));
            if (fade <= 0f) return;
            // Follow the entity's eyes when it is known.
            double wx = x, wy = y, wz = z;
            // When the entity id is negative or the entity is not in the level, the flare stays at
            // its spawn point.
            Entity tracked = entity >= 0 ? level.getEntity(entity) : null;
            if (tracked != null) {
                // Sits 0.28 blocks in front of the eyes along the look direction, using partial
                // ticks to match entity rendering.
                Vec3 eyes = tracked.getEyePosition(partial).add(tracked.getViewVector(partial).scale(0.28));
                wx = eyes.x;
                wy = eyes.y;
                wz = eyes.z;
            }
            // The width swells from 1.3 to 2.2 times the scale over the life, while the height
            // stays at 0.2 times the scale.
            float swell = 1.3f + 0.9f * progress;
            float w = scale * swell;
            float h = scale * 0.2f;
            // The bloom sits behind; the flare and its centre line read on top of it.
            billboard(out, camera, GLOW, wx, wy, wz, scale * 0.55f, scale * 0.55f,
                    0f, rim, 0.8f * fade, 0.15f * fade);
            billboard(out, camera, FLARE, wx, wy, wz, w, h, 0f, deep, fade, 0.5f * fade);
            billboard(out, camera, FLARE, wx, wy, wz, w * 0.7f, h * 0.5f, 0f, WHITE, fade, 0.8f * fade);
            billboard(out, camera, STAR, wx, wy, wz, scale * 0.3f, scale * 0.3f, 0f, WHITE,
                    fade, 0.7f * fade);
        }
    }

    // ============================================================= SPARKS
    /** A quick glow and star pop with a burst of embers. */
    private static final class Sparks extends Fx {
        private final float size;

        Sparks(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Fixed 5-tick life; the size grows with the spread b. The embers are thrown once
            // here, with count a, spread b and speed c.
            super(level, x, y, z, o.phase(), 5);
            size = 0.4f + o.b();
            spawnEmbers(level, x, y, z, phase, (int) o.a(), o.b(), o.c(), random);
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // A linear fade over the 5 ticks, with no fade-in.
            float fade = 1f - clamp01(t / lifetime);
            billboard(out, camera, GLOW, x, y, z, size * 1.2f, size * 1.2f, 0f, rim, 0.7f * fade, 0.15f * fade);
            billboard(out, camera, STAR, x, y, z, size * 0.6f, size * 0.6f, 0f, WHITE, 0.9f * fade, 0.6f * fade);
        }
    }

    // ============================================================== EMBER
    /** A short tapered streak along its velocity, with drag and a slight updraft. */
    private static final class Ember extends Fx {
        private final float size;
        private final float[] tint;

        Ember(ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, int phase, RandomSource rng) {
            // Lifetime is 8 to 20 ticks; the initial velocity is passed in by spawnEmbers.
            super(level, x, y, z, phase, 8 + rng.nextInt(13));
            xd = vx;
            yd = vy;
            zd = vz;
            // One in four embers is white-hot, the rest take the phase rim colour.
            size = 0.018f + rng.nextFloat() * 0.02f;
            tint = rng.nextInt(4) == 0 ? WHITE : rim;
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // Moves, then applies drag of 0.86. The vertical term gains 0.004 each tick, so it
            // settles near 0.004 / 0.14 ≈ 0.029 blocks per tick upward.
            x += xd;
            y += yd;
            z += zd;
            xd *= 0.86;
            yd = yd * 0.86 + 0.004; // drag, with a slight updraft
            zd *= 0.86;
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = clamp01((age + partial) / lifetime);
            float fade = 1f - t * t;
            Vec3 head = new Vec3(Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y), Mth.lerp(partial, zo, z));
            // Stretch along the velocity; nearly still embers get a short vertical streak.
            Vec3 v = new Vec3(xd, yd, zd);
            // Uses the current, already-dragged velocity. Speeds below about 0.024 per tick
            // (squared tail length under 0.004) fall back to a fixed 0.065-block streak straight
            // down.
            Vec3 tail = v.scale(2.6);
            Vec3 start = tail.lengthSqr() < 0.004 ? head.add(0, -0.065, 0) : head.subtract(tail);
            // Shrinks to 60% of its size by the end of the life.
            float s = size * (1f - 0.4f * t);
            // Zero alpha at the tail end fades the streak toward where it came from; a white,
            // narrower pass overlays the tint.
            beam(out, camera, CORE, start, head, s * 0.4f, s * 1.6f, tint, 1f, 0.8f, 0f, fade);
            beam(out, camera, CORE, start, head, 0f, s * 0.6f, WHITE, 1f, 0.9f, 0f, fade);
        }
    }

    // ================================================================ DUST
    /** A drifting, spinning smoke puff that rises slowly while it spreads. */
    private static final class Dust extends Fx {
        private final float size;
        private final float spin;
        private final float spinRate;
        private final Cell cell;
        private final float[] tint;

        Dust(ClientLevel level, double x, double y, double z, double vx, double vz,
                float size, RandomSource rng) {
            // Uses the grey ash tint.
            this(level, x, y, z, vx, vz, size, DUST, rng);
        }

        Dust(ClientLevel level, double x, double y, double z, double vx, double vz,
                float size, float[] dyed, RandomSource rng) {
            // Passes phase 0 because the puff takes its colour from the tint, not from the phase
            // palette; lifetime is 14 to 27 ticks.
            super(level, x, y, z, 0, 14 + rng.nextInt(14));
            tint = dyed;
            // Size varies from 0.7 to 1.3 times the requested size; spin rate is up to ±0.035
            // radians per tick.
            this.size = size * (0.7f + rng.nextFloat() * 0.6f);
            spin = rng.nextFloat() * Mth.TWO_PI;
            spinRate = (rng.nextFloat() - 0.5f) * 0.07f;
            // Picks one of the four smoke tiles at random and keeps it for the whole life.
            cell = SMOKE[rng.nextInt(SMOKE.length)];
            xd = vx;
            // Starts rising at 0.012 to 0.034 blocks per tick.
            yd = 0.012 + rng.nextDouble() * 0.022;
            zd = vz;
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            x += xd;
            y += yd;
            z += zd;
            // Spreading outward, slowing as it climbs.
            xd *= 0.88;
            yd *= 0.95;
            zd *= 0.88;
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float progress = clamp01(t / lifetime);
            // Fades in over the first 15% of the life, then falls linearly, with a peak near 0.5.
            // Light and alpha take the same value, so the puff blends as plain translucent smoke
            // instead of adding light.
            float fade = smooth(0f, 0.15f, progress) * (1f - progress) * 0.5f;
            // Grows from 0.7 to 1.5 times its size over the life.
            float s = size * (0.7f + 0.8f * progress);
            billboard(out, camera, cell, Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y),
                    Mth.lerp(partial, zo, z), s, s, spin + spinRate * t, tint, fade, fade);
        }
    }

    // ============================================================== OWNED
    /**
     * Effects tied to an owner id: they remove themselves once a CANCEL effect
     * advances the owner's generation past the one they were created in.
     */
    private abstract static class Owned extends Fx {
        private final int owner;
        private final int generation;

        Owned(ClientLevel level, double x, double y, double z, int phase, int life, int owner) {
            super(level, x, y, z, phase, life);
            this.owner = owner;
            // Captures the owner's generation at creation; owners never cancelled read as 0.
            generation = GENERATION.getOrDefault(owner, 0);
        }

        @Override
        public void tick() {
            // A changed generation removes the effect at once. Subclass ticks call this last, so
            // their own work for that tick has already run.
            if (GENERATION.getOrDefault(owner, 0) != generation) {
                remove();
                return;
            }
            super.tick();
        }
    }

    // =============================================================== ZONE
    /**
     * A ground zone: filled rings draped over the terrain, a glowing edge band, an
     * optional wall and a sweeping ring. A tracked zone for the same owner and radius
     * is moved and extended instead of being spawned again.
     */
    private static final class Zone extends Owned {
        /** Lifts the floor layers off the ground to avoid z-fighting. */
        private static final float LIFT = 0.06f;
        /**
         * One tracked zone per owner entity id, shared by every tracked zone spawn.
         */
        private static final Map<Integer, Zone> TRACKED = new HashMap<>();
        private final float radius;
        private final float wall;
        private final boolean tracked;
        private final int segments;
        private final int rings;
        /** Ground heights above {@code y}, per ring/segment. */
        private final float[][] ground;
        private double toX;
        private double toY;
        private double toZ;

        /**
         * Moves and extends the owner's live zone of the same radius and returns null,
         * or spawns and registers a new one.
         */
        static Zone track(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            Zone zone = TRACKED.get(o.entity());
            // A new zone is made when none is stored, the stored one is gone, or the radius
            // differs under exact float comparison. put then replaces the stored entry, and any
            // earlier zone runs on until its own end.
            if (zone == null || !zone.isAlive() || zone.radius != o.a()) {
                zone = new Zone(level, x, y, z, o);
                TRACKED.put(o.entity(), zone);
                return zone;
            }
            // Follow as it goes; the heights are re-sampled when it actually moves.
            zone.toX = x;
            zone.toY = y;
            zone.toZ = z;
            // The reused zone's life is reset to last b more ticks from its current age, so
            // repeated spawns keep it going.
            zone.lifetime = zone.age + (int) o.b();
            return null;
        }

        Zone(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            super(level, x, y, z, o.phase(), (int) o.b(), o.entity());
            radius = o.a();
            wall = o.c();
            tracked = o.d() > 0;
            // About 12 segments per block of radius, kept between 24 and 96; radius 3 gives 36 and
            // radius 10 gives 96.
            segments = Mth.clamp((int) (radius * 12f), 24, 96);
            // Rings at most two blocks apart, so the fill follows the slope.
            rings = Mth.clamp(Mth.ceil(radius / 2f), 1, 5);
            // ground[ring][segment] holds heights above y for every grid vertex, including the
            // closing segment.
            ground = new float[rings + 1][segments + 1];
            toX = x;
            toY = y;
            toZ = z;
            sampleGround();
        }

        /** Drapes each ring over the real terrain. */
        private void sampleGround() {
            for (int ring = 0; ring <= rings; ring++) {
                float r = radius * ring / rings;
                for (int seg = 0; seg <= segments; seg++) {
                    float angle = seg * Mth.TWO_PI / segments;
                    // Each column is searched from the zone's current y, three blocks above and
                    // down through nine, so drops deeper than that fall back to y.
                    ground[ring][seg] = (float) (groundY(level,
                            x + Mth.cos(angle) * r, z + Mth.sin(angle) * r, y) - y);
                }
            }
        }

        @Override
        public void tick() {
            // Halves the distance to the target each tick and snaps once the summed axis distances
            // fall below 0.05: a 4-block move snaps on the seventh tick at about 0.03. Every
            // moving tick re-samples the whole grid.
            if (toX != x || toY != y || toZ != z) {
                // Ease halfway toward the target each tick, snapping when close.
                x += (toX - x) * 0.5;
                y += (toY - y) * 0.5;
                z += (toZ - z) * 0.5;
                if (Math.abs(toX - x) + Math.abs(toY - y) + Math.abs(toZ - z) < 0.05) {
                    x = toX;
                    y = toY;
                    z = toZ;
                }
                sampleGround();
            }
            // Ember chance per tick is 0.25 + 0.12·radius, which reaches certainty at radius 6.25;
            // the ember uses the outermost ring's height at that angle.
            if (random.nextFloat() < 0.25f + radius * 0.12f) {
                float angle = random.nextFloat() * Mth.TWO_PI;
                int seg = Mth.clamp((int) (angle / Mth.TWO_PI * segments), 0, segments);
                spawnEmbers(level, x + Mth.cos(angle) * radius, y + ground[rings][seg] + 0.15,
                        z + Mth.sin(angle) * radius, phase, 1, 0.1f, 0.1f, random);
            }
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // Untracked zones intensify over their life; tracked ones keep the base look.
            float grow = tracked ? 0f : clamp01(t / lifetime);
            float fade = smooth(0f, 3f, t) * (1f - smooth(lifetime - 3f, lifetime, t));
            if (fade <= 0f) return;
            // The pulse runs from 0.44 to 1; as grow nears 1 its rate rises from 0.3 to 1.2
            // radians per tick.
            float pulse = 0.72f + 0.28f * Mth.sin(t * (0.3f + grow * grow * 0.9f));

            Vec3 cam = camera.getPosition();
            float cx = (float) (x - cam.x), cy = (float) (y - cam.y), cz = (float) (z - cam.z);

            // Filled floor rings, darker toward the centre.
            for (int ring = 0; ring < rings; ring++) {
                float r0 = radius * ring / rings;
                float r1 = radius * (ring + 1) / rings;
                // Darker toward the centre: with 2 rings, the inner ring gets 0.7 and the outer
                // 1.0.
                float depth = 0.4f + 0.6f * (ring + 1f) / rings;
                Strip band = new Strip(out, FILL, deep,
                        (0.14f + 0.26f * grow) * depth, 0.16f + 0.2f * grow);
                for (int seg = 0; seg <= segments; seg++) {
                    float angle = seg * Mth.TWO_PI / segments;
                    float ca = Mth.cos(angle), sa = Mth.sin(angle);
                    // A fixed U of 0.5 samples one column of the fill cell for every ring quad.
                    band.next(cx + ca * r0, cy + ground[ring][seg] + LIFT, cz + sa * r0,
                            cx + ca * r1, cy + ground[ring + 1][seg] + LIFT, cz + sa * r1,
                            0.5f, fade);
                }
            }

            // The edge band is at most 1.4 blocks wide, and half the radius for small zones.
            float lag = Math.min(radius * 0.5f, 1.4f);
            // For tracked zones the sweep repeats every 12.5 ticks, moving from the edge toward
            // the centre (t = 5 gives 0.6·radius); untracked zones sweep outward once over their
            // life through grow.
            float wipe = radius * (tracked ? 1f - t * 0.08f % 1f : grow);
            // The sweep radius in ring units picks the two rings to blend heights between. Radius
            // 3, 2 rings and wipe 2.25 give wipeU 1.5, so ring 1 with mix 0.5; at the edge the
            // clamp gives the last ring with mix 1.
            float wipeU = wipe / radius * rings;
            int wipeRing = Mth.clamp((int) wipeU, 0, rings - 1);
            float wipeMix = wipeU - wipeRing;
            // The sweep band never reaches past the centre.
            float wipeLag = Math.min(wipe, 1.1f);

            Strip floorCore = new Strip(out, FLOOR, deep, 1f, 0.85f);
            Strip floorGlow = new Strip(out, FLOOR, rim, 0.85f, 0.5f);
            // This local strip shares its name with the phase colour field, so the colour lines
            // below read this.rim.
            Strip rim = new Strip(out, CORE, WHITE, pulse, 0.8f);
            Strip wallGlow = new Strip(out, WALL, this.rim, pulse, 0.65f);
            Strip wallCore = new Strip(out, WALL, WHITE, pulse * 0.6f, 0.4f);
            Strip wipeGlow = new Strip(out, FLOOR, this.rim, 0.9f, 0.55f);
            Strip wipeCore = new Strip(out, CORE, WHITE, 0.85f, 0.7f);
            Strip[] all = {floorCore, floorGlow, rim, wallGlow, wallCore, wipeGlow, wipeCore};
            // At least 8 segments per texture tile, otherwise a third of the ring; 36 segments
            // give 12.
            int tile = Math.max(8, segments / 3);
            // The wall rises with the zone's progress.
            float w = wall * (0.6f + 0.4f * grow);
            for (int i = 0; i <= segments; i++) {
                float angle = i * Mth.TWO_PI / segments;
                float ca = Mth.cos(angle), sa = Mth.sin(angle);
                boolean joint = i > 0 && i % tile == 0;
                float u = joint ? 1f : (i % tile) / (float) tile;
                float gy = cy + ground[rings][i] + LIFT;

                float inner = radius - lag, mid = radius - lag * 0.5f, outer = radius + 0.1f;
                floorCore.next(cx + ca * inner, gy, cz + sa * inner,
                        cx + ca * outer, gy, cz + sa * outer, u, fade);
                floorGlow.next(cx + ca * mid, gy, cz + sa * mid,
                        cx + ca * outer, gy, cz + sa * outer, u, fade);
                rim.next(cx + ca * (radius - 0.09f), gy + 0.01f, cz + sa * (radius - 0.09f),
                        cx + ca * (radius + 0.09f), gy + 0.01f, cz + sa * (radius + 0.09f), u, fade);
                if (w > 0f) {
                    wallGlow.next(cx + ca * radius, gy, cz + sa * radius,
                            cx + ca * radius, gy + w, cz + sa * radius, u, fade);
                    wallCore.next(cx + ca * radius, gy, cz + sa * radius,
                            cx + ca * radius, gy + w * 0.55f, cz + sa * radius, u, fade);
                }
                // The sweep follows the ground between the two nearest rings.
                if (wipe > 0.3f) {
                    float wy = cy + Mth.lerp(wipeMix, ground[wipeRing][i], ground[wipeRing + 1][i])
                            + LIFT + 0.02f;
                    // The sweep band is up to 1.1 blocks wide behind its leading edge and never
                    // reaches past the centre.
                    float wl = wipe - wipeLag;
                    wipeGlow.next(cx + ca * wl, wy, cz + sa * wl,
                            cx + ca * wipe, wy, cz + sa * wipe, u, fade);
                    wipeCore.next(cx + ca * (wipe - 0.07f), wy + 0.01f, cz + sa * (wipe - 0.07f),
                            cx + ca * (wipe + 0.07f), wy + 0.01f, cz + sa * (wipe + 0.07f), u, fade);
                }
                if (joint) {
                    for (Strip strip : all) strip.wrap();
                }
            }
        }
    }

    // ============================================================== RECT
    /**
     * A rectangle of one-block cells following the ground, outlined at its border.
     * Like the zone, the owner's live rect is resized and extended instead of being
     * spawned again.
     */
    private static final class Rect extends Owned {
        /**
         * One rect per owner entity id; unlike zones, a live rect is reused whatever its size.
         */
        private static final Map<Integer, Rect> TRACKED = new HashMap<>();
        private float halfX, halfZ;
        /** Ground heights above {@code y} at every cell centre, lifted slightly. */
        private float[][] ground;

        static Rect track(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            Rect rect = TRACKED.get(o.entity());
            if (rect == null || !rect.isAlive()) {
                rect = new Rect(level, x, y, z, o);
                TRACKED.put(o.entity(), rect);
                return rect;
            }
            // A reused rect is resized and re-sampled around its first position; the new spawn
            // coordinates are not used.
            rect.resize(o.a(), o.b());
            // The life is reset to c more ticks from the current age.
            rect.lifetime = rect.age + (int) o.c();
            return null;
        }

        Rect(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            super(level, x, y, z, o.phase(), (int) o.c(), o.entity());
            resize(o.a(), o.b());
        }

        private void resize(float halfX, float halfZ) {
            this.halfX = halfX;
            this.halfZ = halfZ;
            // One cell per block of full width: a half-width of 2.5 gives 5 cells, with each
            // height sampled at the cell centre.
            int cells = Math.round(halfX * 2);
            int rows = Math.round(halfZ * 2);
            ground = new float[cells][rows];
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < rows; j++) {
                    // The 0.06 lift is stored with the height, so render adds nothing more to the
                    // floor.
                    ground[i][j] = (float) (groundY(level,
                            x - halfX + i + 0.5, z - halfZ + j + 0.5, y) - y) + 0.06f;
                }
            }
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float fade = smooth(0f, 3f, t) * (1f - smooth(lifetime - 2f, lifetime, t));
            if (fade <= 0f) return;
            // The pulse swings from 0.44 to 1 at 0.8 radians per tick; the fill is dim and mostly
            // additive, while the border is stronger.
            float pulse = 0.72f + 0.28f * Mth.sin(t * 0.8f);

            Vec3 cam = camera.getPosition();
            float x0 = (float) (x - halfX - cam.x);
            float z0 = (float) (z - halfZ - cam.z);
            float oy = (float) (y - cam.y);
            float amber = 0.2f * pulse * fade;
            float mist = 0.1f * fade;
            float g = pulse * fade;
            float wall = 0.6f * fade;

            int cells = ground.length, rows = ground[0].length;
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < rows; j++) {
                    float left = x0 + i, right = left + 1f;
                    float near = z0 + j, far = near + 1f;
                    // Both heights use the same sample, so each cell is flat. The fill is a bar
                    // drawn along the cell's middle in z, with a half-width of 0.5, so it covers
                    // the whole cell.
                    float hNear = oy + ground[i][j];
                    float hFar = oy + ground[i][j];
                    // Cell floor fill.
                    bar(out, FILL, left, hNear, near + 0.5f, right, hNear, near + 0.5f,
                            0.5f, deep, amber, mist);
                    // Border lines on the outer edges of the rectangle.
                    if (i == 0) line(out, left, hNear, near, left, hFar, far, g, wall);
                    // Only cells on the outer rows and columns draw a border; corner cells draw
                    // two sides.
                    if (i == cells - 1) line(out, right, hNear, near, right, hFar, far, g, wall);
                    if (j == 0) line(out, left, hNear, near, right, hNear, near, g, wall);
                    if (j == rows - 1) line(out, left, hNear, far, right, hNear, far, g, wall);
                }
            }
        }

        /** One band plus its bright core line. */
        private void line(VertexConsumer out, float x0, float y0, float z0,
                float x1, float y1, float z1, float light, float block) {
            // A rim-coloured band with a 0.32 half-width plus a 0.1 white core, lifted 0.01 and
            // 0.02 so they layer above the fill.
            bar(out, CORE, x0, y0 + 0.01f, z0, x1, y1 + 0.01f, z1, 0.32f, rim, light, block);
            bar(out, CORE, x0, y0 + 0.02f, z0, x1, y1 + 0.02f, z1, 0.1f, WHITE, light, block);
        }
    }

    // ============================================================ VORTEX
    /**
     * A flickering glow at the centre with embers flowing inward; large vortices also
     * drag dust along the ground.
     */
    private static final class Vortex extends Owned {
        private final float radius;
        private final float height;

        Vortex(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is c; a is the radius the inflow starts from and b the height range.
            super(level, x, y, z, o.phase(), (int) o.c(), o.entity());
            radius = o.a();
            height = o.b();
        }

        @Override
        public void tick() {
            // More inflow as the vortex ages.
            float f = (float) age / lifetime;
            // Inflow per tick rises with age: radius 8 gives round(1.6) = 2 at the start and
            // round(5.6) = 6 at the end, before particle-setting scaling.
            int count = decor(Math.round(radius * (0.2f + 0.5f * f)));
            for (int i = 0; i < count; i++) {
                Minecraft.getInstance().particleEngine.add(
                        new Inflow(level, x, y, z, radius, height, phase, random));
            }
            // Large vortices drag ground dust toward the centre.
            if (radius > 10f && random.nextFloat() < 0.5f && decor(2) > 0) {
                float ang = random.nextFloat() * Mth.TWO_PI;
                float r = radius * (0.4f + random.nextFloat() * 0.5f);
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                double px = x + ca * r, pz = z + sa * r;
                // The puff's height comes from a ground scan seeded at the vortex's own y.
                Minecraft.getInstance().particleEngine.add(new Dust(level,
                        px, groundY(level, px, pz, y) + 0.15,
                        pz, -ca * 0.22, -sa * 0.22, 0.5f, random));
            }
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float life = clamp01(t / lifetime);
            float fade = smooth(0f, 6f, t) * (1f - smooth(lifetime - 3f, lifetime, t));
            if (fade <= 0f) return;
            // Flicker ranges from 0.7 to 1.0; the bloom also grows with radius over the life.
            float flicker = 0.85f + 0.15f * Mth.sin(t * 1.7f);

            float bloom = (0.5f + radius * 0.12f * life) * flicker;
            billboard(out, camera, GLOW, x, y, z, bloom, bloom, 0f, rim, 0.85f * fade, 0.15f * fade);
            billboard(out, camera, GLOW, x, y, z, bloom * 0.45f, bloom * 0.45f,
                    0f, WHITE, 0.9f * fade, 0.4f * fade);
            billboard(out, camera, FLARE, x, y, z, bloom * 1.5f, bloom * 0.2f, 0f, WHITE,
                    0.8f * fade, 0.5f * fade);
        }
    }

    /** One motion-blurred streak spiralling into the vortex centre. */
    private static final class Inflow extends Fx {
        private final double cx, cy, cz;
        private final float startRadius, startAngle, startHeight, turn;
        private final float size;
        private final float[] tint;

        Inflow(ClientLevel level, double x, double y, double z, float radius, float height,
                int phase, RandomSource rng) {
            // Lifetime is 14 to 25 ticks; the spiral is computed from the start values, not from a
            // stored velocity.
            super(level, x, y, z, phase, 14 + rng.nextInt(12));
            cx = x;
            cy = y;
            cz = z;
            // Starts 45 to 100% of the radius out, at a random angle, turning 1.1 to 2.3 radians
            // over its life.
            startRadius = radius * (0.45f + 0.55f * rng.nextFloat());
            startAngle = rng.nextFloat() * Mth.TWO_PI;
            // Mostly below the centre.
            startHeight = (rng.nextFloat() - 0.6f) * height;
            turn = 1.1f + rng.nextFloat() * 1.2f;
            size = 0.03f + rng.nextFloat() * 0.035f;
            tint = rng.nextInt(4) == 0 ? WHITE : rim;
        }

        private Vec3 at(float t) {
            // Eases in, so the streak starts slow and speeds up toward the centre.
            float life = clamp01(t / lifetime);
            // A quadratic ease: halfway through the life only a quarter of the radius and height
            // has closed, and both reach zero at the end.
            float eased = life * life;
            float angle = startAngle + turn * eased;
            float r = startRadius * (1f - eased);
            return new Vec3(cx + Mth.cos(angle) * r,
                    cy + startHeight * (1f - eased),
                    cz + Mth.sin(angle) * r);
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // Three samples, now, 0.8 ticks ago and 3 ticks ago, make a two-segment streak; early
            // on they coincide, and beam skips zero-length segments.
            Vec3 p1 = at(t);
            Vec3 p2 = at(Math.max(0f, t - 0.8f));
            Vec3 p3 = at(Math.max(0f, t - 3f));
            // Fade in at the start and out when close to the camera.
            float fade = smooth(0f, 0.2f, clamp01(t / lifetime))
                    * smooth(2f, 6f, (float) p1.distanceTo(camera.getPosition()));
            if (fade <= 0f) return;
            // The older segment widens toward p2 and the newer narrows to a point at the head, so
            // the streak is widest 0.8 ticks behind the head.
            beam(out, camera, CORE, p3, p2, 0, size * 1.8f, tint, 1f, 0.75f, 0f, fade);
            beam(out, camera, CORE, p2, p1, size * 1.8f, 0, tint, 1f, 0.75f, fade, fade);
            beam(out, camera, CORE, p3, p2, 0, size * 0.6f, WHITE, 1f, 0.9f, 0f, fade);
            beam(out, camera, CORE, p2, p1, size * 0.6f, 0, WHITE, 1f, 0.9f, fade, fade);
        }
    }

    // ============================================================ PILLAR
    /** A vertical beam rising from the ground, with embers and a flash at its base. */
    private static final class Pillar extends Fx {
        private final float width;
        private final float height;

        Pillar(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is c; a is the width and b the height. The spawn burst throws
            // round(12·width) embers.
            super(level, x, y, z, o.phase(), (int) o.c());
            width = o.a();
            height = o.b();
            // A burst of embers on spawn.
            spawnEmbers(level, x, y + 0.6, z, phase, Math.round(width * 12f),
                    width * 0.5f, 0.45f, random);
        }

        @Override
        public void tick() {
            // Embers along the lower half of the beam during the first half of its life.
            if (age < lifetime / 2) {
                // While age is below half the lifetime (integer division), one batch of embers per
                // tick comes from a random height in the lower half.
                double h = random.nextDouble() * height * 0.5;
                spawnEmbers(level, x, y + h, z, phase, Math.round(width * 2f),
                        width * 0.4f, 0.2f, random);
            }
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float life = clamp01(t / lifetime);
            // Full brightness through the first 20% of the life.
            float fade = 1f - smooth(0.2f, 1f, life);
            if (fade <= 0f) return;
            Vec3 bottom = new Vec3(x, y, z);
            // Rises to full height within 3 ticks through easeOut.
            Vec3 top = bottom.add(0, height * easeOut(t / 3f), 0);
            // The beam thins to 30% of its width as it fades.
            float w = width * (0.3f + 0.7f * fade);
            // Three nested beams, narrower at the top, with alpha 1 at the base and 0 at the top,
            // so each fades upward.
            beam(out, camera, CORE, bottom, top, w * 1.8f, w * 0.9f, deep, fade, 0.8f * fade, 1f, 0f);
            beam(out, camera, CORE, bottom, top, w, w * 0.6f, rim, fade, 0.6f * fade, 1f, 0f);
            beam(out, camera, CORE, bottom, top, w * 0.42f, w * 0.25f, WHITE, fade, 0.85f * fade, 1f, 0f);
            // The flash near the base.
            float flash = 1f - smooth(0f, 0.5f, life);
            // The base flash decays over the first half of the life, shrinking from 2.4 times the
            // width to the width.
            float s = width * (1f + 1.4f * flash);
            billboard(out, camera, GLOW, x, y + 0.5, z, s * 1.3f, s * 1.3f, 0f, rim,
                    0.9f * fade, 0.15f * fade);
            billboard(out, camera, FLARE, x, y + 0.5, z, s * 2.4f, s * 0.3f, 0f, WHITE,
                    flash, 0.6f * flash);
        }
    }

    // ============================================================ STREAK
    /** A straight beam that thins away over its life. */
    private static final class Streak extends Fx {
        private final Vec3 from, to;
        private final float width;

        Streak(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is e; the beam runs from the spawn point to that point plus (a, b, c), with
            // d as the half-width.
            super(level, x, y, z, o.phase(), (int) o.e());
            from = new Vec3(x, y, z);
            to = from.add(o.a(), o.b(), o.c());
            width = o.d();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // The start end thins one tick ahead of the far end. With a lifetime of 10 at t = 4,
            // trail is 0.5 and lead 0.6; at t = 9 the start is a point while the far end is still
            // 0.1.
            float trail = 1f - clamp01((t + 1) / lifetime);
            float lead = 1f - clamp01(t / lifetime);
            beam(out, camera, CORE, from, to, width * 1.7f * trail, width * 1.7f * lead,
                    deep, 0.9f, 0.6f, trail, lead);
            beam(out, camera, CORE, from, to, width * trail, width * lead,
                    rim, 0.9f, 0.6f, trail, lead);
            beam(out, camera, CORE, from, to, width * 0.4f * trail, width * 0.4f * lead,
                    WHITE, 1f, 0.85f, trail, lead);
        }
    }

    // ============================================================= CRACK
    /** A fissure segment on the ground with a brief glow at its far end. */
    private static final class Crack extends Fx {
        private final float dx, dy, dz, width;
        private final Cell cell;

        Crack(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is e; (a, b, c) runs from the start to the far end and d is the half-width.
            super(level, x, y, z, o.phase(), (int) o.e());
            dx = o.a();
            dy = o.b();
            dz = o.c();
            width = o.d();
            // Each fissure keeps its randomly picked frame for its whole life.
            cell = FISSURE[random.nextInt(FISSURE.length)];
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float fade = 1f - smooth(0.35f, 1f, t / lifetime);
            if (fade <= 0f) return;
            Vec3 cam = camera.getPosition();
            float x0 = (float) (x - cam.x);
            // Lifted 0.07 above y so the fissure sits above the ground surface.
            float y0 = (float) (y - cam.y) + 0.07f;
            float z0 = (float) (z - cam.z);
            // bar widens across the fissure's horizontal direction only; b lifts the far end
            // without tilting the width.
            bar(out, cell, x0, y0, z0, x0 + dx, y0 + dy, z0 + dz, width, deep, fade, 0.9f * fade);
            bar(out, cell, x0, y0 + 0.01f, z0, x0 + dx, y0 + dy + 0.01f, z0 + dz, width,
                    rim, 0.9f * fade * fade, 0.3f * fade);
            // A brief glow at the far end.
            float fresh = 1f - smooth(0f, 5f, t);
            // The end glow lasts the first 5 ticks.
            if (fresh > 0f) {
                billboard(out, camera, GLOW, x + dx, y + dy + 0.25, z + dz, 0.9f, 0.9f, 0f,
                        rim, 0.9f * fresh, 0.15f * fresh);
            }
        }
    }

    // ============================================================= COMET
    /** A straight-flying head with a tapered tail, sparks and a trail of soot. */
    private static final class Comet extends Owned {
        private static final float TAIL_TICKS = 6f;
        private final double vx, vy, vz;
        private final float size;

        Comet(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is e; (a, b, c) is a constant velocity per tick with no drag, and d is the
            // size.
            super(level, x, y, z, o.phase(), (int) o.e(), o.entity());
            vx = o.a();
            vy = o.b();
            vz = o.c();
            size = o.d();
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // Each tick moves the head by the full velocity; the previous position feeds render
            // interpolation.
            x += vx;
            y += vy;
            z += vz;
            // The head sheds sparks as it flies.
            spawnEmbers(level, x, y, z, phase, 2, size * 0.5f, 0.1f, random);
            // And trails dark soot.
            if (decor(2) > 0) {
                // One soot puff per tick unless particles are minimal; with no horizontal velocity
                // it only rises.
                Minecraft.getInstance().particleEngine.add(
                        new Dust(level, x, y, z, 0, 0, size * 0.9f, SOOT, random));
            }
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            // The tail grows over the first six ticks and then stays six ticks of travel long,
            // pointing back along the velocity.
            float run = Math.min(t, TAIL_TICKS);
            Vec3 head = new Vec3(Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y), Mth.lerp(partial, zo, z));
            Vec3 tail = head.subtract(vx * run, vy * run, vz * run);
            // Deep tail, rim, white core, then the head glow.
            beam(out, camera, CORE, tail, head, 0, size * 1.3f, deep, 1f, 0.8f, 0f, 1f);
            beam(out, camera, CORE, tail, head, 0, size * 0.8f, rim, 1f, 0.6f, 0f, 1f);
            beam(out, camera, CORE, tail, head, 0, size * 0.3f, WHITE, 1f, 0.85f, 0f, 1f);
            billboard(out, camera, GLOW, head.x, head.y, head.z, size * 1.7f, size * 1.7f,
                    0f, rim, 0.9f, 0.2f);
            billboard(out, camera, GLOW, head.x, head.y, head.z, size * 0.7f, size * 0.7f,
                    0f, WHITE, 0.9f, 0.45f);
        }
    }

    // =============================================================== RAYS
    /**
     * Rays in random directions growing one after another out of the followed entity,
     * turning slowly around it.
     */
    private static final class Rays extends Owned {
        private static final int COUNT = 28;
        private final int follow;
        private final Vec3[] dirs = new Vec3[COUNT];
        private final float[] start = new float[COUNT];
        private final float[] reach = new float[COUNT];

        Rays(ClientLevel level, double x, double y, double z, HerobrineFxOptions o) {
            // Lifetime is a; the rays follow the owner entity.
            super(level, x, y, z, o.phase(), (int) o.a(), o.entity());
            follow = o.entity();
            for (int i = 0; i < COUNT; i++) {
                // Random directions biased upward (y from −0.3 to 0.7); near-zero vectors fall
                // back to straight up.
                Vec3 d = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.3,
                        random.nextDouble() - 0.5);
                dirs[i] = d.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : d.normalize();
                // Ray i starts at fraction 0.9 * i / COUNT of the lifetime.
                start[i] = (float) i / COUNT * 0.9f;
                // Each ray reaches 2.5 to 7 blocks before the progress scaling in render.
                reach[i] = 2.5f + random.nextFloat() * 4.5f;
            }
        }

        private Vec3 heart(float partial) {
            // Centres 1.2 blocks above the followed entity, or above the spawn point when that
            // entity is not in the level.
            Entity entity = level.getEntity(follow);
            return entity != null
                    ? entity.getPosition(partial).add(0, 1.2, 0)
                    : new Vec3(x, y + 1.2, z);
        }

        @Override
        public void tick() {
            // Embers from the centre, more of them as it ages.
            Vec3 crown = heart(1f);
            // Ember count grows by one every 25 ticks of age: age 60 gives 3.
            spawnEmbers(level, crown.x, crown.y, crown.z, phase,
                    1 + age / 25, 0.5f, 0.3f, random);
            super.tick();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            float t = age + partial;
            float progress = clamp01(t / lifetime);
            Vec3 crown = heart(partial);
            // The whole fan turns about the vertical axis at 0.012 radians per tick.
            float roll = t * 0.012f;
            for (int i = 0; i < COUNT; i++) {
                // Ray i stays hidden until progress passes its start time.
                if (progress <= start[i]) continue;
                // Each ray reaches full extension about 1/7 of the lifetime after it appears,
                // through easeOut.
                float extend = easeOut((progress - start[i]) * 7f);
                float pulse = 0.7f + 0.3f * Mth.sin(t * 0.5f + i * 1.7f);
                Vec3 tip = crown.add(dirs[i].yRot(roll)
                        .scale(reach[i] * extend * (0.7f + 0.5f * progress)));
                // Wedge rays: phase body plus a hot spine.
                beam(out, camera, CORE, crown, tip, 0.03f, 0.42f * extend, deep, pulse, 0.6f, 1f, 0f);
                beam(out, camera, CORE, crown, tip, 0.015f, 0.16f * extend, WHITE, pulse, 0.85f, 1f, 0f);
            }
            // The centre's own gathering light.
            float s = 0.5f + 1.6f * progress;
            billboard(out, camera, GLOW, crown.x, crown.y, crown.z, s, s, 0f, rim, 0.8f, 0.15f);
            billboard(out, camera, GLOW, crown.x, crown.y, crown.z, s * 0.4f, s * 0.4f,
                    0f, WHITE, 0.9f, 0.4f);
        }
    }

    // ---------------------------------------------------------------- drawing
    private static void vertex(VertexConsumer out, float x, float y, float z,
            float u, float v, float r, float g, float b, float opacity) {
        // Colour and alpha are capped at 1 before they reach the vertex format.
        out.addVertex(x, y, z).setUv(u, v).setColor(Math.min(r, 1f), Math.min(g, 1f),
                Math.min(b, 1f), Math.min(opacity, 1f));
    }

    /** A band of quads following a sequence of camera-relative edge points. */
    private static final class Strip {
        private final VertexConsumer out;
        private final Cell cell;
        private final float[] tint;
        private final float light;
        private final float block;
        /**
         * The first next call only records an edge; each later call emits one quad joining the
         * previous edge to the new one, so N + 1 calls give N quads.
         */
        private boolean started;
        private float ax, ay, az, bx, by, bz, pt, pf;

        Strip(VertexConsumer out, Cell cell, float[] tint, float light, float block) {
            this.out = out;
            this.cell = cell;
            this.tint = tint;
            this.light = light;
            this.block = block;
        }

        void next(float pax, float pay, float paz, float pbx, float pby, float pbz,
                float t, float fade) {
            // The vertex order runs around the quad: previous a, previous b, new b, new a, with v0
            // on the a side and v1 on the b side.
            if (started) {
                // The previous edge keeps its own fade, the new edge uses the current one.
                float rA = tint[0] * light * pf, gA = tint[1] * light * pf,
                        bA = tint[2] * light * pf, vA = block * pf;
                // Colour and alpha are both multiplied by the edge's fade, as premultiplied
                // blending expects, so the brightness ramps smoothly across each quad.
                float rB = tint[0] * light * fade, gB = tint[1] * light * fade,
                        bB = tint[2] * light * fade, vB = block * fade;
                vertex(out, ax, ay, az, cell.u(pt), cell.v0, rA, gA, bA, vA);
                vertex(out, bx, by, bz, cell.u(pt), cell.v1, rA, gA, bA, vA);
                vertex(out, pbx, pby, pbz, cell.u(t), cell.v1, rB, gB, bB, vB);
                vertex(out, pax, pay, paz, cell.u(t), cell.v0, rB, gB, bB, vB);
            }
            ax = pax;
            ay = pay;
            az = paz;
            bx = pbx;
            by = pby;
            bz = pbz;
            pt = t;
            // The stored U and fade become the trailing edge of the next quad.
            pf = fade;
            started = true;
        }

        /** Restarts the texture U for the next tile. */
        void wrap() {
            // Only the stored U is reset, so the next quad runs from u 0 to its own t while its
            // geometry still joins the previous edge.
            pt = 0f;
        }
    }

    /** One camera-facing quad, optionally rotated by {@code spin} in the view plane. */
    private static void billboard(VertexConsumer out, Camera camera, Cell cell,
            double wx, double wy, double wz, float halfW, float halfH, float spin,
            float[] tint, float light, float block) {
        Vec3 cam = camera.getPosition();
        Quaternionf rot = camera.rotation();
        // The camera's right and up axes in world space make the quad face the camera.
        Vector3f right = rot.transform(new Vector3f(1, 0, 0));
        Vector3f up = rot.transform(new Vector3f(0, 1, 0));
        if (spin != 0f) {
            // Turns both axes by spin within the view plane.
            float cs = Mth.cos(spin), sn = Mth.sin(spin);
            Vector3f r = new Vector3f(right).mul(cs).add(new Vector3f(up).mul(sn));
            up = new Vector3f(up).mul(cs).sub(new Vector3f(right).mul(sn));
            right = r;
        }

        float centerX = (float) (wx - cam.x);
        float centerY = (float) (wy - cam.y);
        float centerZ = (float) (wz - cam.z);
        float r = tint[0] * light, g = tint[1] * light, b = tint[2] * light;
        float xr = right.x * halfW, yr = right.y * halfW, zr = right.z * halfW;
        float xu = up.x * halfH, yu = up.y * halfH, zu = up.z * halfH;
        // Corners go top-left, top-right, bottom-right, bottom-left, mapping the whole cell.
        vertex(out, centerX - xr + xu, centerY - yr + yu, centerZ - zr + zu, cell.u0, cell.v0, r, g, b, block);
        vertex(out, centerX + xr + xu, centerY + yr + yu, centerZ + zr + zu, cell.u1, cell.v0, r, g, b, block);
        vertex(out, centerX + xr - xu, centerY + yr - yu, centerZ + zr - zu, cell.u1, cell.v1, r, g, b, block);
        vertex(out, centerX - xr - xu, centerY - yr - yu, centerZ - zr - zu, cell.u0, cell.v1, r, g, b, block);
    }

    /** A flat quad with its own axes; {@code angle} spins it about the up axis. */
    private static void flat(VertexConsumer out, Camera camera, Cell cell,
            double wx, double wy, double wz, float radius, float angle, float[] tint,
            float light, float block) {
        Vec3 cam = camera.getPosition();
        float cx = (float) (wx - cam.x), cy = (float) (wy - cam.y), cz = (float) (wz - cam.z);
        // (x, z) is the rotated half-extent and (−z, x) is perpendicular to it; the corners ±(x,
        // z) ±(−z, x) form a square with half-side radius, turned by angle.
        float x = Mth.cos(angle) * radius, z = Mth.sin(angle) * radius;
        float r = tint[0] * light, g = tint[1] * light, b = tint[2] * light;
        vertex(out, cx - x - z, cy, cz - z + x, cell.u0, cell.v0, r, g, b, block);
        vertex(out, cx + x - z, cy, cz + z + x, cell.u1, cell.v0, r, g, b, block);
        vertex(out, cx + x + z, cy, cz + z - x, cell.u1, cell.v1, r, g, b, block);
        vertex(out, cx - x + z, cy, cz - z - x, cell.u0, cell.v1, r, g, b, block);
    }

    /**
     * A quad from {@code a} to {@code b}, turned to face the camera, with half-widths
     * {@code w0/w1} and fades {@code alpha0/alpha1} at the two ends.
     */
    private static void beam(VertexConsumer out, Camera camera, Cell cell,
            Vec3 a, Vec3 b, float w0, float w1, float[] tint, float light, float block,
            float alpha0, float alpha1) {
        Vec3 cam = camera.getPosition();
        // The side axis is perpendicular to the beam and to the view line from the camera to its
        // midpoint, so the quad faces the camera; it is normalised, then scaled by w0 and w1 at
        // each end.
        Vec3 mid = a.add(b).scale(0.5).subtract(cam);
        Vec3 side = b.subtract(a).cross(mid);
        // Skip beams seen end-on; they have no usable side direction.
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize();
        float ax = (float) (a.x - cam.x), ay = (float) (a.y - cam.y), az = (float) (a.z - cam.z);
        float bx = (float) (b.x - cam.x), by = (float) (b.y - cam.y), bz = (float) (b.z - cam.z);
        float xs = (float) side.x, ys = (float) side.y, zs = (float) side.z;
        // Colour and alpha are both scaled by each end's alpha, in premultiplied form, so an alpha
        // of 0 makes that end vanish.
        float r0 = tint[0] * light * alpha0, g0 = tint[1] * light * alpha0,
                b0 = tint[2] * light * alpha0, p0 = block * alpha0;
        float r1 = tint[0] * light * alpha1, g1 = tint[1] * light * alpha1,
                b1 = tint[2] * light * alpha1, p1 = block * alpha1;
        vertex(out, ax - xs * w0, ay - ys * w0, az - zs * w0, cell.u0, cell.v0, r0, g0, b0, p0);
        vertex(out, ax + xs * w0, ay + ys * w0, az + zs * w0, cell.u0, cell.v1, r0, g0, b0, p0);
        vertex(out, bx + xs * w1, by + ys * w1, bz + zs * w1, cell.u1, cell.v1, r1, g1, b1, p1);
        vertex(out, bx - xs * w1, by - ys * w1, bz - zs * w1, cell.u1, cell.v0, r1, g1, b1, p1);
    }

    /** Strip between two points, widened horizontally across its ground direction. */
    private static void bar(VertexConsumer out, Cell cell, float ax, float ay, float az,
            float bx, float by, float bz, float width, float[] tint, float light, float block) {
        // Only the horizontal direction sets the width axis; bars that are almost vertical
        // (horizontal length under 0.001) are skipped.
        float dx = bx - ax, dz = bz - az;
        float len = Mth.sqrt(dx * dx + dz * dz);
        if (len < 0.001f) return;
        float nx = -dz / len * width, nz = dx / len * width;
        float r = tint[0] * light, g = tint[1] * light, b = tint[2] * light;
        vertex(out, ax - nx, ay, az - nz, cell.u0, cell.v0, r, g, b, block);
        vertex(out, ax + nx, ay, az + nz, cell.u0, cell.v1, r, g, b, block);
        vertex(out, bx + nx, by, bz + nz, cell.u1, cell.v1, r, g, b, block);
        vertex(out, bx - nx, by, bz - nz, cell.u1, cell.v0, r, g, b, block);
    }

    private static float clamp01(float v) {
        // Clamps to 0..1 for the fraction and fade calculations above.
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    // ------------------------------------------------------------- timing
    private static float smooth(float a, float b, float t) {
        // Smoothstep between a and b: smooth(0.62, 1, 0.81) has f = 0.5 and returns 0.5.
        float f = clamp01((t - a) / (b - a));
        return f * f * (3f - 2f * f);
    }

    private static float easeOut(float t) {
        // Cubic ease-out, fast at first and slow at the end: t = 0.5 gives 0.875.
        float f = 1f - clamp01(t);
        return 1f - f * f * f;
    }

    // ============================================================== DECOR
    /** Decoration counts honour the player's particle settings. */
    private static int decor(int wanted) {
        ParticleStatus s = Minecraft.getInstance().options.particles().get();
        // Minimal settings give 0, decreased gives half rounded down (1 becomes 0), and all gives
        // the full count.
        return s == ParticleStatus.MINIMAL ? 0 : s == ParticleStatus.DECREASED ? wanted / 2 : wanted;
    }

    /** Throws {@code count} embers outward from a point. */
    private static void spawnEmbers(ClientLevel level, double x, double y, double z,
            int phase, int count, float spread, float speed, RandomSource rng) {
        // The requested count is scaled by the particle setting before any ember is made.
        int total = decor(count);
        for (int i = 0; i < total; i++) {
            // Upward-biased random direction.
            Vec3 dir = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.8 + 0.25, rng.nextGaussian());
            if (dir.lengthSqr() > 1.0e-4) dir = dir.normalize();
            // Each ember starts up to spread blocks from the point along its own direction, moving
            // at 35 to 100% of speed.
            double distance = spread * rng.nextDouble();
            double outward = speed * (0.35 + 0.65 * rng.nextDouble());
            Minecraft.getInstance().particleEngine.add(new Ember(level,
                    x + dir.x * distance, y + dir.y * distance, z + dir.z * distance,
                    dir.x * outward, dir.y * outward, dir.z * outward, phase, rng));
        }
    }

    /** Throws smoke puffs across a disc, drifting outward along the ground. */
    private static void spawnDust(ClientLevel level, double x, double y, double z, int count,
            float spread, float size, float speed, RandomSource rng) {
        int total = decor(count);
        for (int i = 0; i < total; i++) {
            float ang = rng.nextFloat() * Mth.TWO_PI;
            // The square root spreads puffs evenly over the disc's area instead of bunching them
            // at the centre.
            float r = spread * Mth.sqrt(rng.nextFloat());
            float ca = Mth.cos(ang), sa = Mth.sin(ang);
            // Each puff starts 0.15 to 0.35 above y and drifts outward along its radial direction
            // at half to full speed.
            Minecraft.getInstance().particleEngine.add(new Dust(level,
                    x + ca * r, y + 0.15 + rng.nextDouble() * 0.2, z + sa * r,
                    ca * speed * (0.5f + rng.nextFloat() * 0.5f),
                    sa * speed * (0.5f + rng.nextFloat() * 0.5f),
                    size, rng));
        }
    }

    /**
     * Ground height at a column: the top of the highest solid block with open space
     * above it, scanning from three blocks above {@code y0} down through nine blocks;
     * {@code y0} if none is found.
     */
    private static double groundY(ClientLevel level, double gx, double gz, double y0) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans nine blocks, from floor(y0) + 3 down to floor(y0) − 5. For y0 = 64.2 with air
        // above a solid block at 64, it returns 65.0. aboveOpen starts true, so a solid block at
        // the top of the scan counts as ground.
        int top = Mth.floor(y0) + 3;
        boolean aboveOpen = true;
        for (int dy = top; dy >= top - 8; dy--) {
            pos.set(Mth.floor(gx), dy, Mth.floor(gz));
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (solid && aboveOpen) return dy + 1.0;
            aboveOpen = !solid;
        }
        return y0;
    }

    /**
     * Holds only static members and nested types, so it is never constructed.
     */
    private HerobrineFxParticles() {
    }
}
