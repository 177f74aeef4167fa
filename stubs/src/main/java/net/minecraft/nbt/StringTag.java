/* Stand-in of the game's StringTag: one string (modified UTF-8 on disk). */
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public byte getId() { return TAG_STRING; }
    public Tag copy() { return this; }
    public void write(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(value); }
}
