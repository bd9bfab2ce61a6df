// Stand-in for Minecraft's list NBT tag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() { return TAG_LIST; }

    public int getElementType() { return type; }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.set(index, tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    @Override
    public int size() { return list.size(); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag s ? s.value() : t.getAsString();
    }

    /**
     * These getters convert any numeric element, so getInt reads a float element as its truncated
     * int. The game's getInt, getFloat, getDouble and getShort return the value only when the
     * element has exactly that type, and 0 otherwise.
     */
    public int getInt(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0; }
    public float getFloat(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsFloat() : 0f; }
    public double getDouble(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0d; }
    public short getShort(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsShort() : 0; }

    public int[] getIntArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t ? t.getAsArray() : new int[0];
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public String toString() { return list.toString(); }
}
