// Stand-in for Minecraft's byte NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Allocates a new tag on every call. The game returns one cached instance for each byte value.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    public byte value() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return 1; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(data); }

    @Override
    public String toString() { return data + "b"; }
}
