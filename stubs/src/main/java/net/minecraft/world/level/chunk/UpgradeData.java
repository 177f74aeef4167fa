/* Stand-in of the game's UpgradeData: the stand-in never upgrades chunks. */
package net.minecraft.world.level.chunk;

public enum UpgradeData { EMPTY }
