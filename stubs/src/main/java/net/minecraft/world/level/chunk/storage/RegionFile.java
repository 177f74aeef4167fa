/*
 * Stand-in of the game's RegionFile: 32x32 chunks in an .mca file. A 4 KiB table of locations (sector << 8 | sector
 * count, big-endian), a 4 KiB table of timestamps, then 4 KiB sectors; a chunk is a frame of a 4-byte length
 * (1 + data), a compression id byte and the compressed NBT.
 */
package net.minecraft.world.level.chunk.storage;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.*;
import java.util.BitSet;
import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;

    private final FileChannel file;
    private final int[] offsets = new int[1024];
    private final BitSet used = new BitSet();

    public RegionFile(Path path, Path directory) throws IOException {
        Files.createDirectories(directory);
        file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        used.set(0, 2);
        ByteBuffer header = read(0, 2);
        long sectors = (file.size() + SECTOR - 1) / SECTOR;
        if (file.size() < 2 * SECTOR) write(header.clear(), 0);
        for (int i = 0; i < 1024 && sectors >= 2; i++) {
            int offset = header.getInt(i * 4);
            // A location in the header or past the end counts as no chunk.
            if (offset >>> 8 >= 2 && (offset & 0xFF) > 0 && (offset >>> 8) + (offset & 0xFF) <= sectors) {
                offsets[i] = offset;
                used.set(offset >>> 8, (offset >>> 8) + (offset & 0xFF));
            }
        }
    }

    private static int index(ChunkPos pos) { return (pos.x() & 31) + (pos.z() & 31) * 32; }

    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int offset = offsets[index(pos)];
        if (offset == 0) return null;
        ByteBuffer frame = read(offset >>> 8, offset & 0xFF);
        int length = frame.getInt(0);
        if (length <= 0 || length + 4 > frame.limit()) return null;
        RegionFileVersion version = RegionFileVersion.fromId(frame.get(4));
        // An unknown compression id throws here, while the game logs it and treats the chunk as
        // absent, returning null.
        if (version == null) throw new IOException("Chunk " + pos + " has unknown compression " + frame.get(4));
        return new DataInputStream(version.wrap(new ByteArrayInputStream(frame.array(), 5, length - 1)));
    }

    public synchronized void write(ChunkPos pos, ByteBuffer frame) throws IOException {
        int count = (frame.remaining() + SECTOR - 1) / SECTOR;
        // Frames over 255 sectors fail here, whereas the game writes such a chunk to a separate
        // .mcc file beside the region file and flags that in the compression byte.
        if (frame.remaining() < 5 || count > 255) throw new IOException("A frame of " + frame.remaining() + " bytes for chunk " + pos + " does not fit");
        int start = 2;
        for (int next = used.nextSetBit(start); next >= 0 && next - start < count; next = used.nextSetBit(start)) start = used.nextClearBit(next);
        write(ByteBuffer.allocate(count * SECTOR).put(frame), (long) start * SECTOR);
        used.set(start, start + count);
        int i = index(pos);
        if (offsets[i] != 0) used.clear(offsets[i] >>> 8, (offsets[i] >>> 8) + (offsets[i] & 0xFF));
        offsets[i] = start << 8 | count;
        write(ByteBuffer.allocate(4).putInt(offsets[i]), i * 4L);
        write(ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)), SECTOR + i * 4L);
    }

    private ByteBuffer read(int sector, int count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(count * SECTOR);
        while (buffer.hasRemaining() && file.read(buffer, (long) sector * SECTOR + buffer.position()) >= 0) {}
        return buffer;
    }

    private void write(ByteBuffer buffer, long position) throws IOException {
        buffer.rewind();
        while (buffer.hasRemaining()) file.write(buffer, position + buffer.position());
    }

    public synchronized void flush() throws IOException { file.force(true); }

    public synchronized void close() throws IOException {
        if (!file.isOpen()) return;
        flush();
        file.close();
    }
}
