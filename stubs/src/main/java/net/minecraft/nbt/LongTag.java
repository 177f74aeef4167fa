/* Stand-in of the game's LongTag: one long. */
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public byte getId() { return TAG_LONG; }
    public Number box() { return value; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeLong(value); }
}
