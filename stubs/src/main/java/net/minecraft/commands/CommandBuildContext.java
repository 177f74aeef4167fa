/* Stand-in of the game's CommandBuildContext: handed to command registration; the stand-in's commands look nothing up. */
package net.minecraft.commands;

public class CommandBuildContext {
}
