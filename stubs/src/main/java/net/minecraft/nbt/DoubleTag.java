/* Stand-in of the game's DoubleTag: one double. */
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    /**
     * Always a new tag, where the game reuses a shared tag for 0.0.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public byte getId() { return TAG_DOUBLE; }
    public Number box() { return value; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeDouble(value); }
}
