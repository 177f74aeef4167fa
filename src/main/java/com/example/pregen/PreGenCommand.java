package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** The mod's commands: {@code /pregen} and those other mods add through the API. */
public final class PreGenCommand {

    private PreGenCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext, Commands.CommandSelection selection) {
        PregenWorldsImpl.INSTANCE.registerCommands(dispatcher);
    }

    /** True only when the server is a singleplayer one and the source is its owner. */
    public static boolean isSingleplayerOwner(CommandSourceStack source) {
        return source.getServer().isSingleplayer() && source.isPlayer()
                && source.getServer().isSingleplayerOwner(source.getTextName());
    }
}
