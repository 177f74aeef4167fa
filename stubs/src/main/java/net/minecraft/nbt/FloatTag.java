/* Stand-in of the game's FloatTag: one float. */
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public byte getId() { return TAG_FLOAT; }
    public Number box() { return value; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(value); }
}
