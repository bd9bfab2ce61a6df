// Stand-in for Minecraft's numeric NBT tag base: conversions between number kinds.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }

    @Override
    public String toString() { return getAsNumber().toString(); }

    /**
     * Gives the bare number, such as 5 for a byte, whereas Minecraft's string form adds the type
     * suffix, such as 5b.
     */
    @Override
    public String getAsString() { return getAsNumber().toString(); }
}
