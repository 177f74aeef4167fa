/* Stand-in of the game's RegionFileVersion: the compression of a chunk in a region file, by id (deflate only). */
package net.minecraft.world.level.chunk.storage;

import java.io.*;
import java.util.zip.*;

public final class RegionFileVersion {
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion();

    private RegionFileVersion() {}

    public static RegionFileVersion fromId(int id) { return id == 2 ? VERSION_DEFLATE : null; }
    public int getId() { return 2; }
    public OutputStream wrap(OutputStream stream) throws IOException { return new DeflaterOutputStream(stream); }
    public InputStream wrap(InputStream stream) throws IOException { return new InflaterInputStream(stream); }
}
