/* Stand-in of the game's IdMap: a registry's values in a live list. */
package net.minecraft.core;

import java.util.List;

public record IdMap<T>(List<T> values) {}
