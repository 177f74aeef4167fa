/* Stand-in of the loader's IModInfo: what a mod's mods.toml says about it. */
package net.neoforged.neoforgespi.language;

import java.util.Map;

public interface IModInfo {
    String getModId();

    String getVersion();

    Map<String, Object> getModProperties();
}
