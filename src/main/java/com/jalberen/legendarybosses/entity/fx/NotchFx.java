package com.jalberen.legendarybosses.entity.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Notch's block-display patterns: sparks, outlines, rings, a giant voxel pickaxe, slashes,
 *  sigils and vanilla machinery, all painted through {@link DisplayFx}. */
public final class NotchFx {

    public static final BlockState GOLD    = Blocks.GOLD_BLOCK.defaultBlockState();
    public static final BlockState WHITE   = Blocks.WHITE_CONCRETE.defaultBlockState();
    public static final BlockState LIGHT   = Blocks.SHROOMLIGHT.defaultBlockState();
    public static final BlockState OUTLINE = Blocks.BLACK_CONCRETE.defaultBlockState();

    private final DisplayFx fx;
    private final RandomSource random;

    public NotchFx(DisplayFx fx, RandomSource random) {
        this.fx = fx;
        this.random = random;
    }

    /** The underlying display painter. */
    public DisplayFx raw() { return this.fx; }

    private Quaternionf randomRot() {
        // Each Euler angle is drawn from [0, 6.28), about a full turn.
        return new Quaternionf().rotateXYZ(
                this.random.nextFloat() * 6.28f, this.random.nextFloat() * 6.28f, this.random.nextFloat() * 6.28f);
    }

    /** A coloured-block mix for sparkles (gold-heavy). */
    private BlockState sparkBlock() {
        int r = this.random.nextInt(4);
        // 0 gives white, 1 gives shroomlight, and 2 or 3 give gold, so half of all sparks are
        // gold.
        return r == 0 ? WHITE : r == 1 ? LIGHT : GOLD;
    }

    /** Tiny coloured cubes flying outward from {@code center} while shrinking away over
     *  {@code life} ticks. */
    public void sparks(Vec3 center, int count, double spread, int life) {
        for (int i = 0; i < count; i++) {
            float size = 0.10f + this.random.nextFloat() * 0.20f;
            Vector3f dir = new Vector3f(
                    this.random.nextFloat() - 0.5f, this.random.nextFloat() - 0.2f, this.random.nextFloat() - 0.5f).normalize();
            // Travel distance is 0.5 to 1.1 times spread, reaching zero size at the end.
            Vector3f end = new Vector3f(dir).mul((float) (spread * (0.5 + this.random.nextDouble() * 0.6)));
            this.fx.block(sparkBlock(), center, DisplayFx.Pose.box(new Vector3f(), randomRot(), new Vector3f(size, size, size)))
                    .key(1, DisplayFx.Pose.box(end, randomRot(), new Vector3f()), life)
                    .life(life + 1);
        }
    }

    /** The reverse of {@link #sparks}: coloured blocks start scattered around {@code center}
     *  and rush inward, shrinking to a point over {@code life} ticks. */
    public void assemble(Vec3 center, int count, double radius, int life) {
        for (int i = 0; i < count; i++) {
            float size = 0.12f + this.random.nextFloat() * 0.20f;
            // Starts 0.6 to 1.0 times radius out, mostly above the centre. Cubes end as 0.03
            // specks rather than vanishing.
            Vector3f start = new Vector3f(this.random.nextFloat() - 0.5f, this.random.nextFloat() - 0.3f, this.random.nextFloat() - 0.5f)
                    .normalize().mul((float) (radius * (0.6 + this.random.nextDouble() * 0.4)));
            this.fx.block(sparkBlock(), center, DisplayFx.Pose.box(start, randomRot(), new Vector3f(size, size, size)))
                    .key(1, DisplayFx.Pose.box(new Vector3f(), randomRot(), new Vector3f(0.03f, 0.03f, 0.03f)), life)
                    .life(life + 1);
        }
    }

    /** Outlines a box with thin bars along each of its 12 edges. */
    public void outline(Vec3 min, Vec3 max, BlockState state, float thickness, int grow, int life) {
        Vec3 c = min.add(max).scale(0.5);
        float sx = (float) (max.x - min.x), sy = (float) (max.y - min.y), sz = (float) (max.z - min.z);
        float hx = sx / 2, hy = sy / 2, hz = sz / 2;
        Quaternionf none = new Quaternionf();
        // Four sign pairs times three axes give the 12 edges. Each bar is lengthened by thickness
        // so the corners close.
        for (int a = -1; a <= 1; a += 2) for (int b = -1; b <= 1; b += 2) {
            edge(state, c, new Vector3f(0, a * hy, b * hz), new Vector3f(sx + thickness, thickness, thickness), none, grow, life, 0);
            edge(state, c, new Vector3f(a * hx, 0, b * hz), new Vector3f(thickness, sy + thickness, thickness), none, grow, life, 1);
            edge(state, c, new Vector3f(a * hx, b * hy, 0), new Vector3f(thickness, thickness, sz + thickness), none, grow, life, 2);
        }
    }

