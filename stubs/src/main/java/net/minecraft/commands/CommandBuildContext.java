/* Stand-in of the game's CommandBuildContext: handed to command registration; the stand-in's commands look nothing up. */
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public class CommandBuildContext {
    public CommandBuildContext() {
    }

    public CommandBuildContext(RegistryAccess registries) {
    }
}
