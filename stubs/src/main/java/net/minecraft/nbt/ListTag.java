/* Stand-in of the game's ListTag: a list of tags of one type, changed in place. */
package net.minecraft.nbt;

import java.io.*;
import java.util.*;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public Tag get(int i) { return list.get(i); }
    public int size() { return list.size(); }
    public void add(int i, Tag tag) { list.add(i, tag); }
    public Tag remove(int i) { return list.remove(i); }
    public byte getId() { return TAG_LIST; }

    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            // A list of mixed tag types fails to write here, where the game's ListTag writes it by
            // wrapping each element in a compound.
            if (tag.getId() != type) throw new IOException("Mixed tag types " + type + " and " + tag.getId() + " in a list");
            tag.write(out);
        }
    }
}
