/* Stand-in of the game's Commands: the command dispatcher with the game's own console commands (stop, forceload add). */
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.*;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    public enum CommandSelection { DEDICATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(literal("stop").requires(hasPermission(LEVEL_OWNERS)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            context.getSource().getServer().halt(false);
            return 1;
        }));
        // The game's forceload add takes a block column position and can also mark a range; this
        // stub takes two chunk indices and marks one chunk.
        dispatcher.register(literal("forceload").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("add").then(argument("chunkX", IntegerArgumentType.integer())
                        .then(argument("chunkZ", IntegerArgumentType.integer()).executes(Commands::forceloadAdd)))));
    }

    private static int forceloadAdd(CommandContext<CommandSourceStack> context) {
        int x = IntegerArgumentType.getInteger(context, "chunkX");
        int z = IntegerArgumentType.getInteger(context, "chunkZ");
        ServerLevel level = context.getSource().getLevel();
        if (!level.setChunkForced(x, z)) {
            context.getSource().sendFailure(Component.literal("No chunks were marked for force loading"));
            return 0;
        }
        String where = "[" + x + ", " + z + "] in " + level.dimension().identifier();
        context.getSource().sendSuccess(() -> Component.literal("Marked chunk " + where + " to be force loaded"), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException syntax) {
            source.sendFailure(Component.literal(syntax.getMessage()));
        } catch (RuntimeException failure) {
            failure.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: "
                    + failure.getMessage()));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }
}
