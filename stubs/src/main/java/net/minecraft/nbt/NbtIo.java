/* Stand-in of the game's NbtIo: the binary NBT format (an unnamed root compound, big-endian payloads). */
package net.minecraft.nbt;

import java.io.*;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("The root tag is not a compound");
        in.readUTF();
        return (CompoundTag) read(Tag.TAG_COMPOUND, in, 0);
    }

    private static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested deeper than 512");
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: return new ShortTag(in.readShort());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_BYTE_ARRAY:
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            case Tag.TAG_INT_ARRAY:
                int[] ints = new int[length(in)];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new IntArrayTag(ints);
            case Tag.TAG_LONG_ARRAY:
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new LongArrayTag(longs);
            case Tag.TAG_LIST:
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = length(in); i > 0; i--) list.add(read(elementType, in, depth + 1));
                return list;
            case Tag.TAG_COMPOUND:
                CompoundTag compound = new CompoundTag();
                for (byte next = in.readByte(); next != Tag.TAG_END; next = in.readByte()) {
                    compound.put(in.readUTF(), read(next, in, depth + 1));
                }
                return compound;
            // Float tags (type 5) also land here, unlike the game, which reads them, so a file
            // holding any float fails to load.
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative length " + length);
        return length;
    }
}
