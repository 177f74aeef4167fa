package com.example.pregen;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which fast paths other mods allow. A mod that asks for the game's own terrain
 * ({@link PreGenMod#requireMinecraftTerrain}) turns off fused terrain, and each fast path whose
 * mixin it has not declared compatible ({@link PreGenMod#declareCompatibleMixin}).
 */
public final class WorldgenCompat {

    /** Reasons by the id of the mod that asked for the game's own terrain. */
    static final Map<String, String> terrain = new ConcurrentHashMap<>();
    /** {@code modId/mixin} for each mixin a mod declared compatible. */
    static final Set<String> compatible = ConcurrentHashMap.newKeySet();
    /** The fast paths whose switch-off was already logged. */
    private static final Set<String> logged = ConcurrentHashMap.newKeySet();

    private WorldgenCompat() {}

    /** The memoized feature biome lookups, carried by WorldGenRegionMixin. */
    public static boolean biomeLookupsAllowed() {
        return allowed("biome lookups", "WorldGenRegionMixin");
    }

    /** Light computed over the grid in parallel, carried by ServerChunkCacheLightingMixin. */
    public static boolean parallelLightAllowed() {
        return allowed("parallel light", "ServerChunkCacheLightingMixin");
    }

    /** Fused terrain in the runs: off when any mod asked for the game's own terrain. */
    public static boolean fusedTerrainAllowed() {
        return allowed("fused terrain", null);
    }

    private static boolean allowed(String path, String mixin) {
        for (Map.Entry<String, String> mod : terrain.entrySet()) {
            if (mixin == null || !compatible.contains(mod.getKey() + '/' + mixin)) {
                if (logged.add(path)) {
                    PreGenMod.LOGGER.info("[PreGen] {} off: {} asks for the game's own terrain ({})",
                            path, mod.getKey(), mod.getValue());
                }
                return false;
            }
        }
        return true;
    }
}
