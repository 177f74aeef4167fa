/* Stand-in of the game's ChunkAccess: a chunk's sections (the live array), heightmaps, block entities and bookkeeping. */
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.*;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;

public abstract class ChunkAccess implements LightChunk, LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heights;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    // Per section index: local positions packed as x | y << 4 | z << 8; null where none.
    protected final ShortList[] postProcessing;
    private volatile long inhabitedTime;
    private volatile BlendingData blendingData;
    private volatile boolean lightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights, PalettedContainerFactory factory, BlendingData blendingData) {
        this.chunkPos = pos;
        this.heights = heights;
        this.blendingData = blendingData;
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory.createForBlockStates(), factory.createForBiomes());
        this.postProcessing = new ShortList[sections.length];
    }

    public abstract ChunkStatus getPersistedStatus();

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getMinY() { return heights.getMinY(); }
    public int getHeight() { return heights.getHeight(); }

    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air, where the game's ProtoChunk gives
        // void air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return old;
        // Every heightmap the chunk already holds is updated here, whatever its status, where the
        // game's ProtoChunk updates only the types its status keeps and primes any that are
        // missing first.
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(pos.getX() & 15, y, pos.getZ() & 15, state);
        if (old.hasBlockEntity()) removeBlockEntity(pos);
        return old;
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return heightmaps.entrySet(); }
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }
    public void setHeightmap(Heightmap.Types type, long[] data) { getOrCreateHeightmapUnprimed(type).setRawData(data); }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minY = QuartPos.fromBlock(getMinY());
        int y = Math.max(minY, Math.min(quartY, minY + QuartPos.fromBlock(getHeight()) - 1));
        return sections[getSectionIndex(QuartPos.toBlock(y))].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int quartX = QuartPos.fromBlock(chunkPos.getMinBlockX());
        int quartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        for (int i = 0; i < sections.length; i++) {
            int quartY = QuartPos.fromSection(getSectionYFromSectionIndex(i));
            for (int c = 0; c < 64; c++) {
                sections[i].getBiomes().set(c & 3, c >> 4, c >> 2 & 3, resolver.getNoiseBiome(quartX + (c & 3), quartY + (c >> 4), quartZ + (c >> 2 & 3)));
            }
        }
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }

    public Map<BlockPos, CompoundTag> getBlockEntityNbts() { return pendingBlockEntities; }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        pendingBlockEntities.remove(blockEntity.getBlockPos());
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, RegistryAccess registries) {
        BlockEntity blockEntity = blockEntities.get(pos);
        CompoundTag pending = pendingBlockEntities.get(pos);
        return blockEntity != null ? blockEntity.saveWithFullMetadata(registries) : pending == null ? null : pending.copy();
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new LinkedHashSet<>(blockEntities.keySet());
        positions.addAll(pendingBlockEntities.keySet());
        return positions;
    }

    public ShortList[] getPostProcessing() { return postProcessing; }

    public void markPosForPostProcessing(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return;
        addPackedPostProcess(ShortList.of((short) ((pos.getX() & 15) | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8)), getSectionIndex(pos.getY()));
    }

    public void addPackedPostProcess(ShortList packed, int sectionIndex) {
        if (postProcessing[sectionIndex] == null) postProcessing[sectionIndex] = new ShortArrayList();
        for (short position : packed) if (!postProcessing[sectionIndex].contains(position)) postProcessing[sectionIndex].add(position);
    }

    public long getInhabitedTime() { return inhabitedTime; }
    public void setInhabitedTime(long inhabitedTime) { this.inhabitedTime = inhabitedTime; }
    public BlendingData getBlendingData() { return blendingData; }
    public void setBlendingData(BlendingData blendingData) { this.blendingData = blendingData; }
    public boolean isLightCorrect() { return lightCorrect; }
    public void setLightCorrect(boolean lightCorrect) { this.lightCorrect = lightCorrect; }
}
