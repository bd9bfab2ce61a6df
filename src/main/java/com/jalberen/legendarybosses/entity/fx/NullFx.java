/*
 * Spawns black-and-white block-display effects by placing blocks through a DisplayFx and chaining
 * pose keyframes, block-state swaps and a lifetime on each returned handle. Every effect builds
 * its poses as offsets from a world anchor, and ring and halo layouts come from the static helpers
 * ringSegment, ringPoint, ringTangent and sideAxis. The DisplayFx and RandomSource given to the
 * constructor are shared by all calls, so every random size, spread and rotation is drawn from
 * that one source. Only ghost returns its handle; the other effects drop it once the chain is set
 * up.
 */
package com.jalberen.legendarybosses.entity.fx;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NullFx {
    public static final BlockState BLACK = Blocks.BLACK_CONCRETE.defaultBlockState();
    public static final BlockState WHITE = Blocks.WHITE_CONCRETE.defaultBlockState();

    /**
     * Stained glass instead of concrete; only ghost uses it.
     */
    public static final BlockState GHOST = Blocks.WHITE_STAINED_GLASS.defaultBlockState();

    private final DisplayFx fx;
    private final RandomSource random;

    public NullFx(DisplayFx fx, RandomSource random) {
        this.fx = fx;
        this.random = random;
    }

    /**
     * Gives callers the same DisplayFx instance so they can spawn displays these presets don't
     * cover.
     */
    public DisplayFx raw() {
        return fx;
    }

    /**
     * Each of the three Euler angles is uniform in [0, 6.28) radians, just under a full turn.
     * Every call takes three draws from the shared random.
     */
    private static Quaternionf randomRot(RandomSource random) {
        return new Quaternionf().rotateXYZ(random.nextFloat() * 6.28f, random.nextFloat() * 6.28f, random.nextFloat() * 6.28f);
    }

    /**
     * Each cube appears at the centre, 0.10 to 0.32 wide and one in three white, then flies out
     * and shrinks to zero over outTicks. Its life of outTicks + 1 outlasts that keyframe by one
     * tick.
     */
    public void pixels(Vec3 center, int count, double spread, int outTicks) {
        for (int i = 0; i < count; i++) {
            float size = 0.10f + random.nextFloat() * 0.22f;
            // Subtracting 0.3 rather than 0.5 from y biases the burst upward: y lies in [-0.3,
            // 0.7) before normalising.
            Vector3f dir = new Vector3f(random.nextFloat() - 0.5f, random.nextFloat() - 0.3f, random.nextFloat() - 0.5f).normalize();
            // Travel is spread × 0.5 to 1.1, so with spread 2 a cube ends between 1 and 2.2 blocks
            // out.
            Vector3f to = new Vector3f(dir).mul((float) (spread * (0.5 + random.nextDouble() * 0.6)));

            Quaternionf rot = randomRot(random);
            DisplayFx.Handle handle = fx.block(random.nextInt(3) == 0 ? WHITE : BLACK, center, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(size, size, size)));
            handle.key(1, DisplayFx.Pose.box(to, randomRot(random), new Vector3f(0, 0, 0)), outTicks).life(outTicks + 1);
        }
    }

    /**
     * The reverse of pixels: cubes start radius × 0.6 to 1.0 from the centre and converge on it
     * over durationTicks, shrinking to 0.02 rather than to zero.
     */
    public void implodePixels(Vec3 center, int count, double radius, int durationTicks) {
        for (int i = 0; i < count; i++) {
            float size = 0.12f + random.nextFloat() * 0.20f;
            Vector3f start = new Vector3f(random.nextFloat() - 0.5f, random.nextFloat() - 0.3f, random.nextFloat() - 0.5f).normalize().mul((float) (radius * (0.6 + random.nextDouble() * 0.4)));
            DisplayFx.Handle handle = fx.block(random.nextInt(3) == 0 ? WHITE : BLACK, center, DisplayFx.Pose.box(start, randomRot(random), new Vector3f(size, size, size)));

            handle.key(1, DisplayFx.Pose.box(new Vector3f(), randomRot(random), new Vector3f(0.02f, 0.02f, 0.02f)), durationTicks).life(durationTicks + 1);
        }
    }

    public void cracks(Vec3 ground, int count, double minLength, double maxLength, int life) {
        for (int i = 0; i < count; i++) {
            // Each crack stays in its own sector. With count 4, crack i points between i and i +
            // 0.6 quarter turns. Count 0 skips the loop, so the division never runs.
            double angle = (i + random.nextDouble() * 0.6) * Math.PI * 2 / count;
            Vector3f dir = new Vector3f((float) Math.cos(angle), 0, (float) Math.sin(angle));
            Quaternionf rot = DisplayFx.lookAlong(dir);
            float length = (float) (minLength + random.nextDouble() * (maxLength - minLength));
            float width = 0.10f + random.nextFloat() * 0.10f;
            // Each crack starts 0.3 out from the anchor and 0.02 above it, so the bars don't meet
            // in a blot at the centre.
            Vector3f inner = new Vector3f(dir).mul(0.3f).add(0, 0.02f, 0);

            // The bar grows from zero length to length over 3 ticks, then its width shrinks to
            // zero over the last 8 ticks. With life 20 that runs from 12 to 20. The floor of 5
            // keeps it after the growth, which ends at tick 4.
            fx.block(BLACK, ground, DisplayFx.Pose.bar(inner, rot, width, 0.03f, 0)).key(1, DisplayFx.Pose.bar(inner, rot, width, 0.03f, length), 3).key(Math.max(5, life - 8), DisplayFx.Pose.bar(inner, rot, 0, 0.03f, length), 8).life(life);
        }
    }

    public void ring(Vec3 ground, float r0, float r1, int dur, BlockState state, float width) {
        // Segment count scales with the larger radius: 2 gives 12, 5 gives 20, and 20 or more is
        // capped at 64.
        int n = Mth.clamp((int) (Math.max(r0, r1) * 4), 12, 64);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // rotateY(-a) turns local z onto (-sin a, 0, cos a), the circle's tangent at angle a,
            // so each segment's long z scale lies along the ring.
            Quaternionf rot = new Quaternionf().rotateY((float) -a);
            DisplayFx.Handle handle = fx.block(state, ground, ringSegment(a, r0, n, rot, width));
            // Segments slide from r0 to r1 over dur, then thin to zero over 6 ticks from dur + 1.
            // The life of dur + 8 ends one tick after that.
            handle.key(1, ringSegment(a, r1, n, rot, width), dur).key(dur + 1, ringSegment(a, r1, n, rot, 0), 6).life(dur + 8);
        }
    }

    public void staticRing(Vec3 ground, float radius, int hold, BlockState state, float width) {
        int n = Mth.clamp((int) (radius * 4), 12, 64);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            Quaternionf rot = new Quaternionf().rotateY((float) -a);
            // Segments burst from 20% of the radius to full size in 6 ticks, then thin out over 6
            // ticks before hold ends. The floor of 8 keeps the thinning after the burst.
            DisplayFx.Handle handle = fx.block(state, ground, ringSegment(a, radius * 0.2f, n, rot, width));
            handle.key(1, ringSegment(a, radius, n, rot, width), 6).key(Math.max(8, hold - 6), ringSegment(a, radius, n, rot, 0), 6).life(hold);
        }
    }

    private static DisplayFx.Pose ringSegment(double a, float r, int n, Quaternionf rot, float thickness) {
        // Arc length per segment, stretched 8% so neighbours overlap instead of leaving gaps. With
        // r 5 and n 20 that is about 1.571 × 1.08 ≈ 1.70. The 0.01 floor keeps a radius-0 segment
        // from having zero length.
        float segLength = (float) (Math.PI * 2 * r / n) * 1.08f;
        Vector3f pos = new Vector3f((float) (Math.cos(a) * r), 0.04f, (float) (Math.sin(a) * r));
        // Thickness is the radial x scale; passing 0 makes the segment vanish in place.
        return DisplayFx.Pose.box(pos, rot, new Vector3f(thickness, 0.04f, Math.max(0.01f, segLength)));
    }

    public void deleteBlock(BlockPos pos, BlockState original) {
        Vec3 center = Vec3.atCenterOf(pos);
        // The copy is 1.002 wide so it encloses the real block's faces. It turns black at tick 2
        // and shrinks to nothing over ticks 3 to 8, inside its life of 9.
        fx.block(original, center, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f(1.002f, 1.002f, 1.002f))).block(2, BLACK).key(3, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f(0, 0, 0)), 5).life(9);
    }

    /**
     * A flat warning tile {@code 2 × half} on a side, laid on the ground around {@code ground}.
     * It stays black through the warning and turns white at {@code warn} ticks, when the strike
     * lands, then flattens away.
     */
    public void deletionTile(Vec3 ground, float half, int warn) {
        Quaternionf rot = new Quaternionf();
        // Inset by 8% so neighbouring tiles keep a thin seam of ground between them. With half 1
        // the tile is 1.84 wide on a 2-block cell.
        float side = half * 2f * 0.92f;
        // Centred half its 0.05 height up, so it lies on the surface.
        Vector3f lift = new Vector3f(0, 0.025f, 0);
        // The tile spreads from its centre over 4 ticks. The flattening runs from warn + 1 to
        // warn + 6, inside its life of warn + 7.
        fx.block(BLACK, ground, DisplayFx.Pose.box(lift, rot, new Vector3f(0, 0.05f, 0))).key(1, DisplayFx.Pose.box(lift, rot, new Vector3f(side, 0.05f, side)), 4).block(warn, WHITE).key(warn + 1, DisplayFx.Pose.box(lift, rot, new Vector3f(side, 0, side)), 5).life(warn + 7);
    }

    public void restoreFlash(BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        // A white cube slightly larger than the block collapses in x and z from tick 2 over 4
        // ticks, leaving a vertical line that ends at life 7.
        fx.block(WHITE, center, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f(1.04f, 1.04f, 1.04f))).key(2, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f(0, 1.04f, 0)), 4).life(7);
    }

    public void fallingCube(Vec3 ground, float size, float dropHeight, int fallIn, int hold) {
        // A random yaw up to 1.57 radians covers every distinct look of a square-footprint cube.
        Quaternionf rot = new Quaternionf().rotateY(random.nextFloat() * 1.57f);
        // Aloft, the cube's bottom is dropHeight above the anchor; landed, it sits on it. With
        // size 2 and dropHeight 6, the centre is at y 7, then at y 1.
        Vector3f aloft = new Vector3f(0, dropHeight + size * 0.5f, 0);
        Vector3f landed = new Vector3f(0, size * 0.5f, 0);
        // The floor of 7 keeps the drop after the 6-tick grow that starts at tick 1.
        int t = Math.max(7, fallIn);
        // The descent takes hold ticks, and 6 ticks later the cube squashes to 20% height while
        // sinking its centre to -size/2 over 10 ticks. The life of t + hold + 16 ends exactly
        // then.
        fx.block(BLACK, ground, DisplayFx.Pose.box(aloft, rot, new Vector3f(0.05f, 0.05f, 0.05f))).key(1, DisplayFx.Pose.box(aloft, rot, new Vector3f(size, size, size)), 6).key(t, DisplayFx.Pose.box(landed, rot, new Vector3f(size, size, size)), hold).key(t + hold + 6, DisplayFx.Pose.box(new Vector3f(0, -size * 0.5f, 0), rot, new Vector3f(size, size * 0.2f, size)), 10).life(t + hold + 16);
    }

    public void afterimage(Vec3 feetPos, float bodyYaw) {
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-bodyYaw));
        Vector3f mid = new Vector3f(0, 0.97f, 0);
        // A body-sized black slab, centred at half its 1.94 height so it stands on the feet, thins
        // to a 2.4-tall spike at ticks 2 to 6 and to zero width at 2.6 tall by tick 11.
        fx.block(BLACK, feetPos, DisplayFx.Pose.box(mid, rot, new Vector3f(0.62f, 1.94f, 0.32f))).key(2, DisplayFx.Pose.box(mid, rot, new Vector3f(0.04f, 2.4f, 0.04f)), 5).key(8, DisplayFx.Pose.box(mid, rot, new Vector3f(0, 2.6f, 0)), 4).life(13);
    }

    public DisplayFx.Handle ghost(Vec3 feetPos, int life) {
        // The pillar widens from 0.05 to 0.7 in 5 ticks. The handle is returned so the caller can
        // add keyframes or swaps before life runs out.
        return fx.block(GHOST, feetPos, DisplayFx.Pose.box(new Vector3f(0, 0.95f, 0), new Quaternionf(), new Vector3f(0.05f, 1.9f, 0.05f))).key(1, DisplayFx.Pose.box(new Vector3f(0, 0.95f, 0), new Quaternionf(), new Vector3f(0.7f, 1.9f, 0.7f)), 5).life(life);
    }

    private static Vector3f ringPoint(Vector3f side, double a, float radius) {
        // The circle lies in the vertical plane spanned by side and world up: a = 0 is at side ×
        // radius and a = π/2 is straight up.
        return new Vector3f(side).mul((float) Math.cos(a) * radius).add(0, (float) Math.sin(a) * radius, 0);
    }

    private static Vector3f ringTangent(Vector3f side, double a) {
        // The derivative of ringPoint in a, normalised, which gives the direction along the ring
        // at that point.
        return new Vector3f(side).mul((float) -Math.sin(a)).add(0, (float) Math.cos(a), 0).normalize();
    }

    public static Vector3f sideAxis(float bodyYaw) {
        double r = Math.toRadians(bodyYaw);
        // A horizontal unit vector: yaw 0 gives (-1, 0, 0) and yaw 90 gives (0, 0, -1).
        return new Vector3f((float) -Math.cos(r), 0, (float) -Math.sin(r));
    }

    public void haloShatter(Vec3 center, float bodyYaw, float radius, int tiles, double travel, int life) {
        Vector3f side = sideAxis(bodyYaw);
        for (int i = 0; i < tiles; i++) {
            double a = i * Math.PI * 2 / tiles;
            Vector3f from = ringPoint(side, a, radius);
            Quaternionf rot = DisplayFx.lookAlong(ringTangent(side, a));
            Vector3f dir = new Vector3f(from).normalize();
            // Each tile flies radially outward by travel × 0.7 to 1.3, plus a vertical jitter in
            // [-0.3, 0.7).
            Vector3f to = new Vector3f(dir).mul((float) (travel * (0.7 + random.nextDouble() * 0.6))).add(from).add(0, (float) (random.nextDouble() - 0.3), 0);
            // Every third tile, i = 2, 5, 8 and so on, is black; the rest are white.
            boolean dark = i % 3 == 2;

            DisplayFx.Handle handle = fx.block(dark ? BLACK : WHITE, center, DisplayFx.Pose.box(from, rot, new Vector3f(0.11f, 0.11f, radius * 0.42f)));
            // Tiles tumble to a random rotation and shrink to zero over life ticks.
            handle.key(1, DisplayFx.Pose.box(to, randomRot(random), new Vector3f(0, 0, 0)), life).life(life + 1);
        }
    }

    public void haloForm(Vec3 center, float bodyYaw, float radius, int tiles, double travel, int life) {
        Vector3f side = sideAxis(bodyYaw);
        for (int i = 0; i < tiles; i++) {
            double a = i * Math.PI * 2 / tiles;
            Vector3f to = ringPoint(side, a, radius);
            Quaternionf rot = DisplayFx.lookAlong(ringTangent(side, a));
            Vector3f dir = new Vector3f(to).normalize();
            // The reverse of haloShatter: tiles start scattered outward with jitter in [-1, 1),
            // tiny and randomly rotated.
            Vector3f from = new Vector3f(dir).mul((float) (travel * (0.7 + random.nextDouble() * 0.6))).add(to).add(0, (float) (random.nextDouble() * 2 - 1), 0);
            Vector3f scale = new Vector3f(0.10f, 0.10f, radius * 0.42f);
            // Tiles settle onto the ring over life ticks. From life + 2 they thin to lines over 2
            // ticks, keeping their z length, before life + 5.
            fx.block(i % 3 == 2 ? BLACK : WHITE, center, DisplayFx.Pose.box(from, randomRot(random), new Vector3f(0.02f, 0.02f, 0.02f))).key(1, DisplayFx.Pose.box(to, rot, scale), life).key(life + 2, DisplayFx.Pose.box(to, rot, new Vector3f(0, 0, scale.z)), 2).life(life + 5);
        }
    }

    public void doorway(Vec3 feetPos, float facingYaw, float height, float openGap, int openAt, int closeAt) {
        Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-facingYaw));
        // The white seam and jambs live until closeAt + 14. The seam's last keyframe runs from
        // closeAt + 8 to closeAt + 13.
        int dissolve = closeAt + 14;
        Vector3f center = new Vector3f(0, height * 0.5f, 0);

        // The seam rises to full height over 12 ticks and splits to zero width at openAt. It
        // reappears for 1 tick at closeAt + 6, then stretches to 1.3 × height and zero width.
        fx.block(WHITE, feetPos, DisplayFx.Pose.box(new Vector3f(0, 0.02f, 0), rot, new Vector3f(0.07f, 0, 0.07f))).key(1, DisplayFx.Pose.box(center, rot, new Vector3f(0.07f, height, 0.07f)), 12).key(openAt, DisplayFx.Pose.box(center, rot, new Vector3f(0, height, 0.07f)), 4).key(closeAt + 6, DisplayFx.Pose.box(center, rot, new Vector3f(0.07f, height, 0.07f)), 1).key(closeAt + 8, DisplayFx.Pose.box(center, rot, new Vector3f(0, height * 1.3f, 0)), 5).life(dissolve);

        // The black opening widens to openGap over 8 ticks from openAt and closes over 6 from
        // closeAt.
        fx.block(BLACK, feetPos, DisplayFx.Pose.box(center, rot, new Vector3f(0, height, 0.05f))).key(openAt, DisplayFx.Pose.box(center, rot, new Vector3f(openGap, height, 0.05f)), 8).key(closeAt, DisplayFx.Pose.box(center, rot, new Vector3f(0, height, 0.05f)), 6).life(dissolve);

        for (int s = -1; s <= 1; s += 2) {
            Vector3f hinge = new Vector3f(0, height * 0.5f, 0);
            // Jamb offset: local x times ±openGap / 2, turned into world space by rot. With
            // openGap 2 and yaw 0 the jambs land at x = ±1.
            Vector3f swung = new Vector3f(s * openGap * 0.5f, 0, 0).rotate(rot).add(hinge);
            fx.block(WHITE, feetPos, DisplayFx.Pose.box(hinge, rot, new Vector3f(0, height, 0.08f))).key(openAt, DisplayFx.Pose.box(swung, rot, new Vector3f(0.12f, height + 0.12f, 0.08f)), 8).key(closeAt, DisplayFx.Pose.box(hinge, rot, new Vector3f(0.12f, height, 0.08f)), 6).key(closeAt + 6, DisplayFx.Pose.box(hinge, rot, new Vector3f(0, height, 0)), 1).life(dissolve);

            // The s = -1 bar lies on the ground and the s = +1 bar at the top, so the pair frames
            // the opening. They vanish at closeAt + 7, before the jambs.
            Vector3f pin = new Vector3f(0, s > 0 ? height : 0.0f, 0);
            fx.block(WHITE, feetPos, DisplayFx.Pose.box(pin, rot, new Vector3f(0, 0.12f, 0.08f))).key(openAt, DisplayFx.Pose.box(pin, rot, new Vector3f(openGap + 0.12f, 0.12f, 0.08f)), 8).key(closeAt, DisplayFx.Pose.box(pin, rot, new Vector3f(0, 0.12f, 0.08f)), 6).life(closeAt + 7);
        }
    }

    public void slit(Vec3 feetPos, float height, int life) {
        Vector3f center = new Vector3f(0, height * 0.5f, 0);
        // The line grows in 2 ticks, then from tick 4 thins to zero while stretching to 1.4 ×
        // height over life - 4 ticks, so life is expected to exceed 4.
        fx.block(WHITE, feetPos, DisplayFx.Pose.box(center, new Quaternionf(), new Vector3f(0.05f, 0, 0.05f))).key(1, DisplayFx.Pose.box(center, new Quaternionf(), new Vector3f(0.09f, height, 0.09f)), 2).key(4, DisplayFx.Pose.box(center, new Quaternionf(), new Vector3f(0, height * 1.4f, 0)), life - 4).life(life);
    }

    public void streak(Vec3 from, Vec3 to, int life) {
        Vector3f dir = DisplayFx.vec(to.subtract(from));
        float length = dir.length();
        // Gaps under half a block spawn nothing.
        if (length < 0.5f) return;
        Quaternionf rot = DisplayFx.lookAlong(dir);

        // The outer white bar and the narrower black core both thin to zero. The core starts a
        // tick later, and both end at tick life + 1.
        fx.block(WHITE, from, DisplayFx.Pose.bar(new Vector3f(), rot, 0.32f, 0.32f, length)).key(1, DisplayFx.Pose.bar(new Vector3f(), rot, 0, 0, length), life).life(life + 1);

        fx.block(BLACK, from, DisplayFx.Pose.bar(new Vector3f(), rot, 0.14f, 0.14f, length)).key(2, DisplayFx.Pose.bar(new Vector3f(), rot, 0, 0, length), life - 1).life(life + 1);
    }

    public void beam(Vec3 from, Vec3 to, int windUp) {
        Vector3f dir = DisplayFx.vec(to.subtract(from));
        float length = dir.length();
        Quaternionf rot = DisplayFx.lookAlong(dir);

        // A 0.04-wide guide line extends to full length over 5 ticks and lasts until windUp + 1.
        fx.block(WHITE, from, DisplayFx.Pose.bar(new Vector3f(), rot, 0.04f, 0.04f, 0)).key(1, DisplayFx.Pose.bar(new Vector3f(), rot, 0.04f, 0.04f, length), 5).life(windUp + 1);

        // The main bar stays at zero width until windUp, snaps to 0.55 in one tick and turns black
        // at windUp + 3 while shrinking to nothing over 6 ticks. Unlike streak, there is no
        // minimum length.
        fx.block(WHITE, from, DisplayFx.Pose.bar(new Vector3f(), rot, 0, 0, length)).key(windUp, DisplayFx.Pose.bar(new Vector3f(), rot, 0.55f, 0.55f, length), 1).block(windUp + 3, BLACK).key(windUp + 3, DisplayFx.Pose.bar(new Vector3f(), rot, 0, 0, length), 6).life(windUp + 10);
    }

    public void glyph(Vec3 ground, float radius, float bodyYaw, int life) {
        staticRing(ground, radius, life, WHITE, 0.45f);
        staticRing(ground, radius * 0.86f, life, BLACK, 0.25f);
        Vector3f side = new Vector3f(sideAxis(bodyYaw + 40));
        Quaternionf rot = DisplayFx.lookAlong(side);
        // The slash starts 1.3 radii out and spans 2.6 radii, so it is centred on the anchor. With
        // radius 3 it starts 3.9 out and runs 7.8.
        Vector3f begin = new Vector3f(side).mul(-radius * 1.3f).add(0, 0.05f, 0);
        // The slash extends from tick 4 over 6 ticks and thins over the last 6 ticks of life,
        // never before tick 12.
        fx.block(WHITE, ground, DisplayFx.Pose.bar(begin, rot, 0.5f, 0.05f, 0)).key(4, DisplayFx.Pose.bar(begin, rot, 0.5f, 0.05f, radius * 2.6f), 6).key(Math.max(12, life - 6), DisplayFx.Pose.bar(begin, rot, 0, 0.05f, radius * 2.6f), 6).life(life);
    }

    public void monolith(Vec3 ground, float width, float height, int rise, int hold, int sink) {
        Quaternionf rot = new Quaternionf().rotateY(random.nextFloat() * 1.57f);
        // The box starts buried with its top at ground level, rises to sit on it over rise ticks,
        // and after hold sinks back over sink ticks. Its life ends one tick later.
        fx.block(BLACK, ground, DisplayFx.Pose.box(new Vector3f(0, -height * 0.5f, 0), rot, new Vector3f(width, height, width))).key(1, DisplayFx.Pose.box(new Vector3f(0, height * 0.5f, 0), rot, new Vector3f(width, height, width)), rise).key(rise + hold, DisplayFx.Pose.box(new Vector3f(0, -height * 0.5f, 0), rot, new Vector3f(width, height, width)), sink).life(rise + hold + sink + 1);
    }

    public void shockPanel(Vec3 at, Vec3 dir, float size, int life) {
        Vector3f dirn = DisplayFx.vec(dir).normalize();
        Quaternionf rot = DisplayFx.lookAlong(dirn);
        // Pushing out 0.9 × size along the normalised direction pulls the panel away from its
        // anchor.
        Vector3f far = new Vector3f(dirn).mul(size * 0.9f);

        // The white panel flares to size in 3 ticks, then drifts to 1.4 × far while widening to
        // 1.3 × size and flattening to zero depth. This needs life above 4.
        fx.block(WHITE, at, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(0.3f, 0.3f, 0.06f))).key(1, DisplayFx.Pose.box(far, rot, new Vector3f(size, size, 0.06f)), 3).key(4, DisplayFx.Pose.box(new Vector3f(far).mul(1.4f), rot, new Vector3f(size * 1.3f, size * 1.3f, 0)), life - 4).life(life);

        // The black core trails at 60% of the distance and size, then collapses to nothing at far.
        fx.block(BLACK, at, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(0.2f, 0.2f, 0.08f))).key(1, DisplayFx.Pose.box(new Vector3f(far).mul(0.6f), rot, new Vector3f(size * 0.6f, size * 0.6f, 0.08f)), 3).key(4, DisplayFx.Pose.box(far, rot, new Vector3f(0, 0, 0)), life - 4).life(life);
    }

    public void pastedBlock(BlockPos from, BlockState state, float hover, int rise, int hang, int slam) {
        Vec3 center = Vec3.atCenterOf(from);
        Quaternionf rot = new Quaternionf();
        Vector3f full = new Vector3f(1, 1, 1);
        Vector3f risen = new Vector3f(0, hover, 0);
        Vector3f seated = new Vector3f(0, 1.0f, 0);
        // A 0.9 sheet at the block's top face rises to full size hover above its centre, hangs,
        // then slams down to one block above over slam ticks. Two ticks later it flattens over 6,
        // ending 2 ticks before life.
        fx.block(state, center, DisplayFx.Pose.box(new Vector3f(0, 0.5f, 0), rot, new Vector3f(0.9f, 0, 0.9f))).key(1, DisplayFx.Pose.box(risen, rot, full), rise).key(rise + hang, DisplayFx.Pose.box(seated, rot, full), slam).key(rise + hang + slam + 2, DisplayFx.Pose.box(seated, rot, new Vector3f(1, 0, 1)), 6).life(rise + hang + slam + 10);
    }
}
