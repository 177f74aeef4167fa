/* Stand-in of the game's EndTag: the empty value. */
package net.minecraft.nbt;

public enum EndTag implements Tag {
    INSTANCE;

    public byte getId() { return TAG_END; }
    public Tag copy() { return this; }
    public void write(java.io.DataOutput out) {}
}
