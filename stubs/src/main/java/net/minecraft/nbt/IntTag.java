/* Stand-in of the game's IntTag: one int. */
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public byte getId() { return TAG_INT; }
    public Number box() { return value; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeInt(value); }
}
