package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** The mod's commands: {@code /pregen} and those other mods add through the API. */
public final class PreGenCommand {

    private PreGenCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext, Commands.CommandSelection selection) {
        PregenWorldsImpl.INSTANCE.registerCommands(dispatcher);
        // /pregen start <radius> [<dimension>], stop, status; gamemasters and the singleplayer owner may use it.
        dispatcher.register(Commands.literal("pregen")
                .requires(source -> Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)
                        || isSingleplayerOwner(source))
                .then(Commands.literal("start")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0))
                                .executes(context -> PregenRuns.start(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "radius"), null))
                                // Greedy, so an id with a namespace needs no quotes.
                                .then(Commands.argument("dimension", StringArgumentType.greedyString())
                                        .executes(context -> PregenRuns.start(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "radius"),
                                                StringArgumentType.getString(context, "dimension"))))))
                .then(Commands.literal("stop").executes(context -> PregenRuns.stop(context.getSource())))
                .then(Commands.literal("status").executes(context -> PregenRuns.status(context.getSource()))));
    }

    /** True only when the server is a singleplayer one and the source is its owner. */
    public static boolean isSingleplayerOwner(CommandSourceStack source) {
        return source.getServer().isSingleplayer() && source.isPlayer()
                && source.getServer().isSingleplayerOwner(source.getTextName());
    }
}
