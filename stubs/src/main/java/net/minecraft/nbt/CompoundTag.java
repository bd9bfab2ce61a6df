// Stand-in for Minecraft's compound NBT tag: a string-keyed map of tags with typed getters/putters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * A LinkedHashMap keeps the keys in insertion order, which also sets the order for write and
     * toString. The game backs the tag with a HashMap, so its key order follows hashing.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public void putIntArray(String key, List<Integer> v) {
        putIntArray(key, v.stream().mapToInt(Integer::intValue).toArray());
    }

    public void putLongArray(String key, List<Long> v) {
        putLongArray(key, v.stream().mapToLong(Long::longValue).toArray());
    }

    public void putUUID(String key, UUID uuid) {
        putIntArray(key, new int[] {(int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()});
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
    }

    public UUID getUUID(String key) {
        Tag tag = tags.get(key);
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        int[] v = a.getAsArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = numeric(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = numeric(key); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = numeric(key); return n == null ? 0d : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.getAsArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.getAsArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list) {
            if (list.isEmpty() || list.getElementType() == elementType) return list;
        }
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag tag = other.tags.get(key);
            if (tag instanceof CompoundTag c && tags.get(key) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                put(key, tag.copy());
            }
        }
        return this;
    }

    Map<String, Tag> entries() { return Collections.unmodifiableMap(tags); }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
