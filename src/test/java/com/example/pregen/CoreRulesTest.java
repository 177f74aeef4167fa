package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void regionCacheCoversWhatFeaturesRead() {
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
        assertTrue(cache.slot(13, -3) < 0 && cache.slot(10, -6) < 0 && cache.slot(7, -1) < 0);
        assertTrue(RegionChunkCache.NONE.slot(0, 0) < 0);

        int slot = cache.slot(12, -1);
        assertNull(cache.get(slot));
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(12, -1), UpgradeData.EMPTY,
                LevelHeightAccessor.create(0, 128), PalettedContainerFactory.INSTANCE, null);
        cache.put(slot, chunk);
        assertSame(chunk, cache.get(slot));
        assertNull(RegionChunkCache.around(10, -3).get(slot));
    }

    @Test
    void terrainRequestsTurnOffFastPathsNotDeclaredCompatible() {
        assertTrue(WorldgenCompat.biomeLookupsAllowed() && WorldgenCompat.parallelLightAllowed());
        assertTrue(WorldgenCompat.fusedTerrainAllowed());
        // A declaration alone changes nothing.
        PreGenMod.declareCompatibleMixin("ServerChunkCacheLightingMixin", "lightmod");
        assertTrue(WorldgenCompat.biomeLookupsAllowed() && WorldgenCompat.fusedTerrainAllowed());

        PreGenMod.requireMinecraftTerrain("lightmod", "keeps its own caves");
        assertFalse(WorldgenCompat.biomeLookupsAllowed());
        assertTrue(WorldgenCompat.parallelLightAllowed());
        assertFalse(WorldgenCompat.fusedTerrainAllowed());

        // Another mod's declaration does not count for this one.
        PreGenMod.declareCompatibleMixin("WorldGenRegionMixin", "othermod");
        assertFalse(WorldgenCompat.biomeLookupsAllowed());
        PreGenMod.declareCompatibleMixin("WorldGenRegionMixin", "lightmod");
        assertTrue(WorldgenCompat.biomeLookupsAllowed());

        PreGenMod.requireMinecraftTerrain("strictmod", "exact terrain");
        assertFalse(WorldgenCompat.biomeLookupsAllowed() || WorldgenCompat.parallelLightAllowed());
    }
}
