/* Stand-in of the game's WorldData (and its primary level data): seed, time, spawn and difficulty, kept in level.dat. */
package net.minecraft.world.level.storage;

import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.world.Difficulty;

public class WorldData implements ServerLevelData {
    private final long seed;
    private final boolean debug;
    private long gameTime;
    private long dayTime;
    private Difficulty difficulty;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    public WorldData(long seed, boolean debug, Difficulty difficulty) {
        this.seed = seed;
        this.debug = debug;
        this.difficulty = difficulty;
    }

    /**
     * The game's level data file nests these values under a Data tag and keeps the seed inside the
     * world generation settings; this stub reads and writes flat keys at the root.
     */
    public static WorldData load(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            CompoundTag tag = NbtIo.read(in);
            WorldData data = new WorldData(tag.getLongOr("seed", 0L), tag.getBooleanOr("debug", false),
                    Difficulty.valueOf(tag.getStringOr("Difficulty", Difficulty.NORMAL.name())));
            data.gameTime = tag.getLongOr("Time", 0L);
            data.dayTime = tag.getLongOr("DayTime", 0L);
            data.spawnPos = new BlockPos(tag.getIntOr("SpawnX", 0), tag.getIntOr("SpawnY", 64),
                    tag.getIntOr("SpawnZ", 0));
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable world data " + file, e);
        }
    }

    public void save(Path file) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        tag.putLong("seed", seed);
        tag.putBoolean("debug", debug);
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        tag.putString("Difficulty", difficulty.name());
        tag.putInt("SpawnX", spawnPos.getX());
        tag.putInt("SpawnY", spawnPos.getY());
        tag.putInt("SpawnZ", spawnPos.getZ());
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temp)))) {
            NbtIo.write(tag, out);
        }
        // The game keeps the replaced file as level.dat_old; this stub keeps no backup.
        Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public long seed() {
        return seed;
    }

    public boolean isDebugWorld() {
        return debug;
    }

    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public BlockPos getSpawnPos() {
        return spawnPos;
    }

    public void setSpawn(BlockPos pos) {
        this.spawnPos = pos;
    }
}