    private void edge(BlockState state, Vec3 anchor, Vector3f center, Vector3f size, Quaternionf rot, int grow, int life, int axis) {
        // Starts at zero only along its own axis (0=x, 1=y, 2=z), so the bar grows lengthwise at
        // full thickness.
        Vector3f start = new Vector3f(size);
        if (axis == 0) start.x = 0;
        if (axis == 1) start.y = 0;
        if (axis == 2) start.z = 0;
        this.fx.block(state, anchor, DisplayFx.Pose.box(center, rot, start))
                .key(1, DisplayFx.Pose.box(center, rot, size), Math.max(1, grow))
                .key(Math.max(grow + 2, life - 4), DisplayFx.Pose.box(center, rot, new Vector3f(0, 0, 0)), 4)
                .life(life);
    }

    /** The classic black select box around one block. */
    public void selectBlock(BlockPos pos, int life) {
        // Inflates the box by 0.005 on every side so the bars sit just outside the block faces
        // rather than on them.
        Vec3 min = Vec3.atLowerCornerOf(pos).subtract(0.005, 0.005, 0.005);
        outline(min, min.add(1.01, 1.01, 1.01), OUTLINE, 0.04f, 1, life);
    }

    /** Mine/place-style cube bounce: grow past full size, settle, vanish. */
    public void popBlock(BlockPos pos, BlockState state) {
        Vec3 center = Vec3.atCenterOf(pos);
        Quaternionf none = new Quaternionf();
        // Grows to 1.12 over ticks 1–3, settles to 1.003 over ticks 3–5, and is removed at tick 6
        // with no shrink.
        this.fx.block(state, center, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(0, 0, 0)))
                .key(1, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(1.12f, 1.12f, 1.12f)), 2)
                .key(3, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(1.003f, 1.003f, 1.003f)), 2)
                .life(6);
    }

    /** {@code count} fracture lines radiating from {@code ground} — each a flat strip of gold
     *  or shroomlight flicking out to its length, then thinning away. */
    public void cracks(Vec3 ground, int count, double minLength, double maxLength, int life) {
        for (int i = 0; i < count; i++) {
            // Each crack keeps its own angular slot, jittered by up to 0.6 of a slot, so
            // neighbours never swap order.
            double angle = (i + this.random.nextDouble() * 0.6) * Math.PI * 2.0 / count;
            Vector3f dir = new Vector3f((float) Math.cos(angle), 0, (float) Math.sin(angle));
            Quaternionf rot = DisplayFx.lookAlong(dir);
            float length = (float) (minLength + this.random.nextDouble() * (maxLength - minLength));
            float width = 0.10f + this.random.nextFloat() * 0.12f;
            // Starts 0.3 out from the centre and 0.02 above the ground.
            Vector3f start = new Vector3f(dir).mul(0.3f).add(0, 0.02f, 0);
            this.fx.block(this.random.nextInt(3) == 0 ? LIGHT : GOLD, ground,
                            DisplayFx.Pose.bar(start, rot, width, 0.03f, 0))
                    .key(1, DisplayFx.Pose.bar(start, rot, width, 0.03f, length), 3)
                    .key(Math.max(5, life - 8), DisplayFx.Pose.bar(start, rot, 0, 0.03f, length), 8)
                    .life(life);
        }
    }

    /** A ring-shaped wall that rises at radius {@code from}, travels out to {@code to} over
     *  {@code ticks}, then sinks back into the ground. */
    public void travellingWall(Vec3 ground, float from, float to, int ticks, BlockState state,
                               float height, float thickness) {
        // Timeline: rises over ticks 1–4, travels from tick 4 until about {@code ticks}, sinks
        // over the next 4 ticks, and is removed 1 tick later.
        int segments = 56;
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            // rotateY(-a) maps local Z to (-sin a, 0, cos a), the ring tangent at angle a. The
            // segment length therefore runs around the circle, and thickness runs radially.
            Quaternionf rot = new Quaternionf().rotateY((float) (-a));
            this.fx.block(state, ground, wallSegment(a, from, segments, rot, 0, thickness))
                    .key(1, wallSegment(a, from, segments, rot, height, thickness), 3)
                    .key(4, wallSegment(a, to, segments, rot, height, thickness), Math.max(1, ticks - 4))
                    .key(ticks + 1, wallSegment(a, to, segments, rot, 0, thickness), 4)
                    .life(ticks + 6);
        }
    }

    private static DisplayFx.Pose wallSegment(double angle, float radius, int segments,
                                              Quaternionf rot, float height, float thickness) {
        // Arc length per segment is widened 6% so neighbours overlap and no gaps show. Radius 8
        // gives 2π·8/56·1.06 ≈ 0.95.
        float length = (float) (2.0 * Math.PI * radius / segments) * 1.06f;
        Vector3f center = new Vector3f((float) (Math.cos(angle) * radius),
                height / 2f, (float) (Math.sin(angle) * radius));
        // Height is centred at height/2, so the bottom stays on the ground while the wall rises
        // and sinks.
        return DisplayFx.Pose.box(center, rot, new Vector3f(thickness, Math.max(0.001f, height),
                Math.max(0.01f, length)));
    }

    /** A flat ring that travels from radius {@code from} to {@code to} over {@code ticks}, then
     *  thins away. Index-aligned segments make the expansion one interpolated motion. */
    public void ring(Vec3 ground, float from, float to, int ticks, BlockState state,
                     float thickness) {
        // The same segment count is used at both radii, so segment i just slides outward with no
        // pop. Radius 5 gives 20 segments; 16 or more hits the cap of 64.
        int segments = Mth.clamp((int) (Math.max(from, to) * 4.0f), 12, 64);
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            Quaternionf rot = new Quaternionf().rotateY((float) (-a));
            this.fx.block(state, ground, ringSegment(a, from, segments, rot, thickness))
                    .key(1, ringSegment(a, to, segments, rot, thickness), ticks)
                    .key(ticks + 1, ringSegment(a, to, segments, rot, 0), 6)
                    .life(ticks + 8);
        }
    }

    /** A ring that quickly grows out to {@code radius}, holds, then thins away in place. */
    public void staticRing(Vec3 ground, float radius, int life, BlockState state, float thickness) {
        int segments = Mth.clamp((int) (radius * 4.0f), 12, 64);
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            Quaternionf rot = new Quaternionf().rotateY((float) (-a));
            // Starts at a fifth of the radius; the thinning key never starts before tick 8, after
            // the grow ends.
            this.fx.block(state, ground, ringSegment(a, radius * 0.2f, segments, rot, thickness))
                    .key(1, ringSegment(a, radius, segments, rot, thickness), 6)
                    .key(Math.max(8, life - 6), ringSegment(a, radius, segments, rot, 0), 6)
                    .life(life);
        }
    }

    private static DisplayFx.Pose ringSegment(double angle, float radius, int segments,
                                              Quaternionf rot, float thickness) {
        // Overlap of 8%. Radius 4 with 16 segments gives ≈ 1.70 per segment.
        float length = (float) (2.0 * Math.PI * radius / segments) * 1.08f;
        Vector3f center = new Vector3f((float) (Math.cos(angle) * radius), 0.04f,
                (float) (Math.sin(angle) * radius));
        return DisplayFx.Pose.box(center, rot, new Vector3f(thickness, 0.04f, Math.max(0.01f, length)));
    }

    /** A square perimeter on the floor: each edge grows lengthwise out from its middle,
     *  holds, then shrinks away. */
    public void groundSquare(Vec3 ground, float half, BlockState state, float thickness, int life) {
        Quaternionf none = new Quaternionf();
        // Each side is extended by thickness so the corners overlap.
        float len = half * 2 + thickness;
        for (int s = -1; s <= 1; s += 2) {
            for (int axis = 0; axis < 2; axis++) {
                Vector3f center = axis == 0 ? new Vector3f(0, 0.03f, s * half) : new Vector3f(s * half, 0.03f, 0);
                Vector3f size = axis == 0 ? new Vector3f(len, 0.05f, thickness) : new Vector3f(thickness, 0.05f, len);
                Vector3f from = axis == 0 ? new Vector3f(0, 0.05f, thickness) : new Vector3f(thickness, 0.05f, 0);
                this.fx.block(state, ground, DisplayFx.Pose.box(center, none, from))
                        .key(1, DisplayFx.Pose.box(center, none, size), 6)
                        .key(Math.max(8, life - 5), DisplayFx.Pose.box(center, none, new Vector3f(0, 0, 0)), 5)
                        .life(life);
            }
        }
    }

    /** One pillar: rises from under the ground, holds, sinks back under. */
    public void column(Vec3 ground, float width, float height, BlockState state, int rise, int hold, int sink) {
        Quaternionf none = new Quaternionf();
        // Starting centre -height/2 puts the top flush with the ground. At height/2 the bottom
        // rests on it.
        this.fx.block(state, ground, DisplayFx.Pose.box(new Vector3f(0, -height / 2, 0), none, new Vector3f(width, height, width)))
                .key(1, DisplayFx.Pose.box(new Vector3f(0, height / 2, 0), none, new Vector3f(width, height, width)), rise)
                .key(rise + hold, DisplayFx.Pose.box(new Vector3f(0, -height / 2, 0), none, new Vector3f(width, height, width)), sink)
                .life(rise + hold + sink + 1);
    }

    /** A cube flung from {@code from} to {@code to} with a parabolic arc and tumbling
     *  spin (sampled every 2 ticks so the arc is smooth). The display is root-relative:
     *  the anchor is fixed at {@code from}, so only {@code to - from} ever moves and no
     *  precision is lost to large world coordinates. */
    public void thrownBlock(BlockState state, Vec3 from, Vec3 to, double arc, int flight, float size) {
        Vector3f s = new Vector3f(size, size, size);
        DisplayFx.Handle h = this.fx.block(state, from, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), s));
        // Apex height is measured from the higher endpoint.
        double top = Math.max(from.y, to.y) + arc;
        // Keys start at t-1 and run 2 ticks, so each segment starts where the last one ends. With
        // an odd flight the last sample lands short of {@code to}: flight=7 samples t=2,4,6 and
        // ends at f=6/7. A flight below 2 adds no keys, and the cube sits at {@code from}.
        for (int t = 2; t <= flight; t += 2) {
            double f = t / (double) flight;
            Vec3 p = parabola(from, to, top, f);
            Quaternionf rot = new Quaternionf().rotateXYZ(t * 0.35f, t * 0.2f, 0);
            h.key(t - 1, DisplayFx.Pose.box(DisplayFx.vec(p.subtract(from)), rot, s), 2);
        }
        h.life(flight + 2);
    }

    /** Quadratic arc from {@code a} to {@code b} that reaches height {@code top} at the midpoint. */
    public static Vec3 parabola(Vec3 a, Vec3 b, double top, double f) {
        double x = Mth.lerp(f, a.x, b.x);
        double z = Mth.lerp(f, a.z, b.z);
        // Lagrange quadratic through three points: a.y at f=0, top at f=0.5, b.y at f=1. With
        // a.y=0, b.y=4, top=5 this is 16f - 12f², which peaks at about 5.33 near f=0.67. So {@code
        // top} is only the true peak when both ends are level.
        double y = a.y * (1 - f) * (1 - 2 * f) + top * 4 * f * (1 - f) + b.y * f * (2 * f - 1);
        return new Vec3(x, y, z);
    }

    /* ---- voxelized giant pickaxe ---- */

    /** The pickaxe as 16x16 voxel rows — one character per cube, the glyph picks the block.
     *  '.' is air. */
    public static final String[] PICKAXE = {
            "...owwDDoo......",
            "...owwGGDDoo....",
            "....oodGRGDDo...",
            "......oodRGDDo..",
            "........odCCDo..",
            ".........oEERDo.",
            "........khHdRDo.",
            ".......khHkoGRDo",
            "......khHk.odGDo",
            ".....khHk...owwo",
            "....khHk....owwo",
            "...khHk......oo.",
            "..khHk..........",
            ".khHk...........",
            "khHk............",
            ".kk............."
    };

    private static final int GRIP_X = 4, GRIP_Y = 11;

    private static BlockState voxelBlock(char key) {
        return switch (key) {
            case 'd' -> Blocks.HONEYCOMB_BLOCK.defaultBlockState();
            case 'h' -> Blocks.OAK_PLANKS.defaultBlockState();
            case 'E' -> Blocks.DIRT.defaultBlockState();
            case 'G' -> GOLD;
            case 'R' -> Blocks.REDSTONE_BLOCK.defaultBlockState();
            case 'o' -> Blocks.RAW_GOLD_BLOCK.defaultBlockState();
            case 'D' -> Blocks.DIAMOND_BLOCK.defaultBlockState();
            case 'w' -> Blocks.QUARTZ_BLOCK.defaultBlockState();
            case 'H' -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case 'C' -> Blocks.MOSS_BLOCK.defaultBlockState();
            default -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
        };
    }

    /** Builds a voxel pickaxe around {@code pivot}: the cubes fly in from a scatter to their
     *  spots at {@code fromDeg}, then it swings eased to {@code toDeg}, holds, and drops away.
     *  Root-relative — the anchor is {@code pivot}. */
    public void giantPickaxe(Vec3 pivot, float yawDeg, float voxel, float fromDeg, float toDeg,
                             int build, int swing, int swingTicks, int hold) {
        Vector3f fwd = new Vector3f((float) -Math.sin(Math.toRadians(yawDeg)), 0,
                (float) Math.cos(Math.toRadians(yawDeg)));
        Vector3f side = new Vector3f(-fwd.z, 0, fwd.x);
        // Glyphs missing from voxelBlock, such as 'k', fall through to dark oak planks.
        for (int py = 0; py < PICKAXE.length; py++) for (int px = 0; px < PICKAXE[py].length(); px++) {
            char key = PICKAXE[py].charAt(px);
            if (key == '.') continue;
            // The cell at column GRIP_X, row GRIP_Y lands on the pivot. Rows count downward, so y
            // is negated.
            float sx = (px - GRIP_X) * voxel, sy = -(py - GRIP_Y) * voxel;
            // Turns the diagonal art 45° so the handle-to-head diagonal becomes the shaft axis;
            // 0.7071 is 1/√2. Cell (15,0) gives sx=sy=11 voxels, so along ≈ 15.6 voxels and across
            // = 0.
            float along = (sx + sy) * 0.7071f, across = (sx - sy) * 0.7071f;
            BlockState state = voxelBlock(key);
            // cubes further along the shaft arrive later
            int arrive = 1 + (int) (Math.max(0, along) / (12 * voxel) * build) + this.random.nextInt(4);
            Vector3f scatter = new Vector3f(this.random.nextFloat() - 0.5f, this.random.nextFloat(),
                    this.random.nextFloat() - 0.5f).normalize().mul(10.0f);
            DisplayFx.Pose start = voxelPose(along, across, voxel, fromDeg, fwd, side, 0.0f);
            DisplayFx.Handle h = this.fx.block(state, pivot,
                            DisplayFx.Pose.box(new Vector3f(start.translation()).add(scatter), randomRot(), new Vector3f()))
                    .key(arrive, voxelPose(along, across, voxel, fromDeg, fwd, side, 1.0f), 6);
            // Each tick gets its own 1-tick key, and the angle follows f². With swingTicks=10, the
            // swing is only a quarter done at t=5.
            for (int t = 1; t <= swingTicks; t++) {                 // slow start, fast chop at the end
                float f = t / (float) swingTicks;
                h.key(swing + t - 1, voxelPose(along, across, voxel,
                        Mth.lerp(f * f, fromDeg, toDeg), fwd, side, 1.0f), 1);
            }
            // After the hold, each cube drops 0.6 and shrinks to nothing over 10 ticks; life
            // covers that final key.
            Vector3f rest = voxelPose(along, across, voxel, toDeg, fwd, side, 1.0f).translation();
            h.key(swing + swingTicks + hold,
                            DisplayFx.Pose.box(new Vector3f(rest).add(0, -0.6f, 0), randomRot(), new Vector3f()), 10)
                    .life(swing + swingTicks + hold + 11);
        }
    }

    /** Pose of one pickaxe cube at the given swing angle: shaft direction and blade
     *  direction both lie in the forward/up plane. */
    private static DisplayFx.Pose voxelPose(float along, float across, float voxel, float angleDeg,
                                            Vector3f fwd, Vector3f side, float scale) {
        double a = Math.toRadians(angleDeg);
        // At 0° the shaft points straight up and at 90° it points along fwd. Both vectors are unit
        // length and perpendicular for any angle, because fwd is horizontal and unit length.
        Vector3f shaftDir = new Vector3f(fwd).mul((float) Math.sin(a)).add(0, (float) Math.cos(a), 0);
        Vector3f acrossDir = new Vector3f(fwd).mul((float) Math.cos(a)).add(0, (float) -Math.sin(a), 0);
        Vector3f center = new Vector3f(shaftDir).mul(along).add(new Vector3f(acrossDir).mul(across));
        Quaternionf rot = DisplayFx.basis(new Vector3f(side), new Vector3f(acrossDir), new Vector3f(shaftDir))
                .rotateX((float) Math.toRadians(45));
        // Cubes are 1.4 times wider along the first basis axis, the side direction.
        float s = voxel * 1.02f * scale;                            // a hair bigger: kills the seams
        return DisplayFx.Pose.box(center, rot, new Vector3f(s * 1.4f, s, s));
    }

    /* ---- TNT ---- */

    /** A TNT block that pops in, flashes white at ever shorter intervals, swells to 1.3x
     *  near the end of its fuse and vanishes at {@code fuse}. */
    public void tnt(Vec3 at, int fuse) {
        Quaternionf none = new Quaternionf();
        DisplayFx.Handle h = this.fx.block(Blocks.TNT.defaultBlockState(), at, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f()))
                .key(1, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(1, 1, 1)), 3);
        BlockState tnt = Blocks.TNT.defaultBlockState();
        int t = 8, gap = 10;                                       // first flash at tick 8
        // Flashes with fuse 40 fall at ticks 8, 18, 26, 32 and 36. The gap floor of 3 keeps each
        // 2-tick flash reverting before the next one starts, and the loop bound stops flashes from
        // starting in the last tick.
        while (t < fuse - 1) {
            h.block(t, WHITE).block(t + 2, tnt);                   // flash 2 ticks, then real tnt
            t += gap;
            gap = Math.max(3, gap - 2);                          // flashes speed up toward the fuse
        }
        // The swell ends exactly at {@code fuse}, which is when the display is removed.
        h.key(Math.max(2, fuse - 3), DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(1.3f, 1.3f, 1.3f)), 3)
                .life(fuse);
    }

    /** Block-break debris: cubes burst outward, then fall and shrink. */
    public void crumble(Vec3 center, BlockState[] states, int count, double spread, int life) {
        for (int i = 0; i < count; i++) {
            float size = 0.25f + this.random.nextFloat() * 0.30f;
            // The y part lies in [0, 0.6), so debris only bursts sideways and up.
            Vector3f out = new Vector3f(this.random.nextFloat() - 0.5f, this.random.nextFloat() * 0.6f, this.random.nextFloat() - 0.5f)
                    .normalize().mul((float) (spread * (0.4 + this.random.nextDouble() * 0.6)));
            // Debris lands 1.2 below the centre and 1.4 times farther out.
            Vector3f land = new Vector3f(out.x * 1.4f, -1.2f, out.z * 1.4f);
            // states needs at least one entry.
            BlockState state = states[this.random.nextInt(states.length)];
            this.fx.block(state, center, DisplayFx.Pose.box(new Vector3f(), randomRot(), new Vector3f(size, size, size)))
                    .key(1, DisplayFx.Pose.box(out, randomRot(), new Vector3f(size, size, size)), life / 3)
                    .key(life / 3 + 1, DisplayFx.Pose.box(land, randomRot(), new Vector3f(size * 0.6f, size * 0.6f, size * 0.6f)), life * 2 / 3 - 1)
                    .life(life);
        }
    }

    /** Tool-slash arc: flat blade segments sweeping from {@code fromDeg} to {@code toDeg}
     *  around a yaw-aligned axis tilted {@code rollDeg} off horizontal (0 = horizontal arc).
     *  Two-tone: a wide gold blade with a thinner white inner edge, both fading outward. */
    public void slashArc(Vec3 center, float yawDeg, float rollDeg, float radius,
                         float fromDeg, float toDeg, int sweep, int life, float width) {
        Vector3f fwd = new Vector3f((float) -Math.sin(Math.toRadians(yawDeg)), 0,
                (float) Math.cos(Math.toRadians(yawDeg)));
        Vector3f right = new Vector3f(-fwd.z, 0, fwd.x);
        double roll = Math.toRadians(rollDeg);
        // Roll 0 keeps the arc axis horizontal along right; positive roll tilts it upward. At th=0
        // a segment points along axis, and at 90° along fwd.
        Vector3f axis = new Vector3f(right).mul((float) Math.cos(roll)).add(0, (float) Math.sin(roll), 0);
        Vector3f normal = new Vector3f(axis).cross(fwd).normalize();
        // About one segment per 9° of sweep, kept between 8 and 28. A 180° slash gives 20.
        int segments = Mth.clamp((int) (Math.abs(toDeg - fromDeg) / 9.0f), 8, 28);
        for (int i = 0; i < segments; i++) {
            float f = (i + 0.5f) / segments;
            double th = Math.toRadians(Mth.lerp(f, fromDeg, toDeg));
            Vector3f radial = new Vector3f(axis).mul((float) Math.cos(th)).add(new Vector3f(fwd).mul((float) Math.sin(th)));
            Vector3f tangent = new Vector3f(axis).mul((float) -Math.sin(th)).add(new Vector3f(fwd).mul((float) Math.cos(th)));
            // The tangent is flipped for a reverse sweep so the blade's length axis follows the
            // direction of travel.
            if (toDeg < fromDeg) tangent.negate();              // sweep direction
            Vector3f x = new Vector3f(normal).cross(tangent).normalize();
            Quaternionf rot = DisplayFx.basis(x, new Vector3f(normal), new Vector3f(tangent).normalize());
            // sin(π·f^0.8) peaks where f^0.8 = 0.5, at f ≈ 0.42, just before the middle of the
            // arc.
            float taper = (float) Math.sin(Math.PI * Math.pow(f, 0.8));  // fat mid, fine ends
            // Arc length per segment with 15% overlap. Radius 3 over 180° with 20 segments gives ≈
            // 0.54.
            float len = (float) (Math.toRadians(Math.abs(toDeg - fromDeg)) * radius / segments) * 1.15f;
            int at = 1 + (int) (f * sweep);                        // segments appear in sweep order
            for (int layer = 0; layer < 2; layer++) {              // 0 = gold blade, 1 = white inner edge
                float w = width * taper * (layer == 0 ? 1f : 0.4f);
                // The white edge is 0.4 times as wide and sits 0.15·width inside the gold blade.
                float r = radius - (layer == 0 ? 0 : width * 0.15f);
                Vector3f c = new Vector3f(radial).mul(r);
                BlockState state = layer == 0 ? GOLD : WHITE;
                this.fx.block(state, center, DisplayFx.Pose.box(c, rot, new Vector3f(0, 0, len)))
                        .key(at, DisplayFx.Pose.box(c, rot, new Vector3f(w, 0.06f, len)), 1)
                        .key(at + life, DisplayFx.Pose.box(new Vector3f(radial).mul(r + 0.3f), rot, new Vector3f(0, 0.02f, len)), 4)
                        .life(at + life + 5);
            }
        }
    }

    /* ---- ground sigil ---- */

    /** A slowly spinning sigil on the floor: a square border, a diamond, inner grid lines at a
     *  third of the half-size, and four glowing corner dots. */
    public void gridSigil(Vec3 ground, float half, int life, BlockState state) {
        // {cx, cz, length, rotationDeg} bars
        List<float[]> bars = new ArrayList<>();
        for (int s = -1; s <= 1; s += 2) {
            bars.add(new float[]{ 0, s * half, half * 2, 0 });                 // border along X
            bars.add(new float[]{ s * half, 0, half * 2, 90 });                // border along Z
            // Diamond bar centres sit at d/√2 on both axes. With half=3 that is about 1.23, and
            // each bar is 3.48 long.
            float d = half * 0.7071f * 0.82f;
            bars.add(new float[]{ s * d * 0.7071f,  s * d * 0.7071f, half * 1.16f, -45 });  // diamond
            bars.add(new float[]{ s * d * 0.7071f, -s * d * 0.7071f, half * 1.16f,  45 });
            bars.add(new float[]{ 0, s * half / 3, half * 2, 0 });             // inner grid lines
            bars.add(new float[]{ s * half / 3, 0, half * 2, 90 });
        }
        int steps = 10;
        float spinPerStep = 6f;                                     // degrees per step
        for (float[] bar : bars) {
            // Inner grid lines are recognised by a centre offset of half/3, within 0.01. The
            // border and diamond bars have other offsets.
            boolean inner = Math.abs(Math.abs(bar[0]) - half / 3) < 0.01f
                    || Math.abs(Math.abs(bar[1]) - half / 3) < 0.01f;
            float thick = inner ? 0.08f : 0.16f;
            DisplayFx.Handle h = this.fx.block(state, ground, sigilPose(bar, 0, thick, 0));
            h.key(1, sigilPose(bar, 0, thick, 1), 6);
            // Each 10-tick step adds 6°, so the sigil turns 0.6° per tick.
            for (int t = steps; t < life - 6; t += steps) {
                h.key(t, sigilPose(bar, t / (float) steps * spinPerStep, thick, 1), steps);
            }
            h.key(life - 6, sigilPose(bar, life / (float) steps * spinPerStep, 0, 1), 6)
                    .life(life);
        }
        Quaternionf none = new Quaternionf();
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            Vector3f c = new Vector3f(sx * half, 0.2f, sz * half);
            this.fx.block(LIGHT, ground, DisplayFx.Pose.box(c, none, new Vector3f()))
                    .key(1, DisplayFx.Pose.box(c, none, new Vector3f(0.4f, 0.4f, 0.4f)), 5)
                    .key(life - 5, DisplayFx.Pose.box(c, none, new Vector3f()), 5)
                    .life(life);
        }
    }

    private static DisplayFx.Pose sigilPose(float[] bar, float spinDeg, float thick, float grow) {
        double a = Math.toRadians(spinDeg);
        // Rotates the bar centre by spinDeg in the x-z plane. The rotateY below uses the negated
        // angle, which turns local X the same way, so each bar spins rigidly with its centre.
        float cx = (float) (bar[0] * Math.cos(a) - bar[1] * Math.sin(a));
        float cz = (float) (bar[0] * Math.sin(a) + bar[1] * Math.cos(a));
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-(bar[3] + spinDeg)));
        return DisplayFx.Pose.box(new Vector3f(cx, 0.03f, cz), rot, new Vector3f(bar[2] * grow, 0.04f, thick));
    }

    /** A redstone-style line along the ground from {@code from} to {@code to}: dark pieces
     *  appear, light up as a wavefront between ticks {@code lightFrom} and {@code lightTo},
     *  then vanish at {@code life}. */
    public void redstoneLine(Vec3 from, Vec3 to, int lightFrom, int lightTo, int life) {
        Vec3 d = to.subtract(from);
        // Uses horizontal length only. Piece positions still follow the slope of {@code d}, but
        // every piece lies flat.
        double len = Math.sqrt(d.x * d.x + d.z * d.z);
        // Roughly one piece per block: len 4.5 gives 5 pieces of 0.9, each stretched 2%.
        int pieces = Math.max(1, (int) Math.ceil(len));
        Vector3f dir = new Vector3f((float) (d.x / len), 0, (float) (d.z / len));
        Quaternionf rot = DisplayFx.lookAlong(dir);
        BlockState dark = Blocks.RED_TERRACOTTA.defaultBlockState();
        BlockState lit  = Blocks.REDSTONE_BLOCK.defaultBlockState();
        for (int i = 0; i < pieces; i++) {
            float f = i / (float) pieces;
            Vec3 at = from.add(d.scale(f));
            Vector3f start = new Vector3f(0, 0.03f, 0);
            float l = (float) (len / pieces) * 1.02f;                // overlap: no seam
            this.fx.block(dark, at, DisplayFx.Pose.bar(start, rot, 0, 0.04f, l))
                    .key(1 + i / 2, DisplayFx.Pose.bar(start, rot, 0.18f, 0.04f, l), 2)
                    .block(lightFrom + (int) (f * (lightTo - lightFrom)), lit)   // lit wavefront racing out
                    .key(life - 4, DisplayFx.Pose.bar(start, rot, 0, 0.04f, l), 4)
                    .life(life);
        }
    }

    /* ---- vanilla machinery ---- */

    /** Vanilla piston: the base pops in with a 10% overshoot, the head thrusts out by
     *  {@code size} along {@code facing} at {@code extend}, retracts at {@code retract}, and
     *  both vanish at {@code life}. */
    public void piston(Vec3 at, Vector3f facing, float size, int extend, int retract, int life) {
        // The model faces -Z, so it is pointed at -facing to put the head toward {@code facing}.
        Quaternionf rot = DisplayFx.lookAlong(new Vector3f(facing).negate());  // model faces -Z
        Vector3f s = new Vector3f(size, size, size);
        this.fx.block(Blocks.PISTON.defaultBlockState(), at, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()))
                .key(1, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(s).mul(1.1f)), 3)   // thump
                .key(4, DisplayFx.Pose.box(new Vector3f(), rot, s), 2)
                .key(life - 4, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()), 4).life(life);
        BlockState head = Blocks.PISTON_HEAD.defaultBlockState();
        // The head rests 2% of size out from the base and thrusts a full {@code size} along {@code
        // facing}.
        Vector3f in = new Vector3f(facing).normalize().mul(size * 0.02f);
        Vector3f out = new Vector3f(facing).normalize().mul(size);
        this.fx.block(head, at, DisplayFx.Pose.box(in, rot, new Vector3f()))
                .key(4, DisplayFx.Pose.box(in, rot, new Vector3f(s).mul(0.98f)), 2)
                .key(extend, DisplayFx.Pose.box(out, rot, new Vector3f(s).mul(0.98f)), 2)
                .key(retract, DisplayFx.Pose.box(in, rot, new Vector3f(s).mul(0.98f)), 4)
                .key(life - 4, DisplayFx.Pose.box(in, rot, new Vector3f()), 4).life(life);
    }

    /** Any block rotated so its -Z face points along {@code facing}: pop in with a
     *  1.15x swell, hold, vanish. Returns the handle for the caller's extras. */
    public DisplayFx.Handle facingBlock(BlockState state, Vec3 at, Vector3f facing,
                                        float size, int life) {
        Quaternionf rot = DisplayFx.lookAlong(new Vector3f(facing).negate());
        return this.fx.block(state, at, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()))
                .key(1, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(size * 1.15f, size * 1.15f, size * 1.15f)), 3)
                .key(4, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(size, size, size)), 2)
                .key(life - 4, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()), 4).life(life);
    }

    /** One hinged bar, root-relative: grows out from the pivot along {@code from} by
     *  {@code appear}, swings eased to {@code to} over {@code swingTicks} starting at
     *  {@code swing}, then thins away over the last 6 ticks. */
    public void hingedBar(BlockState state, Vec3 pivot, Vector3f from, Vector3f to, float width,
                          float length, int appear, int swing, int swingTicks, int life) {
        DisplayFx.Handle h = this.fx.block(state, pivot, DisplayFx.Pose.bar(new Vector3f(), DisplayFx.lookAlong(from), width, width, 0.0f))
                .key(appear, DisplayFx.Pose.bar(new Vector3f(), DisplayFx.lookAlong(from), width, width, length), 6);
        Vector3f a = new Vector3f(from).normalize(), b = new Vector3f(to).normalize();
        for (int t = 1; t <= swingTicks; t++) {
            float f = t / (float) swingTicks;
            // Interpolates between unit directions and renormalises. f² eases the start slow and
            // the end fast.
            Vector3f dir = new Vector3f(a).lerp(b, f * f).normalize();
            h.key(swing + t - 1, DisplayFx.Pose.bar(new Vector3f(), DisplayFx.lookAlong(dir), width, width, length), 1);
        }
        h.key(life - 6, DisplayFx.Pose.bar(new Vector3f(), DisplayFx.lookAlong(b), 0, 0, length), 6).life(life);
    }

    /**
     * A body part that grows up from its base: it starts flat at the bottom of its box,
     * reaches full size at {@code appear}, holds, and shrinks away over the last 5 ticks.
     */
    public void part(BlockState state, Vec3 anchor, Vector3f center, Quaternionf rot, Vector3f size,
                     int appear, int life) {
        this.fx.block(state, anchor,
                        DisplayFx.Pose.box(new Vector3f(center).add(0, -size.y / 2, 0), rot, new Vector3f(size.x, 0, size.z)))
                .key(appear, DisplayFx.Pose.box(center, rot, size), 5)
                .key(life - 5, DisplayFx.Pose.box(center, rot, new Vector3f()), 5)
                .life(life);
    }

    /** A real anvil that appears at {@code height}, falls to the ground at {@code drop},
     *  then sinks away. */
    public void anvil(Vec3 ground, float height, int drop, float size) {
        Quaternionf rot = new Quaternionf().rotateY(this.random.nextFloat() * 6.28f);
        Vector3f s = new Vector3f(size, size, size);
        // A centre of size/2 puts the bottom of the anvil on the ground.
        Vector3f top = new Vector3f(0, height, 0), landed = new Vector3f(0, size / 2, 0);
        this.fx.block(Blocks.ANVIL.defaultBlockState(), ground, DisplayFx.Pose.box(top, rot, new Vector3f()))
                .key(1, DisplayFx.Pose.box(top, rot, s), 4)
                .key(drop, DisplayFx.Pose.box(landed, rot, s), 4)            // fast fall
                .key(drop + 14, DisplayFx.Pose.box(new Vector3f(0, -0.2f, 0), rot, new Vector3f()), 5)  // embedded
                .life(drop + 20);
    }

    /** One flat floor tile that pops in and alternates between {@code a} and {@code b}. */
    public void tile(Vec3 center, float size, BlockState a, BlockState b, int life) {
        Quaternionf none = new Quaternionf();
        DisplayFx.Handle h = this.fx.block(a, center, DisplayFx.Pose.box(new Vector3f(0, 0.03f, 0), none, new Vector3f(0, 0.04f, 0)))
                .key(1, DisplayFx.Pose.box(new Vector3f(0, 0.03f, 0), none, new Vector3f(size, 0.04f, size)), 3);
        // One swap every 4 ticks: b at 4, a at 8, b at 12, stopping before the shrink.
        for (int t = 4; t < life - 3; t += 4) h.block(t, (t / 4) % 2 == 0 ? a : b);  // slow alternate
        h.key(life - 3, DisplayFx.Pose.box(new Vector3f(0, 0.03f, 0), none, new Vector3f(0, 0.04f, 0)), 3)
                .life(life);
    }
}
