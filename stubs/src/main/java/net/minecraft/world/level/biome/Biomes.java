/* Stand-in of the game's Biomes: the stand-in world's three biomes, their ids and their codec. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.*;
import java.util.ArrayList;
import net.minecraft.core.*;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;

public final class Biomes {
    /**
     * The game's Biomes holds only resource keys for many biomes. It has no list or codec of its
     * own; those come from the registries.
     */
    public static final IdMap<Holder<Biome>> REGISTRY = new IdMap<>(new ArrayList<>());
    public static final Holder<Biome> PLAINS = register("plains");
    public static final Holder<Biome> DESERT = register("desert");
    public static final Holder<Biome> FOREST = register("forest");
    /**
     * Names must match the full id, such as "minecraft:plains". A bare "plains" gives an error
     * result here, where the game's identifier parsing would default the namespace.
     */
    public static final Codec<Holder<Biome>> CODEC = Codec.STRING.comapFlatMap(name -> {
        for (Holder<Biome> biome : REGISTRY.values()) if (biome.unwrapKey().get().identifier().toString().equals(name)) return DataResult.success(biome);
        return DataResult.<Holder<Biome>>error("Unknown biome: " + name);
    }, biome -> biome.unwrapKey().get().identifier().toString());

    private Biomes() {}

    private static Holder<Biome> register(String name) {
        Holder<Biome> biome = Holder.direct(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)), new Biome());
        REGISTRY.values().add(biome);
        return biome;
    }
}
