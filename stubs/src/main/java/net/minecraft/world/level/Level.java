/* Stand-in of the game's Level: a dimension with its key, dimension type and height range. */
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("minecraft:overworld");
    /**
     * Only the overworld and nether keys exist here. The game's Level also defines a key for the
     * End.
     */
    public static final ResourceKey<Level> NETHER = key("minecraft:the_nether");

    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    @Override
    public int getMinY() {
        return dimensionType.value().minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.value().height();
    }

    public abstract RegistryAccess registryAccess();
}
