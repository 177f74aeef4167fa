/* Stand-in of the game's NumericTag: an immutable tag holding one number. */
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default Tag copy() { return this; }
}
