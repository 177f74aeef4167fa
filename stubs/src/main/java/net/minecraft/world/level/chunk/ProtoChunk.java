/* Stand-in of the game's ProtoChunk: a chunk while it generates, with status, entity tags, ticks and pending block entities. */
package net.minecraft.world.level.chunk;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ProtoChunk extends ChunkAccess {
    private final List<CompoundTag> entities = new ArrayList<>();
    private final ProtoChunkTicks<Block> blockTicks = new ProtoChunkTicks<>();
    private final ProtoChunkTicks<Fluid> fluidTicks = new ProtoChunkTicks<>();
    private volatile ChunkStatus status = ChunkStatus.STRUCTURE_STARTS;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights, PalettedContainerFactory factory, BlendingData blendingData) {
        super(pos, heights, factory, blendingData);
    }

    public ChunkStatus getPersistedStatus() { return status; }
    public void setPersistedStatus(ChunkStatus status) { this.status = status; }
    public List<CompoundTag> getEntities() { return entities; }
    public void addEntity(CompoundTag entity) { entities.add(entity); }
    public ProtoChunkTicks<Block> getBlockTicks() { return blockTicks; }
    public ProtoChunkTicks<Fluid> getFluidTicks() { return fluidTicks; }
    /**
     * The engine is dropped here, where the game's ProtoChunk keeps it for later light updates.
     */
    public void setLightEngine(ThreadedLevelLightEngine lightEngine) { }

    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = super.setBlockState(pos, state, flags);
        if (old == null || old == state) return old;
        if (state.hasBlockEntity()) {
            CompoundTag dummy = new CompoundTag();
            dummy.putString("id", "DUMMY");
            dummy.putInt("x", pos.getX());
            dummy.putInt("y", pos.getY());
            dummy.putInt("z", pos.getZ());
            setBlockEntityNbt(dummy);
        }
        return old;
    }

    /**
     * Empty here, where the game's chunk works out its sky-light sources.
     */
    public void initializeLightSources() {
    }
}
