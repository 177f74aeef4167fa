/*
 * Stand-in of the game's SerializableChunkData: a chunk's tag, made from a chunk for saving or parsed from storage,
 * and the chunk read back. Keys: DataVersion, xPos, zPos, yPos, Status, InhabitedTime, isLightOn, blending_data,
 * sections [{Y, block_states, biomes, BlockLight, SkyLight}], Heightmaps, block_entities, entities, PostProcessing.
 */
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.*;
import it.unimi.dsi.fastutil.shorts.*;
import java.util.*;
import net.minecraft.SharedConstants;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.*;
import net.minecraft.world.ticks.SavedTick;

public final class SerializableChunkData {
    public record PackedTicks(List<SavedTick<Block>> blocks, List<SavedTick<Fluid>> fluids) {}

    private final LevelHeightAccessor heights;
    private final PalettedContainerFactory factory;
    private final CompoundTag tag;

    private SerializableChunkData(LevelHeightAccessor heights, PalettedContainerFactory factory, CompoundTag tag) {
        this.heights = heights;
        this.factory = factory;
        this.tag = tag;
    }

    /**
     * Unlike the game's tag, this one gets no LastUpdate, UpgradeData or structures keys.
     */
    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        PalettedContainerFactory factory = level.palettedContainerFactory();
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("yPos", chunk.getMinSectionY());
        tag.putInt("zPos", chunk.getPos().z());
        tag.putLong("InhabitedTime", chunk.getInhabitedTime());
        tag.putString("Status", chunk.getPersistedStatus().toString());
        tag.putBoolean("isLightOn", chunk.isLightCorrect());
        // Blending data is only a marker here, an empty compound that is read back as a new
        // BlendingData, whereas the game saves and parses its contents through a codec.
        if (chunk.getBlendingData() != null) tag.put("blending_data", new CompoundTag());
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        ListTag sections = new ListTag();
        for (int y = light.getMinLightSection(); y < light.getMinLightSection() + light.getLightSectionCount(); y++) {
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) y);
            int i = chunk.getSectionIndexFromSectionY(y);
            if (i >= 0 && i < chunk.getSections().length) {
                section.put("block_states", factory.blockStatesContainerCodec().encodeStart(NbtOps.INSTANCE, chunk.getSections()[i].getStates()).getOrThrow());
                section.put("biomes", factory.biomeContainerCodec().encodeStart(NbtOps.INSTANCE, chunk.getSections()[i].getBiomes()).getOrThrow());
            }
            for (LightLayer layer : LightLayer.values()) {
                DataLayer data = light.getLayerListener(layer).getDataLayerData(SectionPos.of(chunk.getPos(), y));
                if (data != null && !data.isEmpty()) section.putByteArray(layer == LightLayer.SKY ? "SkyLight" : "BlockLight", data.getData().clone());
            }
            if (section.size() > 1) sections.add(section);
        }
        tag.put("sections", sections);
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
            heightmaps.putLongArray(entry.getKey().getSerializationKey(), entry.getValue().getRawData().clone());
        }
        tag.put("Heightmaps", heightmaps);
        ListTag blockEntities = new ListTag();
        for (BlockPos pos : chunk.getBlockEntitiesPos()) blockEntities.add(chunk.getBlockEntityNbtForSaving(pos, level.registryAccess()));
        tag.put("block_entities", blockEntities);
        ListTag postProcessing = new ListTag();
        for (ShortList list : chunk.getPostProcessing()) {
            ListTag packed = new ListTag();
            if (list != null) list.forEach(position -> packed.add(new ShortTag(position)));
            postProcessing.add(packed);
        }
        tag.put("PostProcessing", postProcessing);
        if (chunk instanceof ProtoChunk proto) {
            ListTag entities = new ListTag();
            proto.getEntities().forEach(entity -> entities.add(entity.copy()));
            if (!entities.isEmpty()) tag.put("entities", entities);
        }
        return new SerializableChunkData(chunk, factory, tag);
    }

    public static SerializableChunkData parse(LevelHeightAccessor heights, PalettedContainerFactory factory, CompoundTag tag) {
        SerializableChunkData data = new SerializableChunkData(heights, factory, tag);
        data.sections();
        return data;
    }

    /**
     * This returns the one tag built in copyOf or given to parse, so later edits to it show up in
     * later calls, while the game's write() builds a fresh tag on each call.
     */
    public CompoundTag write() { return tag; }
    public ChunkStatus chunkStatus() { return ChunkStatus.byName(tag.getStringOr("Status", "")); }
    public List<CompoundTag> blockEntities() { return compounds(tag.getListOrEmpty("block_entities")); }
    public List<CompoundTag> entities() { return compounds(tag.getListOrEmpty("entities")); }

    // The stand-in world schedules no block or fluid ticks, so none are saved or read.
    public PackedTicks packedTicks() { return new PackedTicks(List.of(), List.of()); }

    public ShortList[] postProcessingSections() {
        ShortList[] sections = new ShortList[heights.getSectionsCount()];
        ListTag stored = tag.getListOrEmpty("PostProcessing");
        for (int i = 0; i < Math.min(sections.length, stored.size()); i++) {
            if (!(stored.get(i) instanceof ListTag list) || list.isEmpty()) continue;
            sections[i] = new ShortArrayList();
            for (Tag packed : list) sections[i].add(((NumericTag) packed).box().shortValue());
        }
        return sections;
    }

    private LevelChunkSection[] sections() {
        LevelChunkSection[] sections = new LevelChunkSection[heights.getSectionsCount()];
        for (CompoundTag section : compounds(tag.getListOrEmpty("sections"))) {
            int i = heights.getSectionIndexFromSectionY(section.getByteOr("Y", (byte) 0));
            if (i < 0 || i >= sections.length) continue;
            sections[i] = new LevelChunkSection(
                    section.contains("block_states") ? decode(factory.blockStatesContainerCodec(), section.get("block_states")) : factory.createForBlockStates(),
                    section.contains("biomes") ? decode(factory.biomeContainerCodec(), section.get("biomes")) : factory.createForBiomes());
        }
        return sections;
    }

    /**
     * Every status reads back as a plain ProtoChunk here, whereas for a full chunk the game builds
     * a LevelChunk and wraps it in an ImposterProtoChunk.
     */
    public ProtoChunk read(ServerLevel level, ChunkPos pos) {
        // Upgrade data is always empty here, while the game reads it from the tag's UpgradeData
        // key.
        ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.EMPTY, level, factory, tag.contains("blending_data") ? new BlendingData() : null);
        LevelChunkSection[] sections = sections();
        for (int i = 0; i < sections.length; i++) if (sections[i] != null) chunk.getSections()[i] = sections[i];
        boolean lightOn = tag.getBooleanOr("isLightOn", false);
        for (CompoundTag section : compounds(tag.getListOrEmpty("sections"))) {
            SectionPos at = SectionPos.of(pos, section.getByteOr("Y", (byte) 0));
            if (lightOn) section.getByteArray("BlockLight").ifPresent(data -> level.getChunkSource().getLightEngine().queueSectionData(LightLayer.BLOCK, at, new DataLayer(data)));
            if (lightOn) section.getByteArray("SkyLight").ifPresent(data -> level.getChunkSource().getLightEngine().queueSectionData(LightLayer.SKY, at, new DataLayer(data)));
        }
        chunk.setPersistedStatus(chunkStatus());
        chunk.setInhabitedTime(tag.getLongOr("InhabitedTime", 0));
        chunk.setLightCorrect(lightOn);
        EnumSet<Heightmap.Types> missing = EnumSet.copyOf(chunkStatus().heightmapsAfter());
        for (Heightmap.Types type : Heightmap.Types.values()) {
            tag.getCompoundOrEmpty("Heightmaps").getLongArray(type.getSerializationKey()).ifPresent(data -> {
                chunk.setHeightmap(type, data);
                missing.remove(type);
            });
        }
        Heightmap.primeHeightmaps(chunk, missing);
        blockEntities().forEach(chunk::setBlockEntityNbt);
        entities().forEach(chunk::addEntity);
        ShortList[] postProcessing = postProcessingSections();
        for (int i = 0; i < postProcessing.length; i++) if (postProcessing[i] != null) chunk.addPackedPostProcess(postProcessing[i], i);
        return chunk;
    }

    private static <T> T decode(Codec<T> codec, Tag tag) {
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, tag);
        if (!result.isSuccess()) throw new IllegalArgumentException("Unreadable chunk section: " + result.error().get());
        return result.getOrThrow();
    }

    private static List<CompoundTag> compounds(ListTag list) {
        return list.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast).toList();
    }
}
