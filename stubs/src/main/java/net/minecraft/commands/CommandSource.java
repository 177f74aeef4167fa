/* Stand-in of the game's CommandSource: where a command's replies go (the console, a player). */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
