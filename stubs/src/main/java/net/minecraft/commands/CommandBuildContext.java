/* Stand-in of the game's CommandBuildContext: what command arguments may look up while commands are built. */
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public class CommandBuildContext {
    private final RegistryAccess registries;

    public CommandBuildContext() {
        this(RegistryAccess.EMPTY);
    }

    public CommandBuildContext(RegistryAccess registries) {
        this.registries = registries;
    }
}
