package com.jalberen.legendarybosses.entity.fx;

import com.jalberen.legendarybosses.particle.NaeusFxOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Effect recipes for the Naeus fight. Parametric shapes are sent as {@link NaeusFxOptions} particles to
 * nearby players; block and item props are built from {@link DisplayFx} keyframes.
 */
public final class NaeusFx {
    /** ramp indices carried in the particle options */
    public static final int VIOLET = 0;
    public static final int SOUL = 1;
    public static final int DARK = 2;
    public static final int BONE = 3;

    private static final BlockState RUNE = Blocks.PURPLE_CONCRETE.defaultBlockState();
    private static final BlockState SOUL_FIRE = Blocks.SOUL_FIRE.defaultBlockState();
    private static final BlockState SOUL_CORE = Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();

    private static final double RANGE = 96.0;

    private final DisplayFx fx;
    private final RandomSource random;
    private final int owner;

    public NaeusFx(DisplayFx fx, RandomSource random) {
        this(fx, random, -1);
    }

    public NaeusFx(DisplayFx fx, RandomSource random, int owner) {
        this.fx = fx;
        this.random = random;
        this.owner = owner;
    }

    /** Direct {@link DisplayFx} access. */
    public DisplayFx raw() {
        return fx;
    }

    /* ---- the single wire for every particle-driven effect ---- */

