/* Stand-in of the game's ShortTag: one short. */
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public byte getId() { return TAG_SHORT; }
    public Number box() { return value; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeShort(value); }
}
