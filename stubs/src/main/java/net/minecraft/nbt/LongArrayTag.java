/* Stand-in of the game's LongArrayTag: a long array, compared by content. */
package net.minecraft.nbt;

import java.util.Arrays;

public record LongArrayTag(long[] data) implements Tag {
    public byte getId() { return TAG_LONG_ARRAY; }
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints Java's array form, such as [1, 2], where the game prints SNBT such as [L;1L,2L].
     */
    public String toString() { return Arrays.toString(data); }

    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
}
