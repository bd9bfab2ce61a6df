// Stand-in for Minecraft's long NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Allocates on every call. The game reuses cached instances from -128 to 1024.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    public long value() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return 4; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(data); }

    @Override
    public String toString() { return data + "L"; }
}
