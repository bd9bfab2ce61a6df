// Stand-in for Minecraft's double NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Allocates on every call. The game hands back a shared ZERO instance for 0.0.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    public double value() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return 6; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }

    @Override
    public String toString() { return data + "d"; }
}
