package com.jalberen.legendarybosses.entity.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Free-form Display builder.
 *
 * The spawners ({@link #block} {@link #item} {@link #text}) create a display
 * and return a {@link Handle}. The handle schedules pose/block/text keyframes
 * with {@link Handle#key}, {@link Handle#block} and {@link Handle#text}; the
 * display is discarded when its life runs out.
 *
 *   Pose.box(...)                  solid box centred at a point
 *   Pose.bar(...)                  thin strip starting at a point
 *   basis(xAxis, yAxis, zAxis)     full orientation from three axes
 *   flat(ang) / lookAlong(dir)     lay flat turned by an angle / run along a direction
 *   flatSpin(ang)                  flat, with the opposite tilt to flat()
 *
 * Displays are tagged so they never survive saving.
 */
public final class DisplayFx {
    /** One display plus its upcoming transform keyframes. */
    public static final class Handle {
        /**
         * Returned when a display cannot be created. Its display is null, so every builder call
         * does nothing and alive() is false. It is never added to the handle list, so tick() never
         * runs on it.
         */
        static final Handle NONE = new Handle(null, null);

        /**
         * pose is null for block and text swaps; extra is merged into the display's data when the
         * key fires.
         */
        private record Key(int at, Pose pose, int duration, CompoundTag extra) {}

        private final DisplayFx owner;
        private final Display display;
        private final int born;
        private final List<Key> keys = new ArrayList<>();
        private int life = 20;

        private Handle(DisplayFx owner, Display display) {
            this.owner = owner;
            this.display = display;
            this.born = owner != null ? owner.now : 0;
        }

        /** Schedule a transform keyframe {@code at} ticks after spawn, interpolated over {@code duration} ticks. */
        public Handle key(int at, Pose pose, int duration) {
            // Clamped to 1, the earliest age tick() ever sees, so no frame is meant for the spawn
            // tick itself.
            if (display != null) keys.add(new Key(Math.max(1, at), pose, duration, null));
            return this;
        }

        /** Swap the carried block at {@code at} ticks after spawn. */
        public Handle block(int at, BlockState state) {
            if (display != null) {
                CompoundTag extra = new CompoundTag();
                extra.put("block_state", NbtUtils.writeBlockState(state));
                keys.add(new Key(Math.max(1, at), null, 0, extra));
            }
            return this;
        }

        /** Swap a text display's text at {@code at} ticks after spawn. */
        public Handle text(int at, Component next) {
            if (display != null) {
                CompoundTag extra = new CompoundTag();
                extra.putString("text", Component.Serializer.toJson(next, display.registryAccess()));
                keys.add(new Key(Math.max(1, at), null, 0, extra));
            }
            return this;
        }

        /** Change a live text display's text now. */
        public void setText(Component next) {
            if (display != null) {
                CompoundTag extra = new CompoundTag();
                extra.putString("text", Component.Serializer.toJson(next, display.registryAccess()));
                apply(display, null, 0, extra);
            }
        }

        /** Move now, interpolating over {@code duration} ticks. Scheduled keyframes are left in place. */
        public void moveNow(Pose pose, int duration) {
            if (display != null) apply(display, pose, duration, null);
        }

        /** Lifetime in ticks. */
        public Handle life(int ticks) { this.life = ticks; return this; }

        /** Never self-discard. */
        public Handle forever() { this.life = Integer.MAX_VALUE; return this; }

        /** Discard on the next tick. */
        public void kill() { this.life = 0; }

        /** Ride an entity. */
        public Handle ride(Entity vehicle) {
            if (display != null) display.startRiding(vehicle, true);
            return this;
        }

        public boolean alive() {
            return display != null && !display.isRemoved()
                    && owner.now - born < life;
        }

        boolean tick() {
            // A display already removed elsewhere ends the handle; the caller's discard is then a
            // no-op.
            if (display.isRemoved()) return true;
            int age = owner.now - born;
            // Keys are not sorted. Every due key applies in insertion order, so when two are due
            // in the same tick the one added later wins. Each is removed once applied, so it fires
            // only once.
            for (Iterator<Key> it = keys.iterator(); it.hasNext(); ) {
                Key k = it.next();
                if (age >= k.at) {
                    apply(display, k.pose, k.duration, k.extra);
                    it.remove();
                }
            }
            // Expiry is checked after due keys apply, so a frame due on the last tick still shows.
            // After kill() the age is at least 1 against a life of 0, so the display goes next
            // tick.
            return age >= life;
        }
    }

    /** Baked transformation. */
    public record Pose(Vector3f translation, Quaternionf left, Vector3f scale, Quaternionf right) {
        /** Solid box spanning {@code size} around {@code center}, oriented by {@code rot}. */
        public static Pose box(Vector3f center, Quaternionf rot, Vector3f size) {
            // The translation is the box's minimum corner: half the size back from the centre,
            // turned by rot. For example, size (2,1,4) at the origin with no rotation gives
            // (-1,-0.5,-2), so the box spans -1..1, -0.5..0.5 and -2..2.
            Vector3f t = new Vector3f(size).mul(-0.5f).rotate(rot).add(center);
            return new Pose(t, new Quaternionf(rot), new Vector3f(size), new Quaternionf());
        }

        /** Thin strip from {@code start}, {@code u} wide, {@code v} tall, running along {@code length}. */
        public static Pose bar(Vector3f start, Quaternionf rot, float u, float v, float length) {
            // Centred across u and v but starting at start along local Z. A negative length clamps
            // to 0 rather than flipping the strip.
            Vector3f t = new Vector3f(-u * 0.5f, -v * 0.5f, 0f).rotate(rot).add(start);
            return new Pose(t, new Quaternionf(rot), new Vector3f(u, v, Math.max(length, 0f)), new Quaternionf());
        }

        /** Uniform scale at {@code center}. */
        public static Pose at(Vector3f center, Quaternionf rot, float s) {
            // The translation is the centre itself with no offset, so the model's own origin sits
            // there.
            return new Pose(new Vector3f(center), new Quaternionf(rot), new Vector3f(s, s, s), new Quaternionf());
        }

        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.put("translation", floats(translation.x(), translation.y(), translation.z()));
            tag.put("left_rotation", floats(left.x, left.y, left.z, left.w));
            tag.put("scale", floats(scale.x(), scale.y(), scale.z()));
            tag.put("right_rotation", floats(right.x, right.y, right.z, right.w));
            return tag;
        }

        private static ListTag floats(float... v) {
            ListTag list = new ListTag();
            for (float f : v) list.add(FloatTag.valueOf(f));
            return list;
        }
    }

    /** The orientation whose axes are {@code x}, {@code y} and {@code z}. */
    public static Quaternionf basis(Vector3f x, Vector3f y, Vector3f z) {
        // The three vectors are the matrix columns. setFromNormalized assumes they are unit length
        // and mutually perpendicular.
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
    }

    /** The orientation running a strip along {@code dir}; picks another up axis when {@code dir} is near vertical. */
    public static Quaternionf lookAlong(Vector3f dir) {
        Vector3f z = new Vector3f(dir).normalize();
        // Past |y| of 0.98, up crossed with z is nearly zero, so X is used as up instead.
        Vector3f up = Math.abs(z.y) > 0.98f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // x = up × z, then y = z × x, giving perpendicular unit axes for basis().
        Vector3f x = new Vector3f(up).cross(z).normalize();
        Vector3f y = new Vector3f(z).cross(x).normalize();
        return basis(x, y, z);
    }

    /** Turn {@code spin} degrees about Y, then tilt +90 degrees about X. */
    public static Quaternionf flatSpin(float spin) {
        return new Quaternionf().rotateY((float) Math.toRadians(spin))
                .rotateX((float) Math.toRadians(90.0));
    }

    /** Turn {@code yaw} degrees about Y, then tilt -90 degrees about X. */
    public static Quaternionf flat(float yaw) {
        return new Quaternionf().rotateY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(-90.0));
    }

    public static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    private final ServerLevel level;
    private final List<Handle> handles = new ArrayList<>();
    private int now;

    public DisplayFx(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public boolean isEmpty() {
        return handles.isEmpty();
    }

    /** Advance one tick, applying due keyframes and discarding expired displays. */
    public void tick() {
        // The clock advances before handles tick, so the first tick after a spawn sees age 1,
        // never 0.
        now++;
        for (Iterator<Handle> it = handles.iterator(); it.hasNext(); ) {
            Handle h = it.next();
            if (h.tick()) {
                h.display.discard();
                it.remove();
            }
        }
    }

    /** Discard every display this instance spawned. */
    public void clear() {
        for (Handle h : handles) h.display.discard();
        handles.clear();
    }

    // ---------------------------------------------------------------------
    // Spawners
    // ---------------------------------------------------------------------

    public Handle block(BlockState state, Vec3 at, Pose pose) {
        CompoundTag tag = baseTag(pose);
        tag.put("block_state", NbtUtils.writeBlockState(state));
        // create can return null; spawn then returns Handle.NONE.
        return spawn(EntityType.BLOCK_DISPLAY.create(level), tag, at);
    }

    public Handle item(ItemStack stack, Vec3 at, Pose pose) {
        return item(stack, at, pose, "fixed");
    }

    public Handle item(ItemStack stack, Vec3 at, Pose pose, String display) {
        CompoundTag tag = baseTag(pose);
        tag.put("item", stack.save(level.registryAccess()));
        tag.putString("item_display", display);
        return spawn(EntityType.ITEM_DISPLAY.create(level), tag, at);
    }

    public Handle text(Component text, Vec3 at, Pose pose, boolean lookAtCamera, int argb) {
        CompoundTag tag = baseTag(pose);
        tag.putString("text", Component.Serializer.toJson(text, level.registryAccess()));
        tag.putInt("background", argb);
        tag.putBoolean("shadow", false);
        tag.putInt("line_width", 400);
        tag.putString("alignment", "center");
        if (lookAtCamera) tag.putString("billboard", "center");
        return spawn(EntityType.TEXT_DISPLAY.create(level), tag, at);
    }

    private static CompoundTag baseTag(Pose pose) {
        CompoundTag tag = new CompoundTag();
        // This tag is how FxCleanup refuses the display if it is ever reloaded from disk.
        tag.put("Tags", FxCleanup.tagList());
        tag.put("transformation", pose.toNbt());
        CompoundTag bright = new CompoundTag();
        // Full block and sky light keep the display from darkening in shade or at night.
        bright.putInt("block", 15);
        bright.putInt("sky", 15);
        tag.put("brightness", bright);
        tag.putFloat("view_range", 2.0f);
        return tag;
    }

    private Handle spawn(Display display, CompoundTag tag, Vec3 at) {
        if (display == null) return Handle.NONE;
        // moveTo must follow load, because load also reads the position from the tag and would
        // overwrite it.
        display.load(tag);
        display.moveTo(at.x, at.y, at.z, 0f, 0f);
        level.addFreshEntity(display);
        Handle handle = new Handle(this, display);
        handles.add(handle);
        return handle;
    }

    /**
     * Interpolate {@code display} to {@code pose} over {@code duration} ticks,
     * merging {@code extra} into its data. No-op once the display is removed.
     */
    static void apply(Display display, Pose pose, int duration, CompoundTag extra) {
        if (display.isRemoved()) return;
        // Round-trips the whole entity data: save it, overwrite the transformation, then reload,
        // so every other field keeps its current value.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        if (pose != null) tag.put("transformation", pose.toNbt());
        tag.putInt("interpolation_duration", duration);
        // A start of 0 makes the client begin the interpolation now; a duration of 0 snaps
        // straight to the pose.
        tag.putInt("start_interpolation", 0);
        // Merged after the transformation, so keys in extra override the saved values.
        if (extra != null) tag.merge(extra);
        display.load(tag);
    }
}
