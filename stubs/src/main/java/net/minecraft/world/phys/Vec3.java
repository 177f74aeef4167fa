/* Stand-in of the game's Vec3: a position, of which only x and z are read. */
package net.minecraft.world.phys;

public record Vec3(double x, double z) {
}
