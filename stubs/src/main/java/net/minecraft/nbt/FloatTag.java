// Stand-in for Minecraft's float NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Allocates on every call. The game hands back a shared ZERO instance for 0.0f.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    public float value() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return 5; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }

    @Override
    public String toString() { return data + "f"; }
}
