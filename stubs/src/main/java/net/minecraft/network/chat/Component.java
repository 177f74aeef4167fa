/* Stand-in of the game's chat Component: plain text. */
package net.minecraft.network.chat;

public record Component(String getString) {
    public static Component literal(String text) { return new Component(text); }
}
