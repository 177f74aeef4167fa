/* Stand-in of Mojang's brigadier StringArgumentType: a word or the rest of the line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record StringArgumentType(int kind) implements ArgumentType<String> {
    public static StringArgumentType word() { return new StringArgumentType(0); }
    public static StringArgumentType greedyString() { return new StringArgumentType(2); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 0) return reader.readUnquotedString();
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
