/*
 * Mixin accessor that exposes a BiomeManager's biome resolver and zoom seed, plus a static invoker
 * for its private fiddled-distance helper.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads a BiomeManager's fields so FeatureBiomes can snapshot them. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {

    @Accessor("noiseBiomeSource")
    BiomeResolver pregen$getNoiseBiomeSource();

    @Accessor("biomeZoomSeed")
    long pregen$getBiomeZoomSeed();

    @Invoker("getFiddledDistance")
    static double pregen$fiddledDistance(long seed, int x, int y, int z,
            double xFraction, double yFraction, double zFraction) {
        // Mixin replaces this body with a call to the target method at runtime, so the throw is
        // reached only if the invoker was never applied.
        throw new AssertionError();
    }
}
