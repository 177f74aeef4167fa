/* Stand-in of the game's DataLayer: a section's light, a nibble per block (2048 bytes), allocated when first set. */
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;

    public DataLayer() {}

    public DataLayer(byte[] data) {
        this.data = data;
    }

    public int get(int x, int y, int z) {
        int i = y << 8 | z << 4 | x;
        return data == null ? 0 : data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int i = y << 8 | z << 4 | x;
        int shift = (i & 1) << 2;
        getData()[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    // Nibbles, even index in the low half.
    public byte[] getData() {
        if (data == null) data = new byte[2048];
        return data;
    }

    public DataLayer copy() { return data == null ? new DataLayer() : new DataLayer(data.clone()); }
    public boolean isEmpty() { return data == null; }
}
