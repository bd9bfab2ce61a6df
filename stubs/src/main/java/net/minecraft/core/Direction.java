// Stand-in for Minecraft's six block directions, with axes, planes and the plain direction maths.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, -1),
    UP(0, 1, 0, Axis.Y, -1),
    NORTH(0, 0, -1, Axis.Z, 2),
    SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 1),
    EAST(1, 0, 0, Axis.X, 3);

    private final int stepX, stepY, stepZ;
    private final Axis axis;
    private final int horizontal;

    Direction(int sx, int sy, int sz, Axis axis, int horizontal) {
        this.stepX = sx;
        this.stepY = sy;
        this.stepZ = sz;
        this.axis = axis;
        this.horizontal = horizontal;
    }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    public Vec3i getNormal() { return new Vec3i(stepX, stepY, stepZ); }

    public Axis getAxis() { return axis; }

    public int get2DDataValue() { return horizontal; }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public String getSerializedName() { return getName(); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("No clockwise of " + this);
        };
    }

    /**
     * Negative values wrap with floorMod here, so -1 gives EAST. The game takes the absolute
     * remainder instead, so -1 gives WEST.
     */
    public static Direction from2DDataValue(int v) {
        int i = Math.floorMod(v, 4);
        for (Direction d : Plane.HORIZONTAL.faces) if (d.horizontal == i) return d;
        return NORTH;
    }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5)); }

    /**
     * A zero vector gives DOWN here, since every dot product is 0 and beats negative infinity. The
     * game starts from a tiny positive bound, so it gives NORTH.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis implements Predicate<Direction> {
        X, Y, Z;

        public int choose(int x, int y, int z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }

        public double choose(double x, double y, double z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH_, EAST_, SOUTH_, WEST_),
        VERTICAL(UP_, DOWN_);

        private final Direction[] faces;

        Plane(int... ordinals) {
            faces = new Direction[ordinals.length];
            for (int i = 0; i < ordinals.length; i++) faces[i] = Direction.values()[ordinals[i]];
        }

        @Override
        public Iterator<Direction> iterator() { return List.of(faces).iterator(); }

        public java.util.stream.Stream<Direction> stream() { return java.util.Arrays.stream(faces); }

        @Override
        public boolean test(Direction d) { return d != null && java.util.Arrays.asList(faces).contains(d); }
    }

    private static final int DOWN_ = 0, UP_ = 1, NORTH_ = 2, SOUTH_ = 3, WEST_ = 4, EAST_ = 5;
}
