/* Stand-in of the game's ByteArrayTag: a byte array, compared by content. */
package net.minecraft.nbt;

import java.util.Arrays;

public record ByteArrayTag(byte[] data) implements Tag {
    public byte getId() { return TAG_BYTE_ARRAY; }
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints Java's array form, such as [1, 2], where the game prints SNBT such as [B;1B,2B].
     */
    public String toString() { return Arrays.toString(data); }

    public void write(java.io.DataOutput out) throws java.io.IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
}
