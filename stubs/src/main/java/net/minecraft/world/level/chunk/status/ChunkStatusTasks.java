/* Stand-in of the game's status tasks: the plain work of each generation status. */
package net.minecraft.world.level.chunk.status;

import java.util.Random;

import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.server.level.*;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.levelgen.blending.BlendingData;

final class ChunkStatusTasks {
    private static final int BLEND_RANGE = 1;
    private static final int FLAGS = 3;

    private ChunkStatusTasks() {}

    static void nothing(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
    }

    static void biomes(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        RandomState random = context.level().getChunkSource().randomState();
        chunk.fillBiomesFromNoise(context.generator().getBiomeSource().createUncachedResolver(random));
    }

    /**
     * Blocks are laid here straight from this stub generator's height noise, where the game's task
     * hands the chunk to the generator to fill from noise and build its surface.
     */
    static void terrain(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        ChunkGenerator generator = context.generator();
        RandomState random = context.level().getChunkSource().randomState();
        ChunkPos pos = chunk.getPos();
        WorldGenRegion region = new WorldGenRegion(context.level(), cache, step, chunk);
        if (region.isOldChunkAround(pos, BLEND_RANGE)) {
            chunk.setBlendingData(new BlendingData());
        }
        int minY = chunk.getMinY();
        int sea = generator.getSeaLevel();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                int top = ChunkGenerator.clampSurface(generator.getSurfaceY(x, z, random), chunk);
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(top),
                        QuartPos.fromBlock(z));
                boolean desert = biome == Biomes.DESERT;
                BlockState surface = (desert || top <= sea ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
                BlockState filler = (desert ? Blocks.SAND : Blocks.DIRT).defaultBlockState();
                for (int y = minY; y <= top; y++) {
                    BlockState state = y == minY ? Blocks.BEDROCK.defaultBlockState()
                            : y == top ? surface : y > top - 4 ? filler : Blocks.STONE.defaultBlockState();
                    chunk.setBlockState(at.set(x, y, z), state, 0);
                }
                for (int y = top + 1; y < sea; y++) {
                    chunk.setBlockState(at.set(x, y, z), water, 0);
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, ChunkStatus.TERRAIN.heightmapsAfter());
    }

    /**
     * Trees, a glowstone, a chest and a far probe are placed by fixed rules here, where the game's
     * task asks the generator to decorate the chunk by biome.
     */
    static void features(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        Heightmap.primeHeightmaps(chunk, ChunkStatus.FEATURES.heightmapsAfter());
        WorldGenRegion region = new WorldGenRegion(context.level(), cache, step, chunk);
        ChunkPos pos = chunk.getPos();
        Random random = new Random(RandomState.mix(region.getSeed() ^ ChunkPos.pack(pos.x(), pos.z())));
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        for (int i = 0; i < 4; i++) {
            // Every draw is made whatever is placed, so each chunk's choices stay fixed.
            int along = random.nextInt(16);
            int in = random.nextInt(2);
            int side = random.nextInt(4);
            int roll = random.nextInt(4);
            int height = 4 + random.nextInt(2);
            int x = minX + (side == 0 ? in : side == 1 ? 15 - in : along);
            int z = minZ + (side == 2 ? in : side == 3 ? 15 - in : along);
            BlockPos ground = surface(region, chunk, x, z);
            if (ground == null || region.getBlockState(ground) != Blocks.GRASS_BLOCK.defaultBlockState()) {
                continue;
            }
            Holder<Biome> biome = region.getBiome(ground.above());
            if (roll < (biome == Biomes.FOREST ? 3 : biome == Biomes.PLAINS ? 1 : 0)) {
                tree(region, ground.above(), height);
            }
        }
        BlockPos light = surface(region, chunk, minX + random.nextInt(16), minZ + random.nextInt(16));
        if (light != null) {
            region.setBlock(light, Blocks.GLOWSTONE.defaultBlockState(), FLAGS);
        }
        BlockPos chest = surface(region, chunk, minX + random.nextInt(16), minZ + random.nextInt(16));
        if (chest != null && region.getBlockState(chest).getFluidState().isEmpty()) {
            region.setBlock(chest.above(), Blocks.CHEST.defaultBlockState(), FLAGS);
        }
        // A lookout two chunks east; it must be served, but what it finds changes no block.
        BlockPos far = new BlockPos(minX + 40, chunk.getMinY(), minZ + 8);
        BlockState seen = region.getBlockState(far);
        DifficultyInstance difficulty = region.getCurrentDifficultyAt(far);
        if (seen == null || difficulty.getEffectiveDifficulty() < 0) {
            throw new IllegalStateException("Nothing to see at " + far);
        }
    }

    private static BlockPos surface(WorldGenRegion region, ChunkAccess heights, int x, int z) {
        for (int y = heights.getMinY() + heights.getHeight() - 1; y >= heights.getMinY(); y--) {
            BlockPos at = new BlockPos(x, y, z);
            BlockState state = region.getBlockState(at);
            if (!state.isAir()) {
                return isTree(state) ? null : at;
            }
        }
        return null;
    }

    private static boolean isTree(BlockState state) {
        return state == Blocks.OAK_LOG.defaultBlockState() || state == Blocks.OAK_LEAVES.defaultBlockState();
    }

    private static void tree(WorldGenRegion region, BlockPos base, int height) {
        for (int dy = 0; dy < height; dy++) {
            region.setBlock(base.offset(0, dy, 0), Blocks.OAK_LOG.defaultBlockState(), FLAGS);
        }
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int reach = dy < height ? 2 : 1;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
                    BlockPos at = base.offset(dx, dy, dz);
                    if ((!corner || dy == height) && region.getBlockState(at).isAir()) {
                        region.setBlock(at, leaves, FLAGS);
                    }
                }
            }
        }
    }

    static void initializeLight(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        // This stub waits on the engine and always passes false, where the game first sets up the
        // chunk's light sources and light engine, passes whether the chunk is already lit, and
        // returns the future.
        context.lightEngine().initializeLight(chunk, false).join();
    }

    static void light(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        // Always passes false as the lit flag and waits, where the game passes whether the chunk
        // was already lit and returns the future.
        context.lightEngine().lightChunk(chunk, false).join();
        chunk.setLightCorrect(true);
    }

    static void spawn(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        // Only a ProtoChunk gets mobs here, as fixed pig tags, where the game has the generator
        // spawn the biome's mobs through a region.
        if (!(chunk instanceof ProtoChunk proto)) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        Random random = new Random(RandomState.mix(context.level().getSeed() + ChunkPos.pack(pos.x(), pos.z()) * 31));
        for (int count = 1 + random.nextInt(3); count > 0; count--) {
            int x = pos.getMinBlockX() + random.nextInt(16);
            int z = pos.getMinBlockZ() + random.nextInt(16);
            int y = chunk.getMinY() + chunk.getHeight() - 1;
            while (y > chunk.getMinY() && chunk.getBlockState(new BlockPos(x, y - 1, z)).isAir()) {
                y--;
            }
            ListTag at = new ListTag();
            at.add(DoubleTag.valueOf(x + 0.5));
            at.add(DoubleTag.valueOf(y));
            at.add(DoubleTag.valueOf(z + 0.5));
            CompoundTag pig = new CompoundTag();
            pig.putString("id", "minecraft:pig");
            pig.put("Pos", at);
            proto.addEntity(pig);
        }
    }
}
