/* Stand-in of the game's ServerLevel: a dimension the server runs, with its chunk source and entity storage. */
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.*;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.*;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<CompoundTag> entityManager;

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean debug,
                       long biomeZoomSeed, List<?> customSpawners, boolean tickTime) {
        // The executor, debug flag, biome zoom seed, spawners and tick-time flag are ignored here;
        // the game's level uses them.
        super(dimension, stem.type());
        this.server = server;
        this.levelData = levelData;
        Path folder = storage.getDimensionPath(dimension);
        this.chunkSource = new ServerChunkCache(this, folder, stem.generator(), getSeed());
        this.entityManager = new PersistentEntitySectionManager<>(
                new EntityStorage(new SimpleRegionStorage(folder.resolve("entities"))));
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public long getSeed() {
        return server.getWorldData().seed();
    }

    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    public long getOverworldClockTime() {
        return levelData.getDayTime();
    }

    /** The server here never advances the clock: the first day's full moon. */
    public float getMoonBrightness(BlockPos pos) {
        return 1.0F;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return server.getStructureManager();
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return PalettedContainerFactory.INSTANCE;
    }

    public boolean setChunkForced(int chunkX, int chunkZ) {
        return chunkSource.updateChunkForced(new ChunkPos(chunkX, chunkZ));
    }

    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave) {
            return;
        }
        chunkSource.save(flush);
        entityManager.saveAll();
    }

    public void close() throws IOException {
        entityManager.close();
        chunkSource.close();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
