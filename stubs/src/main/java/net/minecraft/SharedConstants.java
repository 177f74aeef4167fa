/* Stand-in of the game's SharedConstants: the version the stand-in game reports. */
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public record DataVersion(int version) {}

    public record Version(String name, DataVersion dataVersion) {}

    private static final Version CURRENT = new Version("stand-in 1.0", new DataVersion(4000));

    public static Version getCurrentVersion() {
        return CURRENT;
    }
}
