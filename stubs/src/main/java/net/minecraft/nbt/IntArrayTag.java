/* Stand-in of the game's IntArrayTag: a int array, compared by content. */
package net.minecraft.nbt;

import java.util.Arrays;

public record IntArrayTag(int[] data) implements Tag {
    public byte getId() { return TAG_INT_ARRAY; }
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints Java's array form, such as [1, 2], where the game prints SNBT such as [I;1,2].
     */
    public String toString() { return Arrays.toString(data); }

    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
}
