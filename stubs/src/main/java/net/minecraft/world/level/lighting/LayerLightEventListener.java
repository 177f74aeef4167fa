/* Stand-in of the game's LayerLightEventListener: read access to one layer (sky or block) of a light engine. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    DataLayer getDataLayerData(SectionPos section);

    int getLightValue(BlockPos pos);
}
