/* Stand-in of the game's RegionFileStorage: chunk tags in the r.X.Z.mca files of a folder, open files cached. */
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.Optional;
import net.minecraft.nbt.*;
import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage implements AutoCloseable {
    private final Path folder;
    private final Long2ObjectLinkedOpenHashMap<Optional<RegionFile>> regionCache = new Long2ObjectLinkedOpenHashMap<>();

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    private Path path(ChunkPos pos) { return folder.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca"); }

    private synchronized RegionFile getOrCreateRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.pack(pos.x() >> 5, pos.z() >> 5);
        Optional<RegionFile> cached = regionCache.getAndMoveToFirst(key);
        if (cached != null && cached.isPresent()) return cached.get();
        if (regionCache.size() >= 256) {
            Optional<RegionFile> evicted = regionCache.removeLast();
            if (evicted.isPresent()) evicted.get().close();
        }
        RegionFile file = new RegionFile(path(pos), folder);
        regionCache.putAndMoveToFirst(key, Optional.of(file));
        return file;
    }

    public synchronized CompoundTag read(ChunkPos pos) throws IOException {
        long key = ChunkPos.pack(pos.x() >> 5, pos.z() >> 5);
        if (!regionCache.containsKey(key) && !Files.exists(path(pos))) regionCache.put(key, Optional.empty());
        if (regionCache.containsKey(key) && regionCache.get(key).isEmpty()) return null;
        try (DataInputStream in = getOrCreateRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.read(in);
        }
    }

    public synchronized void write(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[5]);
        // The compression is always deflate here, while the game compresses with the server's
        // region-file-compression setting, which defaults to deflate.
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.VERSION_DEFLATE.wrap(bytes))) {
            NbtIo.write(tag, out);
        }
        ByteBuffer frame = ByteBuffer.wrap(bytes.toByteArray());
        frame.putInt(0, frame.capacity() - 4).put(4, (byte) RegionFileVersion.VERSION_DEFLATE.getId());
        getOrCreateRegionFile(pos).write(pos, frame);
    }

    public synchronized void flush() throws IOException {
        for (Optional<RegionFile> file : regionCache.values()) if (file.isPresent()) file.get().flush();
    }

    public synchronized void close() throws IOException {
        for (Optional<RegionFile> file : regionCache.values()) if (file.isPresent()) file.get().close();
        regionCache.clear();
    }
}
