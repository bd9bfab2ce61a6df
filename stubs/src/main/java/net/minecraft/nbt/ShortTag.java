// Stand-in for Minecraft's short NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * This always builds a new tag, unlike Minecraft, which hands back cached instances for small
     * values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    public short value() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return 2; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(data); }

    @Override
    public String toString() { return data + "s"; }
}
