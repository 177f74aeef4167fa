/* Stand-in of the game's RandomState: the seeded noise a world's generator samples (terrain height and biome climate). */
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long heightSalt;
    private final long climateSalt;

    private RandomState(long seed) {
        this.heightSalt = mix(seed ^ 0x51A7E5EEDL);
        this.climateSalt = mix(seed ^ 0xC11A7E5EEDL);
    }

    /**
     * The game's create also takes noise settings and noise parameters to build its samplers; this
     * stub uses the seed alone, for two value-noise fields.
     */
    public static RandomState create(long seed) {
        return new RandomState(seed);
    }

    public double heightNoise(double x, double z) {
        return (valueNoise(heightSalt, x, z) + 0.5 * valueNoise(heightSalt + 1, x * 2.0, z * 2.0)) / 1.5;
    }

    public double climateNoise(double x, double z) {
        return valueNoise(climateSalt, x, z);
    }

    private static double valueNoise(long salt, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double top = lerp(fx, lattice(salt, x0, z0), lattice(salt, x0 + 1, z0));
        double bottom = lerp(fx, lattice(salt, x0, z0 + 1), lattice(salt, x0 + 1, z0 + 1));
        return lerp(fz, top, bottom);
    }

    private static double lattice(long salt, int x, int z) {
        long h = mix(salt + x * 0x9E3779B97F4A7C15L + z * 0x632BE59BD9B4E019L);
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
