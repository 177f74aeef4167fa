package com.example.pregen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Collects a chunk's compressed NBT after a 5-byte header, so {@link #frame()} is the chunk as a
 * region file stores it: the 4-byte length of what follows, the compression id, the bytes.
 */
public final class FramedChunkBuffer extends ByteArrayOutputStream {

    public FramedChunkBuffer(int compressionId) {
        super(8192);
        write(new byte[] {0, 0, 0, 0, (byte) compressionId}, 0, 5);
    }

    public synchronized byte[] frame() {
        byte[] frame = toByteArray();
        ByteBuffer.wrap(frame).putInt(0, frame.length - 4);
        return frame;
    }
}
