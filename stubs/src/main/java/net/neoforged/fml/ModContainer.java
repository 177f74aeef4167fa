/* Stand-in of the loader's ModContainer: one loaded mod. */
package net.neoforged.fml;

import java.nio.file.Path;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    // The class-path entry holding the mod's mods.toml; null for the game and the loader.
    final Path root;

    ModContainer(IModInfo info, Path root) {
        this.info = info;
        this.root = root;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
