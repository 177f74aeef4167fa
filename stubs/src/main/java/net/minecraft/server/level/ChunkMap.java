/* Stand-in of the game's ChunkMap: the level's chunk storage and the chunks the server holds. */
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.chunk.storage.*;

public class ChunkMap extends SimpleRegionStorage {
    private final ServerLevel level;
    private final WorldGenContext context;
    private final Map<Long, ChunkHolder> updatingChunkMap = new ConcurrentHashMap<>();
    // Holders published once the load that made them finished: what other threads see.
    private final Map<Long, ChunkHolder> visibleChunkMap = new ConcurrentHashMap<>();
    private final Set<Long> tickets = ConcurrentHashMap.newKeySet();

    public ChunkMap(ServerLevel level, Path folder, WorldGenContext context) {
        super(folder);
        this.level = level;
        this.context = context;
    }

    private ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    private ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return updatingChunkMap.get(pos);
    }

    boolean has(long pos) {
        return getUpdatingChunkIfPresent(pos) != null;
    }

    ChunkAccess heldChunk(long pos, ChunkStatus status) {
        ChunkHolder holder = getVisibleChunkIfPresent(pos);
        return holder == null ? null : holder.getChunkIfPresent(status);
    }

    ChunkAccess chunkForLighting(long pos) {
        ChunkHolder holder = getUpdatingChunkIfPresent(pos);
        return holder == null ? null : holder.getChunkIfPresent(ChunkStatus.FEATURES);
    }

    public synchronized boolean addTicket(ChunkPos pos) {
        boolean added = tickets.add(pos.pack());
        // The chunk is brought to full status at once here; in the game a forced ticket only
        // schedules the load.
        load(pos.x(), pos.z(), ChunkStatus.FULL);
        return added;
    }

    synchronized ProtoChunk load(int x, int z, ChunkStatus status) {
        ProtoChunk chunk = ensure(x, z, status);
        visibleChunkMap.putAll(updatingChunkMap);
        level.getChunkSource().getLightEngine().tryScheduleUpdate();
        return chunk;
    }

    static boolean reached(ChunkAccess chunk, ChunkStatus status) {
        ChunkStatus reached = chunk.getPersistedStatus();
        return reached != null && reached.isOrAfter(status);
    }

    /**
     * Generation runs at once on the calling thread, recursing through each parent status; the
     * game schedules it asynchronously through chunk tickets.
     */
    private ProtoChunk ensure(int x, int z, ChunkStatus status) {
        ChunkHolder holder = holder(x, z);
        if (reached(holder.chunk, status)) {
            return holder.chunk;
        }
        ChunkStatus parent = status.getParent();
        ChunkStep step = ChunkPyramid.GENERATION_PYRAMID.getStepTo(status);
        int radius = step.radius();
        if (parent != status) {
            ensure(x, z, parent);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx != 0 || dz != 0) {
                        ensure(x + dx, z + dz, parent);
                    }
                }
            }
        }
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(x, z, radius, (cx, cz) -> holder(cx, cz));
        step.apply(context, cache, holder.chunk).join();
        return holder.chunk;
    }

    private ChunkHolder holder(int x, int z) {
        return updatingChunkMap.computeIfAbsent(ChunkPos.pack(x, z), key -> {
            ChunkPos pos = new ChunkPos(x, z);
            return new ChunkHolder(pos, loadOrCreate(pos));
        });
    }

    private ProtoChunk loadOrCreate(ChunkPos pos) {
        Optional<CompoundTag> stored = read(pos).join();
        if (stored.isPresent()) {
            CompoundTag tag = stored.get();
            SerializableChunkData data = SerializableChunkData.parse(level, level.palettedContainerFactory(), tag);
            if (data != null) {
                return data.read(level, pos);
            }
        }
        return new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
    }

    synchronized void saveAllChunks(boolean flush) {
        level.getChunkSource().getLightEngine().tryScheduleUpdate();
        // Every held chunk is written on each save, changed or not; the game skips chunks without
        // unsaved changes.
        for (ChunkHolder holder : updatingChunkMap.values()) {
            ProtoChunk chunk = holder.chunk;
            write(chunk.getPos(), SerializableChunkData.copyOf(level, chunk).write()).join();
        }
        if (flush) {
            flush();
        }
    }
}
