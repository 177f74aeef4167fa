/* Stand-in of Mojang's brigadier StringReader: a cursor over a command line. */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /**
     * Brigadier stops an unquoted string at any character other than letters, digits, _, -, . or
     * +. This stub stops only at a space.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String text = readUnquotedString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(text.isEmpty() ? "Expected integer" : "Invalid integer: " + text);
        }
    }
}
