package com.jalberen.legendarybosses.entity.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Entity 303 spectacle layer on top of {@link DisplayFx}: slash arcs,
 * crack paths, data streams and pulses, lasers, sigils and spinning rings,
 * orbs, shock rings, pixel scatters, glitch words, scanlines, corrupted tiles
 * and magma eruptions.
 *
 * <p>Offsets passed to {@link DisplayFx} are always relative to a caller-chosen
 * anchor.
 */
public final class Entity303Fx {

    /** Block states and text colour for one colour scheme. */
    public record Palette(BlockState band, BlockState halo, BlockState core, int rgb) {
        /** Red with a white core. */
        public static final Palette RED = new Palette(
                Blocks.RED_CONCRETE.defaultBlockState(),
                Blocks.RED_STAINED_GLASS.defaultBlockState(),
                Blocks.WHITE_CONCRETE.defaultBlockState(),
                0xFF2020);
        /** Magenta with a white core. */
        public static final Palette MAGENTA = new Palette(
                Blocks.MAGENTA_CONCRETE.defaultBlockState(),
                Blocks.MAGENTA_STAINED_GLASS.defaultBlockState(),
                Blocks.WHITE_CONCRETE.defaultBlockState(),
                0xFF33EE);
        /** Orange with a yellow core; used by the magma eruption. */
        public static final Palette ORANGE = new Palette(
                Blocks.ORANGE_CONCRETE.defaultBlockState(),
                Blocks.ORANGE_STAINED_GLASS.defaultBlockState(),
                Blocks.YELLOW_CONCRETE.defaultBlockState(),
                0xFF8A1A);
    }

    /**
     * UP is shared, so every in-place JOML operation on it here works on a copy.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);
    private static final Vector3f ZERO_SIZE = new Vector3f(0, 0, 0);

    private static final BlockState BLACK = Blocks.BLACK_CONCRETE.defaultBlockState();
    private static final BlockState MAGENTA = Blocks.MAGENTA_CONCRETE.defaultBlockState();

    private final DisplayFx fx;
    private final RandomSource random;

    public Entity303Fx(DisplayFx fx, RandomSource random) {
        this.fx = fx;
        this.random = random;
    }

    // ---------------------------------------------------------------
    // Sword slashes
    // ---------------------------------------------------------------

    /**
     * The signature 303 slash: a crescent ribbon that unfurls from one end of
     * the arc and sweeps to the other.
     *
     * <p>The arc is built from short chord boxes, each scaled along its own
     * tangent and spawned with a stagger so the stroke visibly travels in the
     * sweep direction. Every segment has a halo and a band layer, plus a core
     * layer towards the middle of the arc; the width tapers towards both ends,
     * and each segment flies outward past the arc and collapses to nothing.
     *
     * @param center    world anchor the arc is drawn around
     * @param forward   horizontal direction the slash faces
     * @param radius    arc radius (blocks)
     * @param sweepFrom start angle in degrees relative to {@code forward}
     * @param sweepTo   end angle in degrees
     * @param tiltDeg   ribbon roll in degrees: 0 = flat on the ground, 90 =
     *                  upright in the vertical plane through {@code forward}
     * @param thickness band thickness of the blade
     * @param duration  total sweep time in ticks
     */
    public void slash(Palette palette, Vec3 center, Vec3 forward, double radius,
            double sweepFrom, double sweepTo, double tiltDeg, float thickness, int duration) {
        Vector3f f = DisplayFx.vec(new Vec3(forward.x, 0, forward.z).normalize());
        Vector3f right = new Vector3f(-f.z, 0, f.x);
        double rr = Math.toRadians(tiltDeg);
        // da is the sweep's second axis, rolled from right (tilt 0) to straight up (tilt 90). f
        // and da are unit and perpendicular, so b, their cross product, is the unit normal of the
        // arc's plane.
        Vector3f da = new Vector3f(right).mul((float) Math.cos(rr))
                .add(new Vector3f(UP).mul((float) Math.sin(rr)));
        Vector3f b = new Vector3f(f).cross(da).normalize();

        int segments = 12;
        for (int i = 0; i < segments; i++) {
            // Angles are measured from forward towards da, so 0° is straight ahead. Sweeping -60
            // to 60, segment 0 runs from -60° to -50°.
            double t0 = Math.toRadians(sweepFrom + (sweepTo - sweepFrom) * i / segments);
            double t1 = Math.toRadians(sweepFrom + (sweepTo - sweepFrom) * (i + 1) / segments);
            double tm = (t0 + t1) * 0.5;
            Vector3f radial = new Vector3f(f).mul((float) Math.cos(tm))
                    .add(new Vector3f(da).mul((float) Math.sin(tm)));
            Vector3f tangent = new Vector3f(f).mul((float) -Math.sin(tm))
                    .add(new Vector3f(da).mul((float) Math.cos(tm)));
            Vector3f mid = new Vector3f(radial).mul((float) radius);
            // mild overlap so neighbours never leave gaps even at tilt
            float chord = (float) (2 * radius * Math.sin(Math.abs(t1 - t0) * 0.5)) * 1.2f;
            // Taper is the sine of the segment's midpoint fraction. With 12 segments the end
            // pieces get sin(π/24) ≈ 0.13, so width is 0.35 × thickness, while the middle pieces
            // get about 0.99, so nearly full thickness. The core test below drops the core only on
            // the two end pieces, since the next ones have taper ≈ 0.38.
            float taper = (float) Math.sin(Math.PI * (i + 0.5) / segments);
            float w = thickness * (0.25f + 0.75f * taper);
            Quaternionf rot = DisplayFx.basis(b, radial, tangent);
            // Integer division: the first segment always appears at tick 1 and the last at 1 + 11
            // × duration / 12. With duration 12 each segment starts one tick after the previous
            // one; with duration 6 the segments start in pairs on the same tick.
            int delay = 1 + i * duration / segments;
            // the whip: out past the arc, brief, then gone
            Vector3f flyOut = new Vector3f(radial).mul((float) radius + 0.45f);
            // All three layers share one pose and timing. The halo is widest and lives longest (12
            // ticks) and the core is thinnest and goes first (9), so the blade sheds from the
            // inside out.
            layer(palette.halo(), center, rot, mid, flyOut,
                    new Vector3f(0.05f, w * 1.7f, chord), delay, 12);
            layer(palette.band(), center, rot, mid, flyOut,
                    new Vector3f(0.07f, w, chord), delay, 11);
            if (taper > 0.35f) {
                layer(palette.core(), center, rot, mid, flyOut,
                        new Vector3f(0.09f, w * 0.3f, chord * 0.9f), delay, 9);
            }
        }
    }

