package com.jalberen.legendarybosses.client.fx;

import com.jalberen.legendarybosses.particle.NaeusFxOptions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side particles for the Naeus skill effects.
 *
 * <p>Everything is drawn as flat-coloured quads on a grid of {@link #PIXEL}-sized cells. Most
 * effects build the cells of their shape into a {@link Raster} once and then show each cell for a
 * span of the particle's age; the rest draw themselves every frame.
 */
public final class NaeusFxParticles {

    /** The raster grid pitch, in blocks. */
    private static final float PIXEL = 1 / 8f;

    /** Length of one step along a crack or fissure. */
    private static final float CRACK_STEP = 1.5f * PIXEL;

    /** Colour ramps, brightest first. Options pick one by index. */
    private static final int[][] RAMPS = {
        // 0 white to violet
        {0xFFFFFF, 0xF0C4FF, 0xBE6CFF, 0x8A35E8, 0x5A1BB0, 0x34107A},
        // 1 pale cyan to blue
        {0xE8FFFF, 0x8CF5FF, 0x2FC6E8, 0x1488B0, 0x0B5575},
        // 2 dark violet
        {0x4A1F86, 0x2A0F55, 0x170734, 0x0B031A},
        // 3 tan to brown
        {0xD8CFB0, 0xB0A688, 0x7E755E, 0x4F4839},
        // 4 lava
        {0xFFF4C0, 0xFFD060, 0xFF9020, 0xE04A10, 0x9A2208, 0x4A1006},
        // 5 lava
        {0xFFB040, 0xE05A10, 0x8A2A08, 0x3A1408},
        // 6 grey-brown
        {0x6A625E, 0x4A4442, 0x2E2A2A, 0x1A1818},
        // 7 grey
        {0x9A9A9A, 0x6A6A6A, 0x454545, 0x222222},
        // 8 pale grey
        {0xE8E8E6, 0xBDBEBF, 0x8E9092, 0x5F6163, 0x35373A},
        // 9 dark grey-brown
        {0x6E6468, 0x4A4246, 0x2C272A, 0x161214}
    };

    /** First ramp index that cracks use as given instead of a random default. */
    private static final int FIRST_LAVA_RAMP = 4;
    /** Ticks over which a column's layers start appearing, bottom to top. */
    private static final int COLUMN_RISE = 3;
    /** Extra ticks the lower layers of a column linger. */
    private static final int COLUMN_FALL = 6;
    /** Ticks per ramp step as cells age. */
    private static final int AGE_STEP = 3;

    /** Ticks a ring takes to dither out after its hold. */
    private static final int RING_FADE = 6;

    /** Cells are rendered larger than their pitch so neighbours never seam. */
    private static final float OVERLAP = 1.2f;

    /** Distance under which a camera-facing cell is not drawn, so it cannot fill the view. */
    private static final double CLEAR_VIEW = 1.5;

    /**
     * 4×4 ordered-dither (Bayer) matrix for the soft, grainy reveals.
     */
    private static final int[] BAYER = {
        0, 8, 2, 10,
        12, 4, 14, 6,
        3, 11, 1, 9,
        15, 7, 13, 5
    };

    /**
     * Owner entity id → generation, bumped by a cancel. Effects spawned under an earlier generation
     * remove themselves.
     */
    private static final Map<Integer, Integer> GENERATION = new HashMap<>();

    private static final ParticleRenderType FLAT = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            // Opaque, unculled, untextured coloured quads.
            RenderSystem.depthMask(true);
            // Culling is off so quads show from either side, whatever their winding.
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }

        @Override
        public String toString() {
            return "legendarybosses:naeus_fx";
        }
    };

    public static final class Provider implements ParticleProvider<NaeusFxOptions> {
        @Override
        public Particle createParticle(NaeusFxOptions o, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            return switch (o.kind()) {
                case ARC -> arc(level, x, y, z, o);
                case CRACKS -> cracks(level, x, y, z, o);
                case FISSURE -> fissure(level, x, y, z, o);
                case COLUMN -> column(level, x, y, z, o);
                case RING -> new Ring(level, x, y, z, o);
                case SPARKS -> new Sparks(level, x, y, z, o);
                case LANCE -> lance(level, x, y, z, o);
                case CUT -> cut(level, x, y, z, o);
                case HAND -> new Hand(level, x, y, z, o);
                // Returns no particle. The first cancel for an owner stores 1, and later ones add
                // 1. Effects spawned before it hold an older value and remove themselves on their
                // next tick.
                case CANCEL -> { GENERATION.merge(o.owner(), 1, Integer::sum); yield null; }
            };
        }
    }

    // -- rendering --------------------------------------------------------------------------

    private static void vertex(VertexConsumer out, float x, float y, float z, int rgb) {
        // Colours are 24-bit RGB; alpha is always opaque.
        out.addVertex(x, y, z).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0xFF);
    }

    /** A camera-facing quad, slightly enlarged so neighbouring cells leave no seams. */
    private static void square(VertexConsumer out, Vec3 cam, Vector3f right, Vector3f up,
            double wx, double wy, double wz, float s, int rgb) {
        // Grid positions are cell minimum corners; adding half a cell on each axis centres the
        // quad in the cell. At PIXEL, the quad's half-width is 0.0625 × 1.2 = 0.075 blocks.
        float h = s * 0.5f;
        float cx = (float) (wx - cam.x) + h;
        float cy = (float) (wy - cam.y) + h;
        float cz = (float) (wz - cam.z) + h;
        float r = h * OVERLAP;
        float rx = right.x() * r, ry = right.y() * r, rz = right.z() * r;
        float ux = up.x() * r, uy = up.y() * r, uz = up.z() * r;
        vertex(out, cx - rx + ux, cy - ry + uy, cz - rz + uz, rgb);
        vertex(out, cx + rx + ux, cy + ry + uy, cz + rz + uz, rgb);
        vertex(out, cx + rx - ux, cy + ry - uy, cz + rz - uz, rgb);
        vertex(out, cx - rx - ux, cy - ry - uy, cz - rz - uz, rgb);
    }

    /** A horizontal floor tile. */
    private static void flat(VertexConsumer out, Vec3 cam, double wx, double wy, double wz,
            float s, int rgb) {
        // Not enlarged: the tile covers exactly its cell, from its minimum corner.
        float x = (float) (wx - cam.x), y = (float) (wy - cam.y), z = (float) (wz - cam.z);
        vertex(out, x, y, z, rgb);
        vertex(out, x + s, y, z, rgb);
        vertex(out, x + s, y, z + s, rgb);
        vertex(out, x, y, z + s, rgb);
    }

    // -- hashing ----------------------------------------------------------------------------

    /** Ordered-dither threshold in [0,1) for a cell. */
    private static float dither(int x, int y, int z) {
        // The row mixes x and z and the column mixes y and z, so both floor tiles (fixed y) and
        // upright shapes get a varied pattern. `& 3` maps negative coordinates into 0..3 as well.
        // The result is 0/16 to 15/16.
        return BAYER[((x + z) & 3) * 4 + ((y - z) & 3)] / 16f;
    }

    /** Integer lattice noise in [0,1). */
    private static float noise(int a, int b, int seed) {
        // The three primes spread neighbouring lattice points apart. Keeping 10 bits gives 1024
        // levels, the highest being 1023/1024.
        int h = a * 73856093 ^ b * 19349663 ^ seed * 83492791;
        h ^= h >>> 13;
        h *= 1274126177;
        return ((h >>> 8) & 0x3FF) / 1024f;
    }

    // -- base particle ------------------------------------------------------------------------

    /** Shared base: a ramp, an owner and the owner's generation at spawn time. */
    private abstract static class Fx extends Particle {
        final int[] ramp;
        final int owner;
        final int generation;

        Fx(ClientLevel level, double x, double y, double z, NaeusFxOptions o, int life) {
            super(level, x, y, z);
            // Out-of-range ramp indices clamp to the first or last ramp.
            ramp = RAMPS[Mth.clamp(o.ramp(), 0, RAMPS.length - 1)];
            owner = o.owner();
            generation = GENERATION.getOrDefault(owner, 0);
            lifetime = life;
            hasPhysics = false;
            gravity = 0f;
        }

        int color(int step) {
            return ramp[Math.min(step, ramp.length - 1)];
        }

        @Override
        public ParticleRenderType getRenderType() {
            return FLAT;
        }

        /**
         * Unbounded, because cells and the hand reach well beyond the spawn position.
         */
        public AABB getRenderBoundingBox(float partialTicks) {
            return AABB.INFINITE;
        }

        /**
         * Does not call Particle.tick, so x, y and z never move; all motion is computed in render.
         * Because of the post-increment, render still sees age == lifetime before removal.
         */
        @Override
        public void tick() {
            // Removed when its time is up or when its owner's effects were cancelled.
            if (age++ >= lifetime || GENERATION.getOrDefault(owner, 0) != generation) {
                remove();
            }
        }
    }

    // -- the raster ---------------------------------------------------------------------------

    /** One raster cell: grid position, colour, and the ticks at which it appears and disappears. */
    private record Pixel(int x, int y, int z, int[] ramp, int step, int at, int gone) {}

    private static final class Raster {
        final float size;
        private final int ox, oy, oz;
        final Map<Long, Pixel> pixels = new HashMap<>();

        Raster(float size, double x, double y, double z) {
            this.size = size;
            this.ox = Mth.floor(x / size);
            this.oy = Mth.floor(y / size);
            this.oz = Mth.floor(z / size);
        }

        /**
         * Where shapes overlap a cell, the brighter step wins, and the earliest reveal and the latest
         * removal are kept.
         */
        void put(double wx, double wy, double wz, int[] ramp, int step, int at, int gone, int fade) {
            // dither() is below 1, so `until` falls between gone and gone + fade - 1. For example,
            // a threshold of 15/16 with fade 8 adds 7 ticks.
            int x = Mth.floor(wx / size), y = Mth.floor(wy / size), z = Mth.floor(wz / size);
            // Per-cell dither spreads the removal over `fade` ticks, so a shape breaks up instead of
            // vanishing at once.
            int until = gone + (int) (dither(x, y, z) * fade);
            // Packs the cell's offset from the raster origin into 20 bits per axis. Offsets within
            // ±524287 cells (about ±65536 blocks at PIXEL) give distinct keys, so measuring from
            // the origin keeps real coordinates from wrapping.
            long k = ((long) (x - ox) & 0xFFFFF) << 40 | ((long) (y - oy) & 0xFFFFF) << 20 | ((z - oz) & 0xFFFFF);
            pixels.merge(k,
                new Pixel(x, y, z, ramp, step, at, until),
                (p, q) -> new Pixel(x, y, z, p.step <= q.step ? p.ramp : q.ramp, Math.min(p.step, q.step), Math.min(p.at, q.at), Math.max(p.gone, q.gone)));
        }
    }

    /**
     * Renders a fixed set of voxels, revealing each over a span of the particle's age.
     */
    private static final class Cells extends Fx {
        private final Pixel[] pixels;
        private final float size;
        private final boolean ground;
        /** Ticks per ramp step as a cell ages; 0 keeps its colour fixed. */
        private final int ageStep;

        Cells(ClientLevel level, double x, double y, double z, NaeusFxOptions o,
                Raster raster, boolean ground, int ageStep) {
            super(level, x, y, z, o, 0);
            this.pixels = raster.pixels.values().toArray(new Pixel[0]);
            this.size = raster.size;
            this.ground = ground;
            this.ageStep = ageStep;
            // The lifetime is the latest removal tick. An empty raster leaves it at 0, and the
            // particle goes on its first tick.
            for (Pixel p : pixels) lifetime = Math.max(lifetime, p.gone);
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partialTicks) {
            Vec3 cam = camera.getPosition();
            Quaternionf rot = camera.rotation();
            Vector3f right = rot.transform(new Vector3f(1, 0, 0));
            Vector3f up = rot.transform(new Vector3f(0, 1, 0));
            for (Pixel p : pixels) {
                // A cell shows while at ≤ age < gone.
                if (age < p.at || age >= p.gone) continue;
                // Darkens one ramp step every ageStep ticks after the reveal. With AGE_STEP 3, a
                // cell at step 0 revealed at tick 1 reaches step 2 at tick 7.
                int step = ageStep > 0 ? p.step + (age - p.at) / ageStep : p.step;
                int rgb = p.ramp[Math.min(step, p.ramp.length - 1)];
                // Floor tiles use the particle's y, not the cell's. Ground cells sit 0.03 up, the
                // hand's hole 0.04 and rings 0.05, so those three stack in that order.
                if (ground) flat(out, cam, p.x * size, y + 0.03D, p.z * size, size, rgb);
                else {
                    // Cells right at the camera would fill the view.
                    if (cam.distanceToSqr(p.x * size, p.y * size, p.z * size) <= CLEAR_VIEW * CLEAR_VIEW) continue;
                    square(out, cam, right, up, p.x * size, p.y * size, p.z * size, size, rgb);
                }
            }
        }
    }

    // -- shapes -----------------------------------------------------------------------------

    /** A crescent swept through the air, revealed from one end to the other. */
    private static Particle arc(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
        double facing = Math.toRadians(o.a()), tilt = Math.toRadians(o.b());
        float reach = o.c(), from = o.d(), to = o.e(), thickness = o.h();
        int draw = (int) o.f(), life = (int) o.g();

        // The plane the arc sits in, and along which it sweeps.
        double fx = -Math.sin(facing), fz = Math.cos(facing);
        // A unit vector at right angles to the facing, lifted by the tilt. Sweeping from it toward
        // the facing traces the crescent.
        double ix = -fz * Math.cos(tilt), iy = Math.sin(tilt), iz = fx * Math.cos(tilt);
        int[] ramp = RAMPS[Mth.clamp(o.ramp(), 0, RAMPS.length - 1)];
        Raster raster = new Raster(PIXEL, x, y, z);

        float radians = (float) Math.toRadians(Math.abs(to - from));
        // Columns sit half a cell apart along the arc so no gaps open, and there are at least 8.
        // For example, 90° at reach 3 gives 1.571 × 3 / 0.0625 ≈ 75 columns.
        int columns = Math.max(8, (int) (radians * reach / (0.5f * PIXEL)));
        for (int column = 0; column < columns; column++) {
            float t = (column + 0.5f) / columns;
            double swing = Math.toRadians(Mth.lerp(t, from, to));
            // The direction from the crescent's centre to this column.
            double ox = ix * Math.cos(swing) + fx * Math.sin(swing);
            double oy = iy * Math.cos(swing);
            double oz = iz * Math.cos(swing) + fz * Math.sin(swing);

            // The width tapers toward both ends of the sweep; the outer edge is the brightest.
            float across = thickness * (float) Math.sin(Math.PI * Math.pow(t, 0.8));
            int rows = (int) (across / (0.5f * PIXEL));
            int at = 1 + (int) (t * draw);
            for (int row = 0; row <= rows; row++) {
                float d = rows == 0 ? 0.3f : (float) row / rows;
                // d = 0 is the outer edge and d = 1 the inner one. A zero-width column gets one
                // cell at d = 0.3, step 2.
                float dist = reach + across * 0.5f - d * across;
                int step = d < 0.08f ? 0 : d < 0.22f ? 1 : d < 0.62f ? 2 : d < 0.88f ? 3 : 4;
                raster.put(x + ox * dist, y + oy * dist, z + oz * dist,
                    ramp, step, at, at + life, 5);
            }
        }
        return new Cells(level, x, y, z, o, raster, false, AGE_STEP);
    }

    /**
     * Rasterises a round bar along {@code dir}, tapering at its far end (and at its start if
     * {@code taperStart}), revealed from the start over {@code growTicks} and removed from
     * {@code goneFrom} onward, spread along the bar over {@code goneRun} ticks.
     */
    private static void bar(Raster raster, double x, double y, double z, Vec3 dir, float length,
            float width, boolean taperStart, int[] ramp, int growTicks, int goneFrom, int goneRun, int fade) {
        // Close to vertical, crossing with up gives too short a vector, so the x axis is used
        // instead.
        Vec3 u = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 v = dir.cross(u).normalize();
        int sections = Math.max(2, (int) (length / (0.5f * PIXEL)));
        for (int s = 0; s <= sections; s++) {
            float t = (float) s / sections;
            // Full radius for the first three quarters, then narrowing linearly to 0: t = 0.9
            // gives 0.4.
            float taper = Math.min(1f, (1f - t) * 4f);
            if (taperStart) taper = Math.min(taper, t * 4f);
            float radius = width * 0.5f * taper;
            int span = (int) (radius / (0.5f * PIXEL));
            int at = 1 + (int) (t * growTicks);
            int gone = goneFrom + (int) (t * goneRun);
            double cx = x + dir.x * length * t, cy = y + dir.y * length * t, cz = z + dir.z * length * t;
            for (int a = -span; a <= span; a++) {
                for (int b = -span; b <= span; b++) {
                    float d = span == 0 ? 0.5f : Mth.sqrt(a * a + b * b) / span;
                    if (d > 1.05f) continue;
                    // Samples are half a cell apart, so a tilted cross-section leaves no holes in
                    // the grid.
                    double u0 = a * PIXEL * 0.5, v0 = b * PIXEL * 0.5;
                    // Bright at the core, dark at the rim.
                    int step = d < 0.30f ? 0 : d < 0.65f ? 2 : 3;
                    raster.put(cx + u.x * u0 + v.x * v0, cy + u.y * u0 + v.y * v0,
                        cz + u.z * u0 + v.z * v0, ramp, step, at, gone, fade);
                }
            }
        }
    }

    /** A straight bar from the spawn point along (a, b, c), {@code d} blocks long. */
    private static Particle lance(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
        Vec3 dir = new Vec3(o.a(), o.b(), o.c());
        Raster raster = new Raster(PIXEL, x, y, z);
        bar(raster, x, y, z, dir, o.d(), 0.34f, false, RAMPS[Mth.clamp(o.ramp(), 0, RAMPS.length - 1)],
            2, 3 + (int) o.e(), 5, 2);
        return new Cells(level, x, y, z, o, raster, false, AGE_STEP);
    }

    /** A slash from the spawn point to the offset (a, b, c), shown all at once. */
    private static Particle cut(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
        Vec3 to = new Vec3(o.a(), o.b(), o.c());
        float length = (float) to.length();
        // Too short a cut spawns nothing.
        if (length < 0.01f) return null;
        Raster raster = new Raster(PIXEL, x, y, z);
        bar(raster, x, y, z, to.normalize(), length, o.d(), true, RAMPS[Mth.clamp(o.ramp(), 0, RAMPS.length - 1)],
            0, 1 + (int) o.e(), 0, 5);
        return new Cells(level, x, y, z, o, raster, false, AGE_STEP);
    }

    // -- surfaces ---------------------------------------------------------------------------

    /** A star of crooked ground cracks, each forking once. */
    private static Particle cracks(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
        int count = (int) o.a(), life = (int) o.d();
        float min = o.b(), max = o.c();
        Raster raster = new Raster(PIXEL, x, y, z);
        for (int i = 0; i < count; i++) {
            // Even angular spread with per-crack jitter, so the star always reads as a star.
            double angle = (i + level.random.nextDouble() * 0.6) * Math.PI * 2 / count;
            float length = min + level.random.nextFloat() * (max - min);
            // Below the lava ramps, cracks mix ramps 0 and 1.
            int[] ramp = o.ramp() >= FIRST_LAVA_RAMP ? RAMPS[o.ramp()] : RAMPS[level.random.nextInt(3) == 0 ? 1 : 0];
            walk(raster, level, x + Math.cos(angle) * 0.3, z + Math.sin(angle) * 0.3, y,
                angle, length, ramp, life, true);
        }
        return new Cells(level, x, y, z, o, raster, true, 0);
    }

    /**
     * A hollow column of cells, narrowing near the top, revealed from the bottom up and lingering
     * longest at the bottom.
     */
    private static Particle column(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
        float height = o.a(), radius = o.b();
        int life = (int) o.c();
        int[] ramp = RAMPS[Mth.clamp(o.ramp(), 0, RAMPS.length - 1)];
        int seed = level.random.nextInt();

        Raster raster = new Raster(PIXEL, x, y, z);
        int layers = Math.max(2, (int) (height / PIXEL));
        for (int layer = 0; layer < layers; layer++) {
            float t = (float) layer / layers;
            // Half of b is used as the radius. Over the top quarter it shrinks linearly, down to a
            // quarter at the very top.
            float r = radius * 0.5f * (t < 0.75f ? 1f : 1f - (t - 0.75f) * 3f);
            // Cells about 0.9 pixels apart around the circumference, and at least 6.
            int around = Math.max(6, (int) ((float) (Math.PI * 2) * r / (0.9f * PIXEL)));
            int at = 1 + (int) (t * COLUMN_RISE);
            // The bottom layer lingers COLUMN_FALL ticks longer than the top.
            int gone = at + life + (int) ((1f - t) * COLUMN_FALL);
            for (int cell = 0; cell < around; cell++) {
                float a = (float) (Math.PI * 2) * cell / around;
                // Coarse noise roughens both the radius and the colour.
                float away = r * (0.85f + noise(layer / 4, cell, seed) * 0.3f);
                float skin = noise(layer / 2, cell / 2, seed + 1);
                int step = skin < 0.04f ? 0 : skin < 0.18f ? 1 : skin < 0.60f ? 2 : skin < 0.90f ? 3 : 4;
                raster.put(x + Mth.cos(a) * away, y + layer * PIXEL, z + Mth.sin(a) * away,
                    ramp, step, at, gone, COLUMN_FALL * 2 / 3);
            }
        }
        return new Cells(level, x, y, z, o, raster, false, 0);
    }

    /**
     * A ground fissure: a seam that wanders but keeps returning to its straight heading, revealed
     * along its length after a delay, with occasional side cracks.
     */
    private static Particle fissure(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
        float length = o.c();
        int interval = (int) o.d(), drift = (int) o.e(), life = (int) o.f();
        double direction = Math.atan2(o.b(), o.a());
        int[] ramp = RAMPS[Mth.clamp(o.ramp(), 0, RAMPS.length - 1)];

        Raster raster = new Raster(PIXEL, x, y, z);
        int steps = Math.max(2, (int) (length / (1.5f * PIXEL)));
        double cx = x, cz = z, a = direction;
        for (int step = 0; step < steps; step++) {
            float t = (float) step / steps;
            // Reveals run from interval + 1 along the length over drift ticks. Every cell goes at
            // the same tick, so a cell whose reveal reaches that tick never shows.
            int at = 1 + interval + (int) (t * drift);
            int gone = interval + life;
            double dx = Math.cos(a), dz = Math.sin(a);
            for (float s = 0; s < 1.5f * PIXEL; s += 0.5f * PIXEL) {
                double px = cx + dx * s, pz = cz + dz * s;
                // A bright core with a darker cell on either side.
                raster.put(px, y, pz, ramp, 1, at, gone, 8);
                raster.put(px - dz * PIXEL, y, pz + dx * PIXEL, ramp, 3, at, gone, 8);
                raster.put(px + dz * PIXEL, y, pz - dx * PIXEL, ramp, 4, at, gone, 8);
            }
            // Side cracks branch at steps 7, 18, 29 and so on, ±0.8 rad off the straight heading,
            // 0.8 to 1.8 blocks long and unforked.
            // Each is built on its own raster, then shifted to appear with the seam at this step
            // and to go with the seam.
            if (step % 11 == 7) {
                Raster side = new Raster(PIXEL, x, y, z);
                walk(side, level, cx, cz, y,
                    direction + (level.random.nextBoolean() ? 0.8 : -0.8), 0.8f + level.random.nextFloat(), ramp, life, false);
                for (Pixel p : side.pixels.values())
                    raster.put(p.x() * PIXEL, p.y() * PIXEL, p.z() * PIXEL, p.ramp(), p.step(), p.at() + at - 1, p.gone() + interval, 0);
            }
            // Moves on by one step of 1.5 pixels (0.1875 blocks).
            cx += dx * 1.5f * PIXEL;
            cz += dz * 1.5f * PIXEL;
            // Wander, but pull back toward the straight heading.
            a = direction + (a - direction) * 0.7
                    + (level.random.nextFloat() - 0.5f) * 0.8f;
        }
        return new Cells(level, x, y, z, o, raster, true, 0);
    }

    /**
     * A crooked crack on the ground, darkening along its length and one cell wider for its first
     * half; it forks once when {@code fork} is set.
     */
    private static void walk(Raster raster, ClientLevel level, double x, double z, double y,
            double direction, float length, int[] ramp, int life, boolean fork) {
        int steps = Math.max(2, (int) (length / (1.5f * PIXEL)));
        // The fork falls in the middle third. The bound stays at least 1 for short cracks, and -1
        // never matches a step.
        int forkAt = fork ? steps / 3 + level.random.nextInt(Math.max(1, steps / 3)) : -1;
        // For life 30 the cells go from tick 22, spread by the 8-tick dither up to tick 29. The
        // minimum of 5 covers short lives.
        int gone = Math.max(5, life - 8);
        double a = direction;
        for (int step = 0; step < steps; step++) {
            float t = (float) step / steps;
            int section = t < 0.12f ? 1 : t < 0.6f ? 2 : 3;
            int at = 1 + (int) (t * AGE_STEP);
            double dx = Math.cos(a), dz = Math.sin(a);
            for (float s = 0; s < 1.5f * PIXEL; s += 0.5f * PIXEL) {
                double px = x + dx * s, pz = z + dz * s;
                raster.put(px, y, pz, ramp, section, at, gone, 8);
                if (t < 0.5f) raster.put(px - dz * PIXEL, y, pz + dx * PIXEL, ramp, section + 1, at, gone, 8);
            }
            // The fork is 35% as long, turns ±0.9 rad and does not fork again, so recursion is one
            // level deep.
            if (step == forkAt) walk(raster, level, x, z, y, a + (level.random.nextBoolean() ? 0.9 : -0.9),
                length * 0.35f, ramp, life, false);
            // Turns up to ±0.45 rad each step, with no pull back toward the heading.
            a += (level.random.nextFloat() - 0.5f) * 0.9f;
            x += dx * 1.5f * PIXEL;
            z += dz * 1.5f * PIXEL;
        }
    }

    // -- effects ----------------------------------------------------------------------------

    /**
     * An expanding ground ring that grows from {@code from} to {@code to}, holds, then dithers away.
     */
    private static final class Ring extends Fx {
        private final float from, to, thickness;
        private final int grow, hold;

        Ring(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
            // The lifetime is grow plus hold plus the fade.
            super(level, x, y, z, o, (int) o.c() + (int) o.d() + RING_FADE);
            this.from = o.a();
            this.to = o.b();
            this.grow = (int) o.c();
            this.hold = (int) o.d();
            this.thickness = o.e();
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partialTicks) {
            Vec3 cam = camera.getPosition();
            // grow ≤ 0 shows the full size at once instead of dividing by zero.
            float outer = grow <= 0 ? to : Mth.lerp(Math.min(1f, (float) age / grow), from, to);
            int layers = Math.max(1, Math.round(thickness / PIXEL));
            float inner = outer - layers * PIXEL;
            // The threshold stays 1 through grow and hold, so every cell shows, since Bayer
            // thresholds top out at 15/16. It then drops by 1/RING_FADE per tick: 3 ticks into the
            // fade it is 0.5, and half the cells remain.
            float dither = 1f - Math.max(0, age - grow - hold) / (float) RING_FADE;

            int cx = Mth.floor(x / PIXEL), cz = Mth.floor(z / PIXEL);
            int reach = Mth.ceil(outer / PIXEL);
            float outerSq = (outer / PIXEL) * (outer / PIXEL);
            float innerSq = (inner / PIXEL) * (inner / PIXEL);
            // Walk each column and mirror it across the centre line; the covered span of a column
            // comes straight from the circle equation.
            for (int dx = -reach; dx <= reach; dx++) {
                float rowSq = outerSq - dx * dx;
                if (rowSq < 0f) continue;
                float innerRowSq = innerSq - dx * dx;
                // The first row outside the inner circle. A ring with no inner radius, or a column
                // that misses the inner circle, fills from the centre row.
                int lo = inner <= 0f || innerRowSq < 0f ? 0 : Mth.floor(Mth.sqrt(innerRowSq)) + 1;
                int hi = Mth.floor(Mth.sqrt(rowSq));
                for (int dz = lo; dz <= hi; dz++) {
                    pixel(out, cam, cx, cz, dx, dz, outer, layers, dither);
                    // Row 0 lies on the centre line and would be drawn twice.
                    if (dz != 0) pixel(out, cam, cx, cz, dx, -dz, outer, layers, dither);
                }
            }
        }

        private void pixel(VertexConsumer out, Vec3 cam, int cx, int cz, int dx, int dz,
                float outer, int layers, float dither) {
            if (dither(cx + dx, 0, cz + dz) >= dither) return;
            float depth = Mth.sqrt(dx * dx + dz * dz) * PIXEL;
            // A one-layer ring uses a single step; thicker rings darken inward from the edge.
            int step = layers == 1 ? 2 : 1 + (int) ((outer - depth) / PIXEL);
            flat(out, cam, (cx + dx) * PIXEL, y + 0.05D, (cz + dz) * PIXEL, PIXEL, color(step));
        }
    }

    /**
     * Chips flying out from a point, easing out, falling by {@code drop} and darkening as they age.
     */
    private static final class Sparks extends Fx {
        /** Per chip: offset x, y, z at full travel, start step, lifetime, size in pixels. */
        private final float[][] chips;
        private final float drop;

        Sparks(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
            super(level, x, y, z, o, (int) o.c());
            int count = (int) o.a();
            float speed = o.b();
            this.drop = o.d();
            this.chips = new float[count][];
            for (int i = 0; i < count; i++) {
                // Biased upward.
                Vec3 d = new Vec3(random.nextFloat() - 0.5f, random.nextFloat() - 0.3f, random.nextFloat() - 0.5f).normalize();
                float distance = speed * (0.5f + random.nextFloat() * 0.6f);
                chips[i] = new float[] {
                    (float) d.x * distance, (float) d.y * distance, (float) d.z * distance,
                    random.nextInt(3),
                    lifetime * (0.6f + random.nextFloat() * 0.4f),
                    random.nextFloat() < 0.25f ? 2f : 1f
                };
            }
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partialTicks) {
            Vec3 cam = camera.getPosition();
            Quaternionf rot = camera.rotation();
            Vector3f right = rot.transform(new Vector3f(1, 0, 0));
            Vector3f up = rot.transform(new Vector3f(0, 1, 0));
            for (float[] chip : chips) {
                if (age >= chip[4]) continue;
                // Eases out: at half the chip's life it has covered 75% of its travel. The drop
                // grows with t², so the fall speeds up.
                float t = (float) age / chip[4], ease = 1f - (1f - t) * (1f - t);
                float s = PIXEL * chip[5];
                // Snapped to the pixel grid.
                double wx = x + chip[0] * ease, wy = y + chip[1] * ease - drop * t * t, wz = z + chip[2] * ease;
                square(out, cam, right, up,
                    Mth.floor(wx / PIXEL) * PIXEL, Mth.floor(wy / PIXEL) * PIXEL, Mth.floor(wz / PIXEL) * PIXEL, s,
                    color((int) chip[3] + age / AGE_STEP));
            }
        }
    }

    /**
     * A bony hand that rises out of a dark hole in the ground, clenches its fingers and sinks back.
     *
     * <p>It is drawn from real boxes through a model matrix. Each box face is split into unit cells
     * with noise-picked tones, shaded by a fixed light direction and the light at the hand, and only
     * faces turned toward the camera are drawn.
     */
    private static final class Hand extends Fx {
        private final int delay, stay, seed;
        private final float yaw, size, flip, leanX, leanZ;

        // Scratch vectors reused across faces; rendering is single-threaded.
        private final Vector3f corner = new Vector3f(), du = new Vector3f(), dv = new Vector3f();
        private final Vector3f normal = new Vector3f(), at = new Vector3f();
        /** The consumer of the current render call, used by every face. */
        private VertexConsumer out;
        private float lightLevel;
        private int part;

        Hand(ClientLevel level, double x, double y, double z, NaeusFxOptions o) {
            super(level, x, y, z, o, (int) o.a() + (int) o.b());
            this.delay = (int) o.a();
            this.stay = (int) o.b();
            this.seed = random.nextInt();
            // Each spawn varies its facing, size, mirroring and lean a little.
            this.yaw = (float) Math.toRadians(o.c() + (random.nextFloat() - 0.5f) * 50);
            this.size = 0.8f + random.nextFloat() * 0.2f;
            this.flip = random.nextBoolean() ? 1f : -1f;
            this.leanX = (2f + random.nextFloat() * 18f) * Mth.DEG_TO_RAD;
            this.leanZ = (random.nextFloat() - 0.5f) * 24f * Mth.DEG_TO_RAD;
        }

        /** Throws up debris from the block underneath as the hand breaks the surface. */
        @Override
        public void tick() {
            super.tick();
            // super.tick has already advanced age, so this runs once, on the tick after the first
            // frame in which the hand shows. Nothing is thrown if the block below is air.
            if (age != delay + 1) return;
            BlockState ground = level.getBlockState(BlockPos.containing(x, y - 0.5, z));
            for (int i = 0; i < 14 && !ground.isAir(); i++) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    x + (random.nextDouble() - 0.5) * 0.7, y + 0.1, z + (random.nextDouble() - 0.5) * 0.7,
                    (random.nextDouble() - 0.5) * 0.3, 0.1 + random.nextDouble() * 0.3,
                    (random.nextDouble() - 0.5) * 0.3);
            }
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partialTicks) {
            int shown = age - delay;
            if (shown < 0) return;
            float animTick = shown + partialTicks;
            Vec3 cam = camera.getPosition();

            // The hole first, so the hand covers it.
            hole(out, cam, Math.min(1f, Math.min(animTick / 3f, (stay - animTick) / 4f)));

            // Standing right on it, the hand would fill the view.
            if (cam.distanceToSqr(x, cam.y, z) < NEAR_HAND * NEAR_HAND) return;
            this.out = out;
            this.lightLevel = brightness(partialTicks);
            this.part = 0;

            // Rise with an overshoot, then sink over the end of the stay.
            float riseTime = Math.max(2f, Math.min(6f, stay * 0.25f));
            float sinkTime = Math.min(8f, stay * 0.3f);
            float sinkAt = stay - sinkTime;
            float bodyT = easeOutBack(Math.min(1f, animTick / riseTime));
            if (animTick > sinkAt) {
                float collapse = (animTick - sinkAt) / sinkTime;
                // The sink eases in quadratically and reaches 0 at the end of the stay, which
                // leaves the wrist at WRIST_LOW.
                bodyT *= 1f - collapse * collapse;
            }
            float tremble = Mth.sin(animTick * 0.9f + seed) * 0.05f;

            // Box coordinates are in sixteenths of a block, scaled by size. A negative flip
            // mirrors the hand across x.
            float m = size / 16f;
            Matrix4f root = new Matrix4f()
                .translate((float) (x - cam.x), (float) (y - cam.y) + Mth.lerp(bodyT, WRIST_LOW, WRIST_HIGH), (float) (z - cam.z))
                .rotateY(-yaw + tremble).rotateX(leanX + tremble * 0.6f).rotateZ(leanZ)
                .scale(flip * m, m, m);

            // Two wrist bones below the palm.
            box(root, -2.6f, -8f, -0.9f, -0.9f, 0f, 0.9f, BONES, false);
            box(root, 0.9f, -8f, -0.9f, 2.6f, 0f, 0.9f, BONES, false);

            // The palm bar the fingers rise from.
            float half = SPACING * 1.5f + WIDTH * 0.5f;
            box(root, -half + 0.4f, 0f, -1.1f, half - 0.4f, 2f, 1.1f, JOINTS, false);

            // The fingers close one after another, then the thumb.
            float clenchAt = riseTime + (sinkAt - riseTime) * 0.45f;
            for (int i = 0; i < 4; i++) {
                float tip = (i - 1.5f) * SPACING, base = tip * 0.6f;
                float span = tip - base;
                // A hand bone fanning out from the palm bar to the knuckle.
                Matrix4f palm = new Matrix4f(root).translate(base, 2f, 0f).rotateZ((float) -Math.atan2(span, PALM));
                float len = Mth.sqrt(span * span + PALM * PALM), girth = WIDTH * 0.9f;
                box(palm, -girth * 0.5f, 0f, -0.6f, girth * 0.5f, len, 0.6f, BONES, false);
                float close = Mth.clamp((animTick - clenchAt - i * 2f) / 3f, 0f, 1f);
                float curl = Mth.lerp(close, 0.12f, 0.52f) + Mth.sin(animTick * 0.7f + i * 2f + seed) * 0.05f;
                float flare = (i - 1.5f) * -0.16f * (1f - close * 0.4f);
                // The knuckle height is 8, the palm bar top (2) plus PALM (6), so it meets the end
                // of the bone above.
                Matrix4f knuckle = new Matrix4f(root).translate(tip, 8f, 0f).rotateZ(flare);
                finger(knuckle, curl, Mth.lerp(close, 0.35f, 0.85f), FINGER_LENGTH[i], 3);
            }
            Matrix4f thumbPivot = new Matrix4f(root).translate(-half - 0.3f, 2.4f, 0.4f)
                .rotateZ(Mth.lerp(Mth.clamp((animTick - clenchAt - 8f) / 3f, 0f, 1f), 0.85f, 0.45f));
            finger(thumbPivot, Mth.lerp(Mth.clamp((animTick - clenchAt - 8f) / 3f, 0f, 1f), 0.15f, 0.6f), 0.5f, 0.85f, 2);
        }

        /**
         * One finger as chained boxes, each narrower than the last and bent a little further, ending
         * in a claw and a glowing tip. The bends add up because each box inherits the rotations
         * before it.
         */
        private void finger(Matrix4f pivot, float curl, float clawCurl, float length, int joints) {
            float w = WIDTH;
            for (int j = 0; j < joints; j++) {
                // Takes the last `joints` entries of BONE_LENGTH: three joints use all of them,
                // and two use 3.2 and 2.6.
                float len = BONE_LENGTH[j + BONE_LENGTH.length - joints] * length;
                // Mutates the caller's matrix: every bend and translate builds on the ones before.
                // Callers therefore pass a fresh copy of the base matrix.
                pivot.rotateX(curl * (1f + j * 0.15f));  // each knuckle closes a little further
                box(pivot, -w * 0.5f, 0f, -w * 0.5f, w * 0.5f, len, w * 0.5f, BONES, false);
                box(pivot, -w * 0.62f, -0.35f, -w * 0.62f, w * 0.62f, 0.35f, w * 0.62f, JOINTS, false);
                pivot.translate(0f, len, 0f);
                w *= 0.9f;
            }
            pivot.rotateX(clawCurl * 0.6f);
            float claw = 2.4f * length;
            box(pivot, -w * 0.42f, 0f, -w * 0.42f, w * 0.42f, claw, w * 0.42f, CLAWS, false);
            pivot.translate(0f, claw, 0f).rotateX(clawCurl * 0.5f);
            box(pivot, -w * 0.25f, 0f, -w * 0.25f, w * 0.25f, claw * 0.85f, w * 0.25f, TIPS, true);
        }

        /** Emits one box as its six faces. */
        private void box(Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1, int[] tones, boolean glow) {
            float w = x1 - x0, h = y1 - y0, d = z1 - z0;
            // The box counter feeds the tone noise, so each box gets its own pattern. It restarts
            // at 0 every frame, so each box keeps the same pattern from frame to frame.
            part++;
            face(m, x0, y0, z1, w, 0, 0, 0, h, 0, 0, 0, 1, tones, glow, 0); // south  normal (0, 0, 1)
            face(m, x1, y0, z0, -w, 0, 0, 0, h, 0, 0, 0, -1, tones, glow, 1); // north
            face(m, x1, y0, z1, 0, 0, -d, 0, h, 0, 1, 0, 0, tones, glow, 2); // east
            face(m, x0, y0, z0, 0, 0, d, 0, h, 0, -1, 0, 0, tones, glow, 3); // west
            face(m, x0, y1, z1, w, 0, 0, 0, 0, -d, 0, 1, 0, tones, glow, 4); // up
            face(m, x0, y0, z0, w, 0, 0, 0, 0, d, 0, -1, 0, tones, glow, 5); // down
        }

        private void face(Matrix4f m, float ox, float oy, float oz, float ux, float uy, float uz,
                float vx, float vy, float vz, float nx, float ny, float nz, int[] tones, boolean glow, int side) {
            // The scale has the same magnitude on all axes (flip only changes the sign of x), so a
            // normal transformed as a direction stays perpendicular to its face, mirroring
            // included. It is renormalised because the matrix scales it by m.
            m.transformDirection(nx, ny, nz, normal).normalize();
            // Skip faces turned away from the camera, which sits at the origin.
            m.transformPosition(ox + (ux + vx) * 0.5f, oy + (uy + vy) * 0.5f, oz + (uz + vz) * 0.5f, at);
            // Positions are camera-relative because the base matrix translates by minus the
            // camera. A non-negative dot means the face points away or is seen edge-on.
            if (normal.dot(at) >= 0f) return;
            // Faces facing the light get 0.62 to 1.0, which is then multiplied by the light level
            // (0.5 to 1). The result stays within 0.31 to 1, so dim() never pushes a channel past
            // a byte. Glowing boxes ignore both.
            float shade = glow ? 1f
                : (0.62f + 0.38f * Math.max(0f, normal.dot(SUN))) * lightLevel;

            // Split the face into roughly unit cells, each taking one of three tones by noise.
            int cu = Math.max(1, Math.round(Mth.sqrt(ux * ux + uy * uy + uz * uz)));
            int cv = Math.max(1, Math.round(Mth.sqrt(vx * vx + vy * vy + vz * vz)));
            m.transformPosition(ox, oy, oz, corner);
            m.transformDirection(ux, uy, uz, du).div(cu);
            m.transformDirection(vx, vy, vz, dv).div(cv);
            for (int j = 0; j < cv; j++)
                for (int i = 0; i < cu; i++) {
                    // The offsets per box and per side separate the patterns. The tones split
                    // roughly 60%, 28% and 12%.
                    float n = noise(i + part * 37, j + side * 53, seed);
                    int rgb = dim(tones[n < 0.6f ? 0 : n < 0.88f ? 1 : 2], shade);
                    float ax = corner.x + du.x * i + dv.x * j;
                    float ay = corner.y + du.y * i + dv.y * j;
                    float az = corner.z + du.z * i + dv.z * j;
                    vertex(out, ax, ay, az, rgb);
                    vertex(out, ax + du.x, ay + du.y, az + du.z, rgb);
                    vertex(out, ax + du.x + dv.x, ay + du.y + dv.y, az + du.z + dv.z, rgb);
                    vertex(out, ax + dv.x, ay + dv.y, az + dv.z, rgb);
                }
        }

        /** Between half and full brightness, by the block or sky light at the hand. */
        private float brightness(float partialTicks) {
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(x, y + 0.5, z));
            float emission = Math.max(LightTexture.block(light),
                LightTexture.sky(light) * level.getSkyDarken(partialTicks));
            // Full light (15) gives 1.0 and darkness gives 0.5. Sky light counts only as far as
            // the level's sky factor allows.
            return 0.5f + 0.5f * (emission / 15f);
        }

        private static int dim(int rgb, float k) {
            return ((int) (((rgb >> 16) & 0xFF) * k)) << 16 | ((int) (((rgb >> 8) & 0xFF) * k)) << 8
                | (int) ((rgb & 0xFF) * k);
        }

        /**
         * The dark hole under the hand: a ragged disc that dithers in as {@code open} rises, lighter
         * at its rim and darkest in the middle.
         */
        private void hole(VertexConsumer out, Vec3 cam, float open) {
            int cx = Mth.floor(this.x / PIXEL), cz = Mth.floor(this.z / PIXEL);
            int[] rim = RAMPS[2];
            // A ±7 cell square covers the largest ragged radius of 3.8 + 2.6 = 6.4 cells.
            for (int dx = -7; dx <= 7; dx++) {
                for (int dz = -7; dz <= 7; dz++) {
                    float edge = Mth.sqrt(dx * dx + dz * dz);
                    float reach = 3.8f + noise(cx + dx, cz + dz, seed) * 2.6f;
                    if (edge > reach) continue;
                    if (dither(cx + dx, 0, cz + dz) >= open) continue;
                    // Uses ramp 2 whatever the options say: the outermost cell ring takes rim[0],
                    // the next rim[1], and the inside rim[3].
                    int rgb = edge > reach - 1f ? rim[0] : edge > reach - 2f ? rim[1] : rim[3];
                    flat(out, cam, (cx + dx) * PIXEL, y + 0.04D, (cz + dz) * PIXEL, PIXEL, rgb);
                }
            }
        }

        private static float easeOutBack(float t) {
            // Overshoots past 1 before settling.
            float c = 1.4f, u = t - 1f;
            // Gives 0 at t = 0 and 1 at t = 1. It peaks near 1.07 around t = 0.6, so the wrist
            // briefly passes WRIST_HIGH.
            return 1f + (c + 1f) * u * u * u + c * u * u;
        }

        /** Relative finger lengths, index to little finger. */
        private static final float[] FINGER_LENGTH = {0.85f, 1.05f, 1.00f, 0.80f};
        /** Finger bone lengths, from the knuckle outward; the thumb uses the last two. */
        private static final float[] BONE_LENGTH = {4.2f, 3.2f, 2.6f};
        /** Distance between neighbouring fingers. */
        private static final float SPACING = 2.6f;
        /** Height from the palm bar to the knuckles. */
        private static final float PALM = 6.0f;
        /** Width of the first finger bone. */
        private static final float WIDTH = 1.5f;
        /** Height offset of the hand when sunk. */
        private static final float WRIST_LOW = -1.5f;
        /** Height offset of the hand when fully risen. */
        private static final float WRIST_HIGH = 0.12f;
        private static final int[] BONES = {0xDADAD3, 0xC2C2BA, 0xA0A098};
        private static final int[] JOINTS = {0x94948C, 0x808078, 0x6E6E66};
        private static final int[] CLAWS = {0x4A2A86, 0x3E2074, 0x30185C};
        private static final int[] TIPS = {0xB070FF, 0x9A55F0, 0x8A45E0};
        /** Light direction for face shading. */
        private static final Vector3f SUN = new Vector3f(-0.35f, 0.8f, 0.48f).normalize();
        /** Horizontal distance under which the hand itself is not drawn. */
        private static final float NEAR_HAND = 1.25f;
    }

    /**
     * No instances; everything here is static.
     */
    private NaeusFxParticles() {}
}
