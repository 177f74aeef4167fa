/* Stand-in of the game's WorldGenRegion: the view of a chunk and its neighbours a generation step reads and writes through. */
package net.minecraft.server.level;

import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.*;

public class WorldGenRegion {
    private final ServerLevel level;
    private final StaticCache2D<ChunkAccess> cache;
    private final BiomeManager biomeManager;
    private final ChunkStep generatingStep;
    private final ChunkAccess center;
    private final BiomeResolver generatorBiomes;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> holders, ChunkStep generatingStep,
            ChunkAccess center) {
        this.level = level;
        this.generatingStep = generatingStep;
        this.center = center;
        ChunkPos middle = center.getPos();
        ChunkStatus needed = generatingStep.neighborStatus();
        this.cache = holders.map((x, z, holder) -> x == middle.x() && z == middle.z() ? center
                : holder != null ? holder.getChunkIfPresentUnchecked(needed) : null);
        ServerChunkCache source = level.getChunkSource();
        this.generatorBiomes = source.getGenerator().getBiomeSource().createUncachedResolver(source.randomState());
        this.biomeManager = new BiomeManager(this::getNoiseBiome, BiomeManager.obfuscateSeed(level.getSeed()));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return cache.contains(chunkX, chunkZ) && cache.get(chunkX, chunkZ) != null;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        // A chunk below STRUCTURE_STARTS fails here. The game's two-argument getChunk asks for
        // ChunkStatus.EMPTY, so it returns any chunk the region holds.
        return this.getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_STARTS);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return getChunk(chunkX, chunkZ, status, true);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean required) {
        ChunkAccess chunk = cache.contains(chunkX, chunkZ) ? cache.get(chunkX, chunkZ) : null;
        if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) {
            return chunk;
        }
        if (!required) {
            return null;
        }
        // The game raises a crash report here ("Requested chunk unavailable during world
        // generation"). This stub throws a plain IllegalStateException instead.
        throw new IllegalStateException("Chunk [" + chunkX + ", " + chunkZ + "] at " + status
                + " is not available to the region around " + getCenter());
    }

    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        ChunkPos middle = getCenter();
        // Writes are always capped at one chunk from the centre here, whatever the step. The game
        // takes the write radius from the generating step's blockStateWriteRadius.
        if (Math.max(Math.abs(chunkX - middle.x()), Math.abs(chunkZ - middle.z())) > 1) {
            return false;
        }
        BlockState old = getChunk(chunkX, chunkZ).setBlockState(pos, state, flags);
        if (old != null && old != state) {
            level.getChunkSource().getLightEngine().checkBlock(pos);
        }
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomeManager.getBiome(pos);
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
        return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ)
                : generatorBiomes.getNoiseBiome(quartX, quartY, quartZ);
    }

    public boolean isOldChunkAround(ChunkPos pos, int range) {
        ServerChunkCache source = level.getChunkSource();
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        for (int z = pos.z() - range; z <= pos.z() + range; z++) {
            for (int x = pos.x() - range; x <= pos.x() + range; x++) {
                if (source.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, false) != null) {
                    continue;
                }
                Optional<CompoundTag> stored = source.chunkMap.read(new ChunkPos(x, z)).join();
                if (stored.isPresent() && stored.get().getIntOr("DataVersion", 0) < current) {
                    return true;
                }
            }
        }
        return false;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return new DifficultyInstance(level.getDifficulty(), level.getOverworldClockTime(),
                chunk.getInhabitedTime(), level.getMoonBrightness(pos));
    }

    public long getSeed() {
        return level.getSeed();
    }
}