    private void layer(BlockState state, Vec3 anchor, Quaternionf rot, Vector3f mid, Vector3f flyOut,
            Vector3f scale, int delay, int life) {
        // A layer starts at zero size on the arc and reaches full scale at tick delay. Three ticks
        // later it flies out to flyOut while its width collapses to 0 and its length stretches by
        // 10%.
        fx.block(state, anchor, DisplayFx.Pose.box(mid, rot, ZERO_SIZE))
                .key(delay, DisplayFx.Pose.box(mid, rot, scale), 2)
                .key(delay + 3, DisplayFx.Pose.box(flyOut, rot,
                        new Vector3f(scale.x, 0, scale.z * 1.1f)), 5)
                .life(delay + life);
    }

    // ---------------------------------------------------------------
    // Crack paths
    // ---------------------------------------------------------------

    /**
     * A fissure growing segment by segment along a world-space path (absolute
     * points, sampled by the caller from the ground): a black body under the
     * palette's halo, band and core layers. Branches sprout off some joints,
     * and digit glyphs light up every other joint.
     */
    public void crack(Palette palette, List<Vec3> points, int delayPerSegment, int life) {
        if (points.size() < 2) {
            return;
        }
        Vec3 anchor = points.get(0);
        int moveLife = (points.size() - 1) * delayPerSegment;
        // Every segment starts fading on the same tick, after the last one has grown. For example,
        // 5 points at 2 ticks per segment with life 20 give segments at ticks 1, 3, 5 and 7 and a
        // shared fade at tick 28.
        int holdLife = moveLife + life;
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 a = points.get(i);
            Vec3 b = points.get(i + 1);
            int seg = 1 + i * delayPerSegment;
            crackSegment(palette, anchor, a, b, seg, holdLife, 1.0f);

            // sparse branch: a hairline shooting off at 35-70 degrees
            if (i > 0 && random.nextFloat() < 0.6f) {
                Vec3 dir = b.subtract(a);
                double side = random.nextBoolean() ? 1 : -1;
                double ang = Math.toRadians(35 + random.nextDouble() * 35) * side;
                // Only the normalized horizontal direction is rotated, so the branch is 0.6 to 1.5
                // blocks long whatever the segment length. Its end keeps the joint's height
                // instead of sampling the ground.
                Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();
                Vec3 branch = new Vec3(flat.x * Math.cos(ang) - flat.z * Math.sin(ang), 0,
                        flat.x * Math.sin(ang) + flat.z * Math.cos(ang));
                Vec3 branchEnd = a.add(branch.scale(0.6 + random.nextDouble() * 0.9));
                crackSegment(palette, anchor, a, new Vec3(branchEnd.x, a.y, branchEnd.z),
                        seg + 1, holdLife - 2, 0.6f);
            }

            // the glitch's calling card every other joint: 0 or 1
            if (i % 2 == 0) {
                // Glyphs sit on joints 0, 2, 4 and so on, lifted 0.2 above the path and born with
                // the segment that starts there.
                glyph(a.add(0, 0.2, 0), random.nextBoolean() ? "1" : "0",
                        palette.rgb(), 1.6, seg, 16);
            }
        }
    }

    private void crackSegment(Palette palette, Vec3 anchor, Vec3 a, Vec3 b,
            int delay, int holdLife, float amp) {
        // Offsets are relative to the path's first point, which anchors every segment. The 0.015
        // lift keeps the lowest layer off the ground surface.
        Vector3f from = DisplayFx.vec(a.subtract(anchor)).add(0, 0.015f, 0);
        Vector3f delta = DisplayFx.vec(b.subtract(a));
        // The extra 0.12 lets each segment reach past the next joint, so turns show no gap.
        float len = delta.length() + 0.12f;
        Quaternionf rot = DisplayFx.lookAlong(delta);

        // Layers are stacked 0.01 apart and narrow from 0.62 (black) to 0.05 (core) times amp, so
        // each colour shows as a stripe along the middle of the one below.
        crackLayer(BLACK, anchor, from, rot, 0.62f * amp, 0.03f, len, delay, holdLife);
        crackLayer(palette.halo(), anchor, new Vector3f(from).add(0, 0.01f, 0), rot,
                0.34f * amp, 0.04f, len, delay, holdLife);
        crackLayer(palette.band(), anchor, new Vector3f(from).add(0, 0.02f, 0), rot,
                0.16f * amp, 0.05f, len, delay, holdLife);
        crackLayer(palette.core(), anchor, new Vector3f(from).add(0, 0.03f, 0), rot,
                0.05f * amp, 0.06f, len, delay, holdLife);
    }

    private void crackLayer(BlockState state, Vec3 anchor, Vector3f from, Quaternionf rot,
            float w, float h, float len, int delay, int holdLife) {
        // A layer starts at 30% width with zero length and grows to full length by its delay. It
        // holds until holdLife, then thins to zero width over 8 ticks; its life ends one tick
        // after that.
        fx.block(state, anchor, DisplayFx.Pose.bar(from, rot, w * 0.3f, h, 0))
                .key(delay, DisplayFx.Pose.bar(from, rot, w, h, len), 3)
                .key(holdLife, DisplayFx.Pose.bar(from, rot, 0, h, len), 8)
                .life(holdLife + 9);
    }

    // ---------------------------------------------------------------
    // Data streams / pulses / laser
    // ---------------------------------------------------------------

    /**
     * A short data burst from {@code from} to {@code to}: a flashing core bar,
     * tumbling packets with halo bodies along the line, and the odd binary
     * glyph.
     */
    public void dataStream(Palette palette, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double len = delta.length();
        Vec3 n = delta.normalize();
        Quaternionf rot = DisplayFx.lookAlong(DisplayFx.vec(n));

        fx.block(palette.core(), from, DisplayFx.Pose.bar(new Vector3f(), rot, 0.02f, 0.02f, (float) len))
                .key(1, DisplayFx.Pose.bar(new Vector3f(), rot, 0.07f, 0.07f, (float) len), 1)
                .key(5, DisplayFx.Pose.bar(new Vector3f(), rot, 0, 0, (float) len), 4)
                .life(10);

        // One packet per 1.1 blocks, truncated and capped at 26. A 10-block line gets 9 packets, a
        // line under 1.1 blocks gets only the core bar, and the cap applies from about 28.6
        // blocks.
        int packets = (int) Math.min(26, len / 1.1);
        for (int i = 0; i < packets; i++) {
            // Packets sit at the centres of equal bins; 9 packets on 10 blocks are at 0.56, 1.67,
            // 2.78 and so on.
            double along = (i + 0.5) * len / packets;
            Vector3f at = DisplayFx.vec(n.scale(along));
            // Three packets share each tick, so the burst runs from `from` towards `to`; 9 packets
            // fire on ticks 1, 2 and 3.
            int d = 1 + i / 3;
            Quaternionf flickA = new Quaternionf(rot).rotateZ((float) Math.toRadians(45))
                    .rotateX((float) Math.toRadians(35));
            Quaternionf flickB = new Quaternionf(rot).rotateZ((float) Math.toRadians(225))
                    .rotateX((float) Math.toRadians(-35));
            // Every third packet is larger, 0.46 instead of 0.32, and its halo is 1.8 times that
            // size.
            float bright = 0.32f + (i % 3 == 0 ? 0.14f : 0f);
            BlockState st = (i % 2 == 0) ? palette.band() : palette.core();
            fx.block(st, from, DisplayFx.Pose.box(at, flickA, cube(0)))
                    .key(d, DisplayFx.Pose.box(at, flickA, cube(bright)), 1)
                    .key(d + 1, DisplayFx.Pose.box(at, flickB, cube(bright * 0.8f)), 3)
                    .key(d + 4, DisplayFx.Pose.box(new Vector3f(at).add(DisplayFx.vec(n.scale(0.8))),
                            flickA, cube(0)), 4)
                    .life(d + 9);
            // soft halo body behind the flickering square
            fx.block(palette.halo(), from, DisplayFx.Pose.box(at, flickB, cube(0)))
                    .key(d, DisplayFx.Pose.box(at, flickB, cube(bright * 1.8f)), 1)
                    .key(d + 2, DisplayFx.Pose.box(at, flickA, cube(0)), 5)
                    .life(d + 8);
            // Glyphs appear on packets 1, 5, 9 and so on.
            if (i % 4 == 1) {
                glyph(from.add(n.scale(along)), random.nextBoolean() ? "10" : "01",
                        palette.rgb(), 0.8, d, 8);
            }
        }
    }

    /** A few small spinning packets racing along a line. */
    public void dataPulse(Palette palette, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double len = delta.length();
        // Short lines draw nothing. This also keeps normalize away from a zero-length delta.
        if (len < 1) {
            return;
        }
        Vec3 n = delta.normalize();
        Quaternionf rot = DisplayFx.lookAlong(DisplayFx.vec(n));
        // One packet per 2.5 blocks, up to 12, so lines under 2.5 blocks get none. A 10-block line
        // gets 4 packets spaced 2.5 apart.
        int steps = (int) Math.min(12, len / 2.5);
        double jitter = random.nextDouble() * 1.5;
        for (int i = 0; i < steps; i++) {
            // One random shift of up to 1.5 blocks moves every packet forward. Clamping to len can
            // pile the last packets at the far end.
            double along = Math.min(len, jitter + i * len / Math.max(1, steps));
            Vector3f at = DisplayFx.vec(n.scale(along));
            // Each packet travels 2 blocks towards `to`, never past it, while shrinking to
            // nothing.
            Vector3f next = DisplayFx.vec(n.scale(Math.min(len, along + 2)));
            Quaternionf spinA = new Quaternionf(rot).rotateZ(0.8f).rotateX(0.6f);
            Quaternionf spinB = new Quaternionf(rot).rotateZ(2.4f).rotateX(-0.6f);
            float s = 0.28f + random.nextFloat() * 0.12f;
            BlockState st = (i % 2 == 0) ? palette.band() : palette.core();
            fx.block(st, from, DisplayFx.Pose.box(at, spinA, cube(s)))
                    .key(1, DisplayFx.Pose.box(next, spinB, cube(0)), 5)
                    .life(7);
        }
    }

    /** A steady laser beam; returns a laser to re-aim every tick. */
    public Laser laser(BlockState state, Vec3 from, Vec3 to) {
        Vector3f delta = DisplayFx.vec(to.subtract(from));
        // The handle is given no life here, so Laser.remove is this class's only way to take the
        // beam down.
        DisplayFx.Handle handle = fx.block(state, from,
                DisplayFx.Pose.bar(new Vector3f(), DisplayFx.lookAlong(delta),
                        0.05f, 0.05f, delta.length())).forever();
        return new Laser(handle, from);
    }

    public static final class Laser {

        private final DisplayFx.Handle handle;
        private final Vec3 anchor;

        Laser(DisplayFx.Handle handle, Vec3 anchor) {
            this.handle = handle;
            this.anchor = anchor;
        }

        public void aim(Vec3 from, Vec3 to, float width, int smoothing) {
            // The display stays at its spawn point. aim gives the new start as an offset from that
            // point, so the beam can follow a moving source.
            Vector3f translation = DisplayFx.vec(from.subtract(anchor));
            Vector3f delta = DisplayFx.vec(to.subtract(from));
            handle.moveNow(DisplayFx.Pose.bar(translation, DisplayFx.lookAlong(delta),
                    width, width, delta.length()), smoothing);
        }

        public void remove() {
            handle.kill();
        }
    }

    // ---------------------------------------------------------------
    // Sigils / rings / orbs / rings of light
    // ---------------------------------------------------------------

    /**
     * A spinning sigil: a band ring and a halo ring turning one way, a
     * counter-spinning inner core ring, and bold runes popping up around the
     * circle. Auto-despawns.
     */
    public void sigil(Palette palette, Vec3 center, Vec3 normal, float radius, int life) {
        Vector3f n = DisplayFx.vec(normal).normalize();
        // The seed must not be parallel to the normal, or the cross product below would vanish, so
        // X is used when the normal is near vertical. u, v and n then form a right-handed
        // orthonormal frame, and the rings lie in the u-v plane.
        Vector3f seed = Math.abs(n.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f u = new Vector3f(seed).cross(n).normalize();
        Vector3f v = new Vector3f(n).cross(u).normalize();

        ring(palette.band(), center, u, v, n, radius, 0.14f, 20, life, 18f);
        ring(palette.halo(), center, u, v, n, radius * 1.08f, 0.28f, 20, life, 18f);
        // The core ring is smaller, has fewer segments, and spins the opposite way and faster.
        ring(palette.core(), center, u, v, n, radius * 0.62f, 0.08f, 14, life, -26f);

        String[] runes = {"3", "0", "3", "◆", "3", "0", "3", "◆"};
        for (int i = 0; i < runes.length; i++) {
            // Eight runes, one every 45°, placed at 80% of the radius.
            double angle = i * Math.PI * 2 / runes.length;
            Vector3f ring = new Vector3f(u).mul((float) (Math.cos(angle) * radius * 0.8f))
                    .add(new Vector3f(v).mul((float) (Math.sin(angle) * radius * 0.8f)));
            Quaternionf rot = DisplayFx.basis(
                    new Vector3f(u).mul(-1).rotateAxis((float) angle, n.x, n.y, n.z),
                    new Vector3f(v).mul(-1).rotateAxis((float) angle, n.x, n.y, n.z),
                    n);
            Vector3f runePos = new Vector3f(ring).add(new Vector3f(n).mul(0.03f));
            // Each rune starts at the centre at scale 0, flies out to its place by tick 6, and
            // returns to the centre for the final collapse.
            fx.text(colored(runes[i], palette.rgb()), center,
                            DisplayFx.Pose.at(new Vector3f(), rot, 0), false, 0)
                    .key(1, DisplayFx.Pose.at(runePos, rot, radius * 1.4f), 5)
                    .key(life, DisplayFx.Pose.at(new Vector3f(), rot, 0), 5)
                    .life(life + 6);
        }
    }

    private void ring(BlockState state, Vec3 center, Vector3f u, Vector3f v, Vector3f n,
            float radius, float thickness, int segments, int life, float spinDegPerStep) {
        // One segment's chord plus 15% overlap. 20 segments on radius 2 give 2·2·sin 9° ≈ 0.63,
        // widened to about 0.72.
        float chord = (float) (2 * radius * Math.sin(Math.PI / segments)) * 1.15f;
        int step = 4;
        for (int i = 0; i < segments; i++) {
            double base = i * Math.PI * 2 / segments;
            // Each segment starts as a small sliver at the centre and unfolds onto the circle over
            // ticks 1 to 6.
            DisplayFx.Handle h = fx.block(state, center, ringPose(u, v, n, base, 0f, thickness, chord * 0.2f));
            h.key(1, ringPose(u, v, n, base, radius, thickness, chord), 5);
            for (int t = 6; t < life; t += step) {
                // There is one key every 4 ticks from tick 6. The angle grows by spinDegPerStep
                // per 4 ticks counted from tick 5, so 18 gives 4.5° per tick (22.5° at tick 10).
                // With life of 6 or less, no spin keys are added.
                double angle = base + Math.toRadians(spinDegPerStep * (t - 5) / step);
                h.key(t, ringPose(u, v, n, angle, radius, thickness, chord), step);
            }
            // The same formula is evaluated at life, so the collapse starts where the spin left
            // off instead of snapping back.
            double endAngle = base + Math.toRadians((double) (spinDegPerStep * (life - 5)) / step);
            h.key(life, ringPose(u, v, n, endAngle, 0f, thickness, 0f), 5).life(life + 6);
        }
    }

    private static DisplayFx.Pose ringPose(Vector3f u, Vector3f v, Vector3f n, double angle, float radius,
            float thickness, float chord) {
        Vector3f radial = new Vector3f(u).mul((float) Math.cos(angle))
                .add(new Vector3f(v).mul((float) Math.sin(angle)));
        // Taking the tangent from radial × n keeps the chord along the circle; thickness runs
        // radially and the fixed 0.03 runs along the normal.
        Vector3f tangent = new Vector3f(radial).cross(n).normalize();
        Quaternionf rot = DisplayFx.basis(radial, n, tangent);
        return DisplayFx.Pose.box(new Vector3f(radial).mul(radius), rot, new Vector3f(thickness, 0.03f, chord));
    }

    /** Charging orb: growing, counter-rotating core, band and halo layers. */
    public void orb(Palette palette, Vec3 at, float radius, int chargeTicks, int life) {
        final Vector3f origin = new Vector3f();
        DisplayFx.Handle core = fx.block(palette.core(), at,
                DisplayFx.Pose.box(origin, new Quaternionf(), ZERO_SIZE));
        DisplayFx.Handle band = fx.block(palette.band(), at,
                DisplayFx.Pose.box(origin, new Quaternionf(), ZERO_SIZE));
        DisplayFx.Handle halo = fx.block(palette.halo(), at,
                DisplayFx.Pose.box(origin, new Quaternionf(), ZERO_SIZE));
        // Keys every 4 ticks with 4-tick transitions keep growth and spin continuous.
        for (int t = 1; t < life; t += 4) {
            // Size ramps linearly to full at chargeTicks and then holds; with chargeTicks 20, k is
            // 0.25 at tick 5. Math.max stops a chargeTicks of 0 from dividing by zero.
            float k = Math.min(1f, (float) t / Math.max(1, chargeTicks));
            Quaternionf r1 = new Quaternionf().rotateXYZ(t * 0.35f, t * 0.5f, t * 0.2f);
            Quaternionf r2 = new Quaternionf().rotateXYZ(-t * 0.3f, t * 0.4f, -t * 0.25f);
            // Core is 45%, band 70% and halo the full radius. Core and halo share one rotation,
            // and the band counter-rotates.
            core.key(t, DisplayFx.Pose.box(origin, r1, cube(radius * 0.45f * k)), 4);
            band.key(t, DisplayFx.Pose.box(origin, r2, cube(radius * 0.7f * k)), 4);
            halo.key(t, DisplayFx.Pose.box(origin, r1, cube(radius * k)), 4);
        }
        for (DisplayFx.Handle h : new DisplayFx.Handle[]{core, band, halo}) {
            h.key(life, DisplayFx.Pose.box(origin, new Quaternionf(), ZERO_SIZE), 3).life(life + 4);
        }
    }

    /**
     * Expanding ring wall of light in the XZ plane. Each node is a thin wall
     * tangent to the circle that flattens as it expands.
     */
    public void shockRing(Palette palette, Vec3 center, float fromRadius, float toRadius, int expandTicks) {
        Vector3f u = new Vector3f(1, 0, 0);
        Vector3f v = new Vector3f(0, 0, 1);
        int segments = 28;
        for (int i = 0; i < segments; i++) {
            double angle = i * Math.PI * 2 / segments;
            // Each chord is worked out for its own radius, so neighbouring walls still touch at
            // the end. 28 segments from radius 2 to 6 grow from about 0.54 to 1.61 blocks wide.
            float chordSize = (float) (2 * fromRadius * Math.sin(Math.PI / segments)) * 1.2f;
            float chordSizeEnd = (float) (2 * toRadius * Math.sin(Math.PI / segments)) * 1.2f;
            // The halo starts 0.9 tall and the band 0.35; both end flat.
            fx.block(palette.halo(), center, wallPose(u, v, angle, fromRadius, 0.9f, chordSize))
                    .key(1, wallPose(u, v, angle, toRadius, 0f, chordSizeEnd), expandTicks)
                    .life(expandTicks + 2);
            fx.block(palette.band(), center, wallPose(u, v, angle, fromRadius, 0.35f, chordSize))
                    .key(1, wallPose(u, v, angle, toRadius, 0f, chordSizeEnd), expandTicks)
                    .life(expandTicks + 2);
        }
    }

    private static DisplayFx.Pose wallPose(Vector3f u, Vector3f v, double angle, float radius,
            float height, float chord) {
        Vector3f radial = new Vector3f(u).mul((float) Math.cos(angle))
                .add(new Vector3f(v).mul((float) Math.sin(angle)));
        Vector3f tangent = new Vector3f(u).mul((float) -Math.sin(angle))
                .add(new Vector3f(v).mul((float) Math.cos(angle)));
        Quaternionf rot = DisplayFx.basis(radial, UP, tangent);
        // Raising the centre by half the height keeps the wall's bottom edge level with the anchor
        // while it shrinks.
        return DisplayFx.Pose.box(new Vector3f(radial).mul(radius).add(0, height * 0.5f, 0),
                rot, new Vector3f(0.08f, height, chord));
    }

    // ---------------------------------------------------------------
    // Pixel scatters / glyphs / storms / scanlines / corrupted tiles
    // ---------------------------------------------------------------

    /** Black, magenta and accent-coloured pixel scraps flying from a point. */
    public void pixels(Vec3 at, int count, float spread, Palette accent) {
        for (int i = 0; i < count; i++) {
            BlockState color = switch (random.nextInt(3)) {
                case 0 -> BLACK;
                case 1 -> MAGENTA;
                default -> accent.band();
            };
            float size = 0.10f + random.nextFloat() * 0.22f;
            // Scraps start inside a 0.6-wide column up to 1.8 above `at`.
            Vector3f from = new Vector3f((random.nextFloat() - 0.5f) * 0.6f,
                    random.nextFloat() * 1.8f, (random.nextFloat() - 0.5f) * 0.6f);
            // The vertical range is -0.3 to 0.7 times spread, so most scraps fly upward.
            Vector3f to = new Vector3f(from).add((random.nextFloat() - 0.5f) * spread,
                    (random.nextFloat() - 0.3f) * spread, (random.nextFloat() - 0.5f) * spread);
            Quaternionf spin = new Quaternionf().rotateXYZ(random.nextFloat() * 6f,
                    random.nextFloat() * 6f, random.nextFloat() * 6f);
            int life = 6 + random.nextInt(8);
            fx.block(color, at, DisplayFx.Pose.box(from, new Quaternionf(), cube(size)))
                    .key(1, DisplayFx.Pose.box(to, spin, cube(0)), life)
                    .life(life + 1);
        }
    }

    /** A bold glitch word/number that pops in, then rises by {@code rise} while shrinking away. */
    public void glyph(Vec3 at, String text, int rgb, double rise, int bornTicks, int lifeTicks) {
        Quaternionf none = new Quaternionf();
        // The text pops to scale 1.6 over 2 ticks at bornTicks, then rises and shrinks to nothing
        // over lifeTicks. Its life leaves one spare tick.
        fx.text(colored(text, rgb), at, DisplayFx.Pose.at(new Vector3f(), none, 0), true, 0)
                .key(bornTicks, DisplayFx.Pose.at(new Vector3f(), none, 1.6f), 2)
                .key(bornTicks + 2, DisplayFx.Pose.at(new Vector3f(0, (float) rise, 0), none, 0),
                        lifeTicks)
                .life(bornTicks + lifeTicks + 3);
    }

    /** A text hologram that pops in and lingers for {@code holdTicks}. */
    public DisplayFx.Handle hologram(Vec3 at, Component text, float scale, int background, int holdTicks) {
        Quaternionf none = new Quaternionf();
        // Text overshoots to 115% and then settles. The fade key is kept at tick 4 or later so it
        // stays after the settle key; holdTicks 40 fades over ticks 37 to 40. For holdTicks under
        // 7, life ends before the fade finishes.
        return fx.text(text, at, DisplayFx.Pose.at(new Vector3f(), none, 0), true, background)
                .key(1, DisplayFx.Pose.at(new Vector3f(), none, scale * 1.15f), 2)
                .key(3, DisplayFx.Pose.at(new Vector3f(), none, scale), 2)
                .key(Math.max(4, holdTicks - 3),
                        DisplayFx.Pose.at(new Vector3f(0, 0.3f, 0), none, 0), 3)
                .life(holdTicks);
    }

    /** Storm of glitch words popping up across a region above a point. */
    public void errorStorm(Vec3 at, int count, double spreadRadius, Palette palette) {
        String[] words = {"ERROR", "NULL", "0x303", "FATAL", "404", "SEGFAULT", "NaN", "303"};
        for (int i = 0; i < count; i++) {
            // Words land up to spreadRadius either way on X and Z, and 0.5 to 3 blocks above `at`.
            Vec3 p = at.add((random.nextDouble() - 0.5) * spreadRadius * 2,
                    0.5 + random.nextDouble() * 2.5,
                    (random.nextDouble() - 0.5) * spreadRadius * 2);
            // Each word is born on tick 1 to 10, holds 6 to 11 ticks, and has shrunk by born + 13,
            // inside its life of born + 20. Half are white and half use the palette colour, on a
            // semi-transparent black background (ARGB alpha 0xAA).
            int born = 1 + random.nextInt(10);
            DisplayFx.Handle handle = fx.text(colored(words[random.nextInt(words.length)],
                            random.nextBoolean() ? palette.rgb() : 0xFFFFFF), p,
                    DisplayFx.Pose.at(new Vector3f(), new Quaternionf(), 0), true, 0xAA000000);
            // pop in, hold briefly, then shrink away
            handle.key(born, DisplayFx.Pose.at(new Vector3f(), new Quaternionf(),
                            1.4f + random.nextFloat()), 1)
                    .key(born + 6 + random.nextInt(6), DisplayFx.Pose.at(new Vector3f(), new Quaternionf(), 0), 2)
                    .life(born + 20);
        }
    }

    /** A horizontal scanline flash sweeping down from {@code height} to the feet. */
    public void scanline(Palette palette, Vec3 feet, float width, float height) {
        Quaternionf none = new Quaternionf();
        // The halo sweeps from height down to the feet by tick 9, then shrinks away. The core does
        // the same at 80% width and half the thickness.
        fx.block(palette.halo(), feet,
                        DisplayFx.Pose.box(new Vector3f(0, height, 0), none, new Vector3f(width, 0.04f, width)))
                .key(1, DisplayFx.Pose.box(new Vector3f(0, 0, 0), none, new Vector3f(width, 0.04f, width)), 8)
                .key(9, DisplayFx.Pose.box(new Vector3f(0, 0, 0), none, ZERO_SIZE), 2)
                .life(12);
        fx.block(palette.core(), feet,
                        DisplayFx.Pose.box(new Vector3f(0, height, 0), none,
                                new Vector3f(width * 0.8f, 0.02f, width * 0.8f)))
                .key(1, DisplayFx.Pose.box(new Vector3f(0, 0, 0), none,
                        new Vector3f(width * 0.8f, 0.02f, width * 0.8f)), 8)
                .key(9, DisplayFx.Pose.box(new Vector3f(0, 0, 0), none, ZERO_SIZE), 2)
                .life(12);
    }

    /**
     * An arena tile turning corrupted: a flat tile flickering between
     * black and magenta concrete, like dead pixels spreading across the floor.
     */
    public void corruptTile(Vec3 blockTopCorner, int growTicks, int flickerTicks, boolean magentaFirst) {
        BlockState first = magentaFirst ? MAGENTA : BLACK;
        BlockState second = magentaFirst ? BLACK : MAGENTA;
        Quaternionf none = new Quaternionf();
        // This offset from the corner is the middle of the block's top face. The tile grows to
        // 1.01 wide so neighbouring tiles overlap and leave no seams.
        Vector3f flat = new Vector3f(0.5f, 0.02f, 0.5f);
        DisplayFx.Handle h = fx.block(first, blockTopCorner,
                        DisplayFx.Pose.box(flat, none, new Vector3f(0, 0.04f, 0)))
                .key(growTicks, DisplayFx.Pose.box(flat, none, new Vector3f(1.01f, 0.04f, 1.01f)), 3);
        // flicker the surface
        for (int f = growTicks + 8; f < growTicks + flickerTicks; f += 8 + random.nextInt(10)) {
            h.block(f, second).block(f + 2, first);
        }
        h.key(growTicks + flickerTicks, DisplayFx.Pose.box(flat, none, new Vector3f(0, 0.04f, 0)), 4)
                .life(growTicks + flickerTicks + 5);
        // a thin glass telegraph spreading across the tile while it grows
        fx.block(Blocks.MAGENTA_STAINED_GLASS.defaultBlockState(), blockTopCorner,
                        DisplayFx.Pose.box(flat, none, new Vector3f(0.2f, 0.02f, 0.2f)))
                .key(1, DisplayFx.Pose.box(flat, none, new Vector3f(1, 0.02f, 1)), growTicks)
                .life(growTicks + 1);
    }

    // ---------------------------------------------------------------
    // Ground eruptions and cracks
    // ---------------------------------------------------------------

    /** Magma spikes jutting up from the ground, with cracks fanning out and chunks thrown around. */
    public void magmaEruption(Vec3 base, BiFunction<Double, Double, Double> groundAt) {
        BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
        // The main spike erupts on tick 1 and is 3 blocks tall. The flanking spikes follow on
        // ticks 2, 3 and 4, 0.7 blocks off centre and 1.4 to 2.2 tall.
        spike(Palette.ORANGE, base, 1, 3.0f, magma, 16);
        // 3 smaller flanking spikes at irregular angles/heights
        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double ox = Math.cos(a) * 0.7, oz = Math.sin(a) * 0.7;
            spike(Palette.ORANGE, base.add(ox, 0, oz), 2 + i, 1.4f + random.nextFloat() * 0.8f, magma, 14);
        }
        // crack tongues fanning out along the ground
        starburst(Palette.ORANGE, base, 6, 1.6, 3.0, 14, groundAt);
        // chunks thrown up that land around the base
        for (int i = 0; i < 7; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double out = 1.0 + random.nextDouble() * 2.2;
            float elevation = 2.5f + random.nextFloat() * 2.5f;
            // Each chunk peaks halfway out at 2.5 to 5 blocks up and lands 1 to 3.2 blocks out,
            // 0.1 above the base. Chunks 0, 3 and 6 are shroomlight.
            Vector3f start = new Vector3f((float) (Math.cos(a) * out * 0.5), elevation, (float) (Math.sin(a) * out * 0.5));
            Vector3f end = new Vector3f((float) (Math.cos(a) * out), 0.1f, (float) (Math.sin(a) * out));
            float size = 0.25f + random.nextFloat() * 0.3f;
            Quaternionf spin1 = new Quaternionf().rotateXYZ(random.nextFloat() * 3f, random.nextFloat() * 3f, 0);
            Quaternionf spin2 = new Quaternionf().rotateXYZ(random.nextFloat() * 6f, random.nextFloat() * 6f, random.nextFloat() * 6f);
            BlockState st = (i % 3 == 0) ? Blocks.SHROOMLIGHT.defaultBlockState() : magma;
            fx.block(st, base, DisplayFx.Pose.box(new Vector3f(0, 0.2f, 0), spin1, cube(size)))
                    .key(1, DisplayFx.Pose.box(start, spin2, cube(size)), 6)
                    .key(7, DisplayFx.Pose.box(end, spin1, cube(size * 0.8f)), 7)
                    .key(15, DisplayFx.Pose.box(end, spin2, cube(0)), 4)
                    .life(20);
        }
    }

    /** A jagged spike: a buried wall that erupts from the ground at a slight tilt, palette seams riding its face. */
    public void spike(Palette palette, Vec3 base, int eruptTick, float maxHeight, BlockState wallStone, int holdTicks) {
        double yaw = random.nextDouble() * Math.PI * 2;
        double tilt = Math.toRadians(random.nextDouble() * 22);
        // A unit axis tilted up to 22° from vertical in a random direction.
        Vector3f axis = new Vector3f(
                (float) (Math.sin(tilt) * Math.cos(yaw)),
                (float) Math.cos(tilt),
                (float) (Math.sin(tilt) * Math.sin(yaw)));
        // The random roll about the axis varies which face of the spike shows.
        Quaternionf spikeRot = DisplayFx.lookAlong(axis).rotateZ(random.nextFloat() * 6f);
        spikeLayer(wallStone, base, axis, spikeRot, 0.55f, maxHeight * 0.45f, eruptTick, holdTicks);
        // The stone layers are thicker but shorter. Band and core reach 1.08 and 1.15 of
        // maxHeight, so their seams stick out past the stone tip.
        spikeLayer(wallStone, base, axis, spikeRot, 0.3f, maxHeight, eruptTick, holdTicks);
        spikeLayer(palette.halo(), base, axis, spikeRot, 0.38f, maxHeight * 0.85f, eruptTick, holdTicks);
        spikeLayer(palette.band(), base, axis, spikeRot, 0.14f, maxHeight * 1.08f, eruptTick, holdTicks);
        spikeLayer(palette.core(), base, axis, spikeRot, 0.06f, maxHeight * 1.15f, eruptTick, holdTicks);
    }

    private void spikeLayer(BlockState state, Vec3 base, Vector3f axis, Quaternionf rot,
            float thickness, float grownLen, int eruptTick, int holdTicks) {
        // buried: the whole bar sits below the anchor; raised: only its foot stays below
        Vector3f pose0 = new Vector3f(axis).mul(-grownLen - 0.2f);
        // Buried, a bar of length grownLen starting at -(grownLen + 0.2) ends 0.2 below the
        // anchor. Raised, it starts 0.25 below and tops out at grownLen - 0.25.
        Vector3f pose1 = new Vector3f(axis).mul(-0.25f);
        // After holding, the bar sinks back to the buried pose at 60% thickness.
        fx.block(state, base, DisplayFx.Pose.bar(pose0, rot, thickness, thickness, grownLen))
                .key(eruptTick, DisplayFx.Pose.bar(pose1, rot, thickness, thickness, grownLen), 2)
                .key(eruptTick + 2 + holdTicks, DisplayFx.Pose.bar(pose0, rot,
                        thickness * 0.6f, thickness * 0.6f, grownLen), 6)
                .life(eruptTick + holdTicks + 9);
    }

    /** {@code branchCount} crack tongues fanning out from {@code center}, jagged and hugging the ground. */
    public void starburst(Palette palette, Vec3 center, int branchCount, double minLen, double maxLen,
            int holdTicks, BiFunction<Double, Double, Double> groundAt) {
        double startAngle = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < branchCount; i++) {
            // Tongues are spaced evenly from a random start angle, each nudged by up to ±0.25 rad.
            double a = startAngle + i * Math.PI * 2 / branchCount + (random.nextDouble() - 0.5) * 0.5;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            double len = minLen + random.nextDouble() * (maxLen - minLen);
            // About one segment per 0.7 blocks and at least 2; a 3-block tongue gets 4 segments of
            // 0.75.
            int segments = Math.max(2, (int) Math.round(len / 0.7));
            List<Vec3> path = jaggedPath(center, dir, segments, len / segments, 0.22, groundAt);
            // One tick per segment, so each tongue grows one joint per tick.
            crack(palette, path, 1, holdTicks);
        }
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private static Vector3f cube(float size) {
        return new Vector3f(size, size, size);
    }

    /** Bold text in the given colour. */
    public static Component colored(String text, int rgb) {
        return Component.literal(text).withStyle(style ->
                style.withColor(TextColor.fromRgb(rgb)).withBold(true));
    }

    /**
     * A jagged world-space path: {@code steps} segments along {@code dir} with
     * left/right jitter, each point laid on the ground via {@code groundAt}, so
     * a crack drawn from the result never floats or sinks. Feed it to
     * {@link #crack}.
     */
    public List<Vec3> jaggedPath(Vec3 start, Vec3 dir, int steps, double stepLen, double jag,
            BiFunction<Double, Double, Double> groundAt) {
        List<Vec3> points = new ArrayList<>();
        // dir's vertical part is ignored, and height comes only from groundAt.
        Vec3 n = new Vec3(dir.x, 0, dir.z).normalize();
        Vec3 side = new Vec3(-n.z, 0, n.x);
        // The path has steps + 1 points. The first has no side offset, so every path starts at
        // start's X and Z.
        for (int i = 0; i <= steps; i++) {
            // Each point's offset is independent, up to ±jag from the centre line, and does not
            // accumulate.
            double offset = i == 0 ? 0 : (random.nextDouble() - 0.5) * 2 * jag;
            Vec3 p = start.add(n.scale(i * stepLen)).add(side.scale(offset));
            // groundAt takes X then Z and returns the ground height there.
            points.add(new Vec3(p.x, groundAt.apply(p.x, p.z), p.z));
        }
        return points;
    }
}
