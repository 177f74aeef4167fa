/* Stand-in of the game's RegistryAccess: the stand-in's registries are static, so this is only passed along. */
package net.minecraft.core;

public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
