package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's start: its logger, settings, platform and what other mods declared. */
public final class PreGenMod {

    public static final Logger LOGGER = LoggerFactory.getLogger("ultrafastpregen");

    /** The loader the mod runs on, and every loaded mod's version by id; set by {@link #platform}. */
    public static volatile String loader = "unknown";
    public static volatile Map<String, String> mods = Map.of();

    private PreGenMod() {}

    /**
     * Logs the version, installs the API and reads {@code ultrafastpregen.properties} from the
     * config folder when present: each {@code fastpregen.*} entry becomes a system property unless
     * one is set already, so it runs before the classes that read those properties load.
     */
    public static void init(Path configDir, String version) {
        LOGGER.info("[PreGen] Starting version {}", version);
        PregenWorlds.LIVE.set(PregenWorldsImpl.INSTANCE);
        Path file = configDir.resolve("ultrafastpregen.properties");
        if (!Files.isRegularFile(file)) {
            return;
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        } catch (IOException failure) {
            LOGGER.warn("[PreGen] Could not read {}: {}", file, failure.toString());
            return;
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("fastpregen.") && System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key).trim());
            }
        }
    }

    public static void platform(String loader, Map<String, String> mods) {
        PreGenMod.loader = loader;
        PreGenMod.mods = Map.copyOf(mods);
    }

    /** The mod says the named mixin of this mod does not disturb its own terrain. */
    public static void declareCompatibleMixin(String mixin, String modId) {
        WorldgenCompat.compatible.add(modId + '/' + mixin);
    }

    /** The mod needs the game's own terrain generation, for the reason given. */
    public static void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.terrain.put(modId, reason);
    }
}
