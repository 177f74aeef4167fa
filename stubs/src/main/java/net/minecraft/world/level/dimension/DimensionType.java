/* Stand-in of the game's DimensionType: a dimension's height range, and where its chunks are stored. */
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.*;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height) {
    public static final DimensionType DEFAULT = new DimensionType(0, 128);

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path world) {
        Identifier id = dimension.identifier();
        String name = id.toString();
        return name.equals("minecraft:overworld") ? world : name.equals("minecraft:the_nether") ? world.resolve("DIM-1")
                : world.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
