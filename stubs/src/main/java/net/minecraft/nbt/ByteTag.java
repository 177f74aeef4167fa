/* Stand-in of the game's ByteTag: one byte. */
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public byte getId() { return TAG_BYTE; }
    public Number box() { return value; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeByte(value); }
}