    private void send(Vec3 at, NaeusFxOptions.Kind kind, int ramp, float a, float b, float c, float d,
            float e, float f, float g, float h) {
        // Every effect goes through this one path, so the owner id set at construction is attached
        // to every particle, and the two-argument constructor marks it with -1.
        NaeusFxOptions options = new NaeusFxOptions(kind, ramp, owner, a, b, c, d, e, f, g, h);
        ServerLevel level = fx.level();
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared to skip a square root; only players strictly within
            // 96 blocks receive the effect, and everyone else gets nothing.
            if (player.distanceToSqr(at) < RANGE * RANGE) {
                // One particle with zero spread and speed is sent, so it lands exactly at the
                // given point and carries the shape parameters unchanged.
                level.sendParticles(player, options, true, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /** Sends a cancel signal at {@code at}. */
    public void cancel(Vec3 at) {
        send(at, NaeusFxOptions.Kind.CANCEL, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /* ---- telegraphs ---- */

    /**
     * A slash arc around {@code center}, swept from {@code fromDeg} to {@code toDeg}.
     *
     * @param width arc width
     */
    public void slashArc(Vec3 center, float yawDeg, float rollDeg, float radius, float fromDeg,
            float toDeg, int sweep, int life, float width) {
        send(center, NaeusFxOptions.Kind.ARC, VIOLET, yawDeg, rollDeg, radius, fromDeg, toDeg, sweep, life, width);
    }

    /* ---- the spear ---- */

    /**
     * A lance from {@code from} along {@code dir} (normalized before sending).
     */
    public void lance(Vec3 from, Vec3 dir, float length, int life) {
        // Only the direction is sent; the extent comes from length alone.
        Vec3 axis = dir.normalize();
        send(from, NaeusFxOptions.Kind.LANCE, VIOLET,
                (float) axis.x, (float) axis.y, (float) axis.z, length, life, 0, 0, 0);
    }

    /* ---- rings ---- */

    /**
     * Expanding ring from radius {@code from} to {@code to} over {@code ticks}.
     */
    public void ring(Vec3 ground, float from, float to, int ticks, int ramp, float thickness) {
        send(ground, NaeusFxOptions.Kind.RING, ramp, from, to, ticks, 0, thickness, 0, 0, 0);
    }

    /**
     * A ring that grows quickly to {@code radius} and then holds for the rest of {@code life}.
     */
    public void staticRing(Vec3 ground, float radius, int life, int ramp, float thickness) {
        // Grows from 20% of the radius over 6 ticks, then holds for life minus 12 ticks, at least
        // 1; life 40 holds for 28.
        send(ground, NaeusFxOptions.Kind.RING, ramp, radius * 0.2f, radius, 6.0f, Math.max(1, life - 12),
                thickness, 0, 0, 0);
    }

    /* ---- fissures ---- */

    /**
     * {@code count} cracks spreading from {@code ground}, each between {@code minLength} and
     * {@code maxLength} long.
     */
    public void cracks(Vec3 ground, int count, double minLength, double maxLength, int life) {
        send(ground, NaeusFxOptions.Kind.CRACKS, VIOLET, count, (float) minLength, (float) maxLength,
                life, 0, 0, 0, 0);
    }

    /* ---- soul fire ---- */

    /**
     * A single soul-fire column: rises after {@code delay}, holds, then collapses.
     *
     * @param size column width; the risen height is 1.6 times this
     */
    public void soulFlame(Vec3 at, float size, int delay, int life) {
        // 6.28 is roughly a full turn, so each column gets a random facing.
        Quaternionf spin = new Quaternionf().rotateY(random.nextFloat() * 6.28f);
        // Removal is one tick after the 6-tick collapse that starts at delay + life ends.
        fx.block(SOUL_FIRE, at,
                DisplayFx.Pose.box(new Vector3f(0f, 0f, 0f), spin, new Vector3f(size, 0.0f, size)))
                .key(delay + 1, DisplayFx.Pose.box(new Vector3f(0f, size * 0.8f, 0f), spin,
                        new Vector3f(size, size * 1.6f, size)), 4)
                .key(delay + life, DisplayFx.Pose.box(new Vector3f(0f, 0f, 0f), spin,
                        new Vector3f(size * 0.6f, 0.0f, size * 0.6f)), 6)
                .life(delay + life + 7);
    }

    /**
     * {@code count} soul-fire columns scattered uniformly over a disc of {@code radius}.
     */
    public void soulFlames(Vec3 ground, int count, double radius, int life) {
        for (int i = 0; i < count; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            // The square root of a uniform draw spreads columns evenly over the disc's area;
            // without it they would bunch toward the centre.
            double dist = Math.sqrt(random.nextDouble()) * radius;
            soulFlame(ground.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist),
                    0.6f + random.nextFloat() * 0.5f, random.nextInt(6), life);
        }
    }

    /**
     * A circle of soul-fire columns around {@code ground}, spaced roughly 0.9 blocks apart.
     */
    public void soulFireRing(Vec3 ground, float radius, int life) {
        // The column count is the circumference over 0.9, clamped to 12..72; radius 5 gives 31.4 /
        // 0.9 = 34, and radius 1 gives 6, raised to 12.
        int columns = Mth.clamp((int) (radius * Math.PI * 2 / 0.9), 12, 72);
        for (int i = 0; i < columns; i++) {
            double ang = Math.PI * 2 * i / columns;
            Vec3 at = ground.add(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
            Quaternionf spin = new Quaternionf().rotateY((float) -ang);
            float height = 1.6f + random.nextFloat() * 0.6f;
            // Rises are staggered over ticks 1 to 6 by index, and the collapse never starts before
            // tick 10.
            fx.block(SOUL_FIRE, at,
                    DisplayFx.Pose.box(new Vector3f(), spin, new Vector3f(1f, 0, 1f)))
                    .key(1 + i % 6, DisplayFx.Pose.box(new Vector3f(0f, height / 2f, 0f), spin,
                            new Vector3f(1f, height, 1f)), 6)
                    .key(Math.max(10, life - 8), DisplayFx.Pose.box(new Vector3f(), spin,
                            new Vector3f(0.8f, 0, 0.8f)), 8)
                    .life(life);
        }
    }

    /* ---- bones ---- */

    /**
     * A bone hand rising at {@code ground}, facing {@code yawDeg}.
     */
    public void boneHand(Vec3 ground, float yawDeg, int delay, int life) {
        send(ground, NaeusFxOptions.Kind.HAND, BONE, delay, life, yawDeg, 0, 0, 0, 0, 0);
    }

    /**
     * A burst of bone shards around {@code center}.
     */
    public void boneBurst(Vec3 center, int count, double spread, int life) {
        send(center, NaeusFxOptions.Kind.SPARKS, BONE, count, (float) spread, life, 0.4f, 0, 0, 0, 0);
    }

    /**
     * A generic spark burst around {@code at}.
     */
    public void sparks(Vec3 at, int count, double spread, int life) {
        send(at, NaeusFxOptions.Kind.SPARKS, VIOLET, count, (float) spread, life, 0, 0, 0, 0, 0);
    }

    /* ---- cuts ---- */

    /**
     * A straight cut from {@code a} to {@code b}.
     *
     * @param width blade width shown
     */
    public void cut(Vec3 a, Vec3 b, float width, int life) {
        // The cut is sent as an offset from a, not as the absolute point b.
        Vec3 toward = b.subtract(a);
        send(a, NaeusFxOptions.Kind.CUT, VIOLET, (float) toward.x, (float) toward.y,
                (float) toward.z, width, life, 0, 0, 0);
    }

    /* ---- heavier props ---- */

    /**
     * A tombstone at {@code ground} facing along {@code yawDeg}, with a rune strip on its face. It rises
     * after {@code delay}, stands, and sinks back before removal.
     */
    public void tombstone(Vec3 ground, float yawDeg, int delay, int life) {
        // The yaw is negated because JOML's positive Y turn runs opposite to Minecraft yaw; the
        // random Z tilt is a whole number of degrees from -5 to 5.
        Quaternionf lean = new Quaternionf().rotateY((float) Math.toRadians(-yawDeg))
                .rotateZ((float) Math.toRadians(random.nextInt(11) - 5));
        Vector3f box = new Vector3f(0.85f, 1.25f, 0.28f);
        BlockState stone = Blocks.DEEPSLATE_TILES.defaultBlockState();
        // The sink key starts 8 ticks before delay + life and lasts 8 ticks, so the stone is
        // underground when removed one tick later.
        fx.block(stone, ground, DisplayFx.Pose.box(new Vector3f(0f, -0.7f, 0f), lean, box))
                .key(delay + 1, DisplayFx.Pose.box(new Vector3f(0f, 0.55f, 0f), lean, box), 6)
                .key(delay + life - 8, DisplayFx.Pose.box(new Vector3f(0f, -0.7f, 0f), lean, box), 8)
                .life(delay + life + 1);
        // the rune strip sits on the stone face and follows the same rise and sink
        Vector3f rune = new Vector3f(0f, 0f, -0.15f).rotate(lean);
        fx.block(RUNE, ground, DisplayFx.Pose.box(new Vector3f(rune).add(0f, -0.6f, 0f), lean,
                        new Vector3f(0.12f, 0.5f, 0.02f)))
                .key(delay + 1, DisplayFx.Pose.box(new Vector3f(rune).add(0f, 0.65f, 0f), lean,
                        new Vector3f(0.12f, 0.5f, 0.02f)), 6)
                .key(delay + life - 8, DisplayFx.Pose.box(new Vector3f(rune).add(0f, -0.6f, 0f), lean,
                        new Vector3f(0.12f, 0.5f, 0.02f)), 8)
                .life(delay + life + 1);
    }

    /**
     * A geyser: an outer soul-fire column with a brighter core inside it, plus a small ring at its base.
     *
     * @param height column height
     */
    public void geyser(Vec3 ground, float height, int life) {
        Quaternionf spin = new Quaternionf().rotateY(random.nextFloat() * 6.28f);
        // The collapse runs from 3 + life for 6 ticks, ending just before removal at life + 10.
        fx.block(SOUL_FIRE, ground, DisplayFx.Pose.box(new Vector3f(), spin, new Vector3f(1.4f, 0, 1.4f)))
                .key(1, DisplayFx.Pose.box(new Vector3f(0f, height / 2f, 0f), spin,
                        new Vector3f(1.4f, height, 1.4f)), 3)
                .key(3 + life, DisplayFx.Pose.box(new Vector3f(), spin,
                        new Vector3f(0.8f, 0, 0.8f)), 6)
                .life(life + 10);
        // The core shares the outer column's spin and empties at roughly half life, ending by life
        // / 2 + 7, before removal at life + 8.
        fx.block(SOUL_CORE, ground, DisplayFx.Pose.box(new Vector3f(), spin,
                        new Vector3f(0.35f, 0, 0.35f)))
                .key(1, DisplayFx.Pose.box(new Vector3f(0f, height * 0.6f, 0f), spin,
                        new Vector3f(0.35f, height * 1.2f, 0.35f)), 2)
                .key(2 + life / 2, DisplayFx.Pose.box(new Vector3f(), spin,
                        new Vector3f(0, 0, 0)), 5)
                .life(life + 8);
        ring(ground, 0.3f, 2.2f, 6, VIOLET, 0.2f);
    }

    /* ---- giant blades ---- */

    /**
     * A large item display of a sword, posed relative to an anchor and turned by a fixed yaw.
     */
    public final class GiantBlade {
        /* vertical lift of the pose per unit of scale */
        private static final float TIP = 0.6f;

        private final DisplayFx.Handle handle;
        private final float yawDeg;

        private GiantBlade(ItemStack sword, Vec3 anchor, float yawDeg, Vec3 offset, float scale,
                int grow, int life) {
            this.yawDeg = yawDeg;
            // The blade starts at scale zero and grows to full scale over grow ticks from tick 1.
            this.handle = fx.item(sword, anchor, pose(offset, 0f), "none")
                    .key(1, pose(offset, scale), grow)
                    .life(life);
        }

        private DisplayFx.Pose pose(Vec3 offset, float scale) {
            Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(-yawDeg))
                    .rotateZ((float) Math.toRadians(135f));
            // The lift scales with size, so a 2.6 blade sits 1.56 above its offset.
            return DisplayFx.Pose.at(DisplayFx.vec(offset).add(0f, scale * TIP, 0f),
                    rot, scale);
        }

        /** moves the blade to the given pose right away */
        public void place(Vec3 offset, float scale, int duration) {
            handle.moveNow(pose(offset, scale), duration);
        }

        /** queues a move to the given pose at tick {@code at} */
        public GiantBlade then(int at, Vec3 offset, float scale, int duration) {
            handle.key(at, pose(offset, scale), duration);
            return this;
        }

        public void kill() {
            handle.kill();
        }
    }

    public GiantBlade giantBlade(ItemStack sword, Vec3 anchor, float yawDeg, Vec3 offset, float scale,
            int grow, int life) {
        return new GiantBlade(sword, anchor, yawDeg, offset, scale, grow, life);
    }

    /**
     * A giant sword that drops into the ground, stays planted, and shrinks away over its last 10 ticks.
     *
     * @param drop ticks the blade takes to reach the ground
     */
    public GiantBlade plantedSword(ItemStack sword, Vec3 ground, float yawDeg, int drop, int life) {
        float scale = 2.6f;
        // The blade starts 3 blocks up, 4.56 with the lift, and falls to -0.4, 1.16 with the lift,
        // over drop ticks from tick 2.
        return giantBlade(sword, ground, yawDeg, new Vec3(0.0, 3.0, 0.0), scale, 1, life)
                .then(2, new Vec3(0.0, -0.4, 0.0), scale, drop)
                .then(life - 10, new Vec3(0.0, -0.4, 0.0), 0.0f, 10);
    }

}
