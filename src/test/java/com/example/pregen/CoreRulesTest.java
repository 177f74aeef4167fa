/*
 * Checks two rules with no running server: which chunk slots a region cache gives out around its
 * centre, and how a mod's request for the game's own terrain turns fast paths off. The second test
 * depends on call order, because each requirement and declaration it makes is still in force for
 * the assertions after it.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void regionCacheCoversWhatFeaturesRead() {
        // The cache is centred on chunk (10, -3), and the loops visit x 8..12 and z -5..-1.
        RegionChunkCache cache = RegionChunkCache.around(10, -3);
        Set<Integer> slots = new HashSet<>();
        for (int x = 8; x <= 12; x++) {
            for (int z = -5; z <= -1; z++) {
                slots.add(cache.slot(x, z));
            }
        }
        // Two chunks each way, each chunk its own slot.
        assertEquals(25, slots.size());
        assertFalse(slots.stream().anyMatch(slot -> slot < 0));
        // A negative slot means that the cache does not cover the chunk. (13, -3) is three chunks
        // east of the centre, (10, -6) three north and (7, -1) three west, so each of them is one
        // step past the two-chunk reach.
        assertTrue(cache.slot(13, -3) < 0 && cache.slot(10, -6) < 0 && cache.slot(7, -1) < 0);
        // NONE covers no chunk at all, so even chunk (0, 0) gets a negative slot.
        assertTrue(RegionChunkCache.NONE.slot(0, 0) < 0);
    }

    @Test
    void terrainRequestsTurnOffFastPathsNotDeclaredCompatible() {
        // No mod has asked for the game's terrain yet, so all three fast paths start out allowed.
        assertTrue(WorldgenCompat.biomeLookupsAllowed() && WorldgenCompat.parallelLightAllowed());
        assertTrue(WorldgenCompat.fusedTerrainAllowed());
        // A declaration alone changes nothing.
        PreGenMod.declareCompatibleMixin("ServerChunkCacheLightingMixin", "lightmod");
        assertTrue(WorldgenCompat.biomeLookupsAllowed() && WorldgenCompat.fusedTerrainAllowed());

        // From here on lightmod needs the game's terrain, so a path stays on only where lightmod
        // has declared the mixin behind it compatible.
        PreGenMod.requireMinecraftTerrain("lightmod", "keeps its own caves");

        // Another mod's declaration does not count for this one.
        PreGenMod.declareCompatibleMixin("WorldGenRegionMixin", "othermod");
        assertFalse(WorldgenCompat.biomeLookupsAllowed());
        PreGenMod.declareCompatibleMixin("WorldGenRegionMixin", "lightmod");
        // lightmod's own declaration of WorldGenRegionMixin turns biome lookups back on.
        assertTrue(WorldgenCompat.biomeLookupsAllowed());

        PreGenMod.requireMinecraftTerrain("strictmod", "exact terrain");
        // strictmod declared nothing, so both paths go off, even though lightmod's declarations
        // are still in place.
        assertFalse(WorldgenCompat.biomeLookupsAllowed() || WorldgenCompat.parallelLightAllowed());
    }
}
