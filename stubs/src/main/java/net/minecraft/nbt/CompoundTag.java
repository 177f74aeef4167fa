/* Stand-in of the game's CompoundTag: named tags in insertion order. */
package net.minecraft.nbt;

import java.io.*;
import java.util.*;

public final class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here; the game backs CompoundTag with a HashMap, so its key and
     * write order are unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag for " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte v) { put(key, new ByteTag(v)); }
    public void putBoolean(String key, boolean v) { put(key, new ByteTag((byte) (v ? 1 : 0))); }
    public void putInt(String key, int v) { put(key, new IntTag(v)); }
    public void putLong(String key, long v) { put(key, new LongTag(v)); }
    public void putString(String key, String v) { put(key, new StringTag(v)); }
    public void putByteArray(String key, byte[] v) { put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { put(key, new LongArrayTag(v)); }

    // Numbers of any numeric type are read, as the game does.
    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag t ? Optional.of(t.box()) : Optional.empty();
    }

    public int getIntOr(String key, int or) { return number(key).map(Number::intValue).orElse(or); }
    public long getLongOr(String key, long or) { return number(key).map(Number::longValue).orElse(or); }
    public byte getByteOr(String key, byte or) { return number(key).map(Number::byteValue).orElse(or); }
    public boolean getBooleanOr(String key, boolean or) { return number(key).map(n -> n.byteValue() != 0).orElse(or); }
    public String getStringOr(String key, String or) { return tags.get(key) instanceof StringTag t ? t.value() : or; }

    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag t ? t : new ListTag(); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty(); }
    public Optional<long[]> getLongArray(String key) { return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.data()) : Optional.empty(); }
    public Optional<byte[]> getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.data()) : Optional.empty(); }

    public byte getId() { return TAG_COMPOUND; }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public boolean equals(Object o) { return o instanceof CompoundTag t && tags.equals(t.tags); }
    public int hashCode() { return tags.hashCode(); }
    /**
     * Prints Java's map form with record names; the game prints SNBT such as {key:1}.
     */
    public String toString() { return tags.toString(); }
}
