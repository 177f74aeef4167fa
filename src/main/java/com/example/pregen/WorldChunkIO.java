package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.example.pregen.mixin.SimpleRegionStorageAccessor;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * One region storage of a level (its chunks or its entities): reads tags through the storage's
 * worker and writes region-file frames straight into its region files, so the storage reads back
 * what was written.
 */
public final class WorldChunkIO {

    /** A chunk encoded as a region-file frame (see {@link FramedChunkBuffer}). */
    public record EncodedChunk(ChunkPos pos, byte[] frame) {}

    private final IOWorker worker;

    public WorldChunkIO(IOWorker worker) {
        this.worker = worker;
    }

    /** The level's chunk storage. */
    public static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(((SimpleRegionStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker());
    }

    public CompletableFuture<Optional<CompoundTag>> load(long pos) {
        return worker.loadAsync(chunkPos(pos));
    }

    /** The tag as a region-file frame, deflated. */
    public static byte[] encode(CompoundTag tag) throws IOException {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
        try (DataOutputStream out = new DataOutputStream(version.wrap(framed))) {
            NbtIo.write(tag, out);
        }
        return framed.frame();
    }

    /** The hex SHA-256 of the tag's NBT. */
    public static String hash(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.write(tag, new DataOutputStream(bytes));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Whether the stored status is full. */
    public static boolean isFullyGenerated(CompoundTag tag) {
        String status = tag.getStringOr("Status", "");
        return status.substring(status.indexOf(':') + 1).equals("full");
    }

    /** The positions the server holds, found on the server thread (at once when called there). */
    public static CompletableFuture<LongList> findHeldByServer(ServerLevel level, LongCollection positions) {
        Supplier<LongList> find = () -> {
            ChunkMapAccessor map = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongList held = new LongArrayList();
            for (long pos : positions) {
                if (map.pregen$getVisibleChunk(pos) != null || map.pregen$getUpdatingChunk(pos) != null) {
                    held.add(pos);
                }
            }
            return held;
        };
        return level.getServer().isSameThread()
                ? CompletableFuture.completedFuture(find.get()) : level.getServer().submit(find);
    }

    /**
     * Writes the chunks the rule lets through, never one the server holds; a dry run writes
     * nothing and counts what it would write.
     */
    public PregenWorlds.WriteResult writeFrames(List<PregenWorlds.ChunkWrite> chunks, PregenWorlds.WriteRule rule,
            boolean dryRun) throws IOException {
        LongArrayList positions = new LongArrayList();
        for (PregenWorlds.ChunkWrite chunk : chunks) {
            positions.add(chunk.pos());
        }
        LongSet held = new LongOpenHashSet(findHeldByServer(level(), positions).join());
        int written = 0;
        int skipped = 0;
        for (PregenWorlds.ChunkWrite chunk : chunks) {
            if (held.contains(chunk.pos())) {
                continue;
            }
            Optional<CompoundTag> stored = rule == PregenWorlds.WriteRule.ALL
                    ? Optional.empty() : PregenWorldsImpl.join(load(chunk.pos()));
            if (stored.isPresent() && (rule == PregenWorlds.WriteRule.MISSING || isFullyGenerated(stored.get()))) {
                skipped++;
                continue;
            }
            if (!dryRun) {
                write(chunkPos(chunk.pos()), chunk.data());
            }
            written++;
        }
        return new PregenWorlds.WriteResult(written, skipped, chunks.size() - written - skipped);
    }

    /** Writes every frame as it is, for the runs (no rule, no held check). */
    public void write(List<EncodedChunk> chunks) throws IOException {
        for (EncodedChunk chunk : chunks) {
            write(chunk.pos(), chunk.frame());
        }
    }

    /** Under the worker's lock, so its own reads and writes never interleave with this one. */
    private void write(ChunkPos pos, byte[] frame) throws IOException {
        synchronized (worker) {
            regions().pregen$getRegionFile(pos).write(pos, ByteBuffer.wrap(frame));
        }
    }

    private RegionFileStorageAccessor regions() {
        return (RegionFileStorageAccessor) ((IOWorkerAccessor) worker).pregen$getStorage();
    }

    /** The loaded level this storage belongs to: the one whose folder holds its region folder. */
    private ServerLevel level() throws IOException {
        Path dimension = regions().pregen$getFolder().toAbsolutePath().normalize().getParent();
        for (ServerLevel level : PregenRuns.levels(PregenRuns.server)) {
            if (PregenWorldsImpl.INSTANCE.dimensionFolder(level.dimension().identifier().toString()).equals(dimension)) {
                return level;
            }
        }
        throw new IOException("No loaded level stores its chunks in " + dimension + ".");
    }

    private static ChunkPos chunkPos(long pos) {
        return new ChunkPos(ChunkPos.getX(pos), ChunkPos.getZ(pos));
    }
}
