package io.github.pongsapat3791.ultrafastpregen.api;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What other mods may ask of the pregenerator: the running server's worlds, their chunks as stored,
 * separate worlds to write chunks into, and commands of their own. Get it with {@link #get()}.
 * Chunk positions are packed as the game's {@code ChunkPos.pack(x, z)} packs them.
 */
public interface PregenWorlds {

    /** Set by the mod when it starts; read it through {@link #get()}. */
    AtomicReference<PregenWorlds> LIVE = new AtomicReference<>();

    /** The live instance; throws when the mod has not started yet. */
    static PregenWorlds get() {
        PregenWorlds worlds = LIVE.get();
        if (worlds == null) {
            throw new IllegalStateException("ultrafastpregen has not started yet.");
        }
        return worlds;
    }

    /** Whether a server is running; never throws. */
    boolean serverRunning();

    /** The server's world folder, absolute. */
    Path worldFolder();

    /** The server's own folder, absolute. */
    Path serverFolder();

    /** The ids of every loaded dimension, separate worlds included. */
    List<String> dimensions();

    /** The folder a dimension's chunks are stored under. */
    Path dimensionFolder(String dimension);

    /** What the chunks of this world depend on; equal worlds give equal facts. */
    ServerFacts facts();

    /** The data version chunks are stored with. */
    int dataVersion();

    /** How many chunks a chunk's generation reads, itself included. */
    int neighborChunks();

    /** The folder the separate world {@code id} is stored under. */
    Path separateWorldFolder(String like, String id);

    /** Opens a separate world {@code id} generated like the dimension {@code like}; refuses an open id. */
    String openSeparateWorld(String like, String id);

    /** Saves and closes a separate world; an id that is not open is ignored. */
    void closeSeparateWorld(String id) throws IOException;

    /** The stored chunks among {@code chunks}, in request order; missing ones are left out. */
    List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException;

    /** Those of {@code chunks} the server holds (loaded, so never written here). */
    long[] heldChunks(String dimension, long[] chunks);

    /** Writes chunks into a store of a dimension by the rule; a dry run only counts. */
    WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> chunks, WriteRule rule, boolean dryRun)
            throws IOException;

    /** Adds the command {@code /name [arguments]} for gamemasters; call it before the server starts. */
    void addCommand(String name, CommandHandler handler);

    /** The server's version, data version, seed, loader, mods (id to version), selected packs and dimensions. */
    record ServerFacts(String version, int dataVersion, long seed, String loader, Map<String, String> mods,
            List<String> packs, Map<String, DimensionFacts> dimensions) {}

    /** Hashes of a dimension's generator settings and of what it generates at sampled points. */
    record DimensionFacts(String settingsHash, String probeHash) {}

    /**
     * A stored chunk: {@code data} is its region-file frame (4-byte length, compression id,
     * compressed NBT), {@code hash} the hex SHA-256 of its NBT, {@code fullyGenerated} whether
     * its stored status is full.
     */
    record StoredChunk(long pos, byte[] data, String hash, boolean fullyGenerated) {}

    /** A chunk to write, {@code data} as in {@link StoredChunk}. */
    record ChunkWrite(long pos, byte[] data) {}

    /** Where chunks are written; a chunk the server holds is never written. */
    enum WriteRule {
        /** Only where nothing is stored. */
        MISSING,
        /** Also where the stored chunk is not fully generated. */
        UNFINISHED,
        /** Always. */
        ALL
    }

    /** Chunks written (or that a dry run would write), skipped by the rule, and held by the server. */
    record WriteResult(int written, int skipped, int held) {}

    /** A dimension's chunk store or its entity store. */
    enum Store { CHUNKS, ENTITIES }

    /** Runs an added command; {@code arguments} is the rest of the line, or "". */
    interface CommandHandler {
        boolean run(String arguments, CommandReply reply);
    }

    /** The source of a command being run. */
    interface CommandReply {
        /** Tells the source, and operators too when asked. */
        void tell(String message, boolean toOperators);

        void fail(String message);

        /** Whether the source has this permission level (4 and above: owners; else gamemasters). */
        boolean hasPermission(int level);

        String name();
    }
}
