/*
 * Implements the PregenWorlds API against a running Minecraft server. It reports folders,
 * dimensions and a fingerprint of each dimension's generator, opens and closes extra dimensions
 * that reuse an existing one's generator, reads and writes chunk or entity region data through
 * WorldChunkIO, and registers chat commands. Most calls look up the server from PregenRuns.server
 * each time they run. The separate set is shared: openSeparateWorld fills it, closeSeparateWorld
 * empties it, and facts skips what it holds. Handlers added with addCommand only reach the game
 * once registerCommands is called with a dispatcher.
 */
package com.example.pregen;

import com.example.pregen.mixin.EntityStorageAccessor;
import com.example.pregen.mixin.MinecraftServerAccessor;
import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;
import com.example.pregen.mixin.ServerLevelAccessor;
import com.example.pregen.mixin.SimpleRegionStorageAccessor;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/** The live implementation behind {@link PregenWorlds}. */
final class PregenWorldsImpl implements PregenWorlds {

    /**
     * The single shared instance; the private constructor keeps it the only one.
     */
    static final PregenWorldsImpl INSTANCE = new PregenWorldsImpl();

    /**
     * Keyed by the literal command name, so adding a name again replaces the earlier handler; the
     * concurrent map lets addCommand run on any thread.
     */
    private final Map<String, CommandHandler> commands = new ConcurrentHashMap<>();

    /** Dimensions opened as separate worlds; they are left out of {@link #facts()}. */
    private final Set<String> separate = ConcurrentHashMap.newKeySet();

    private PregenWorldsImpl() {}

    /**
     * Reads PregenRuns.server on every call, so the result follows whatever server is currently
     * set, and throws instead of returning null.
     */
    private static MinecraftServer server() {
        MinecraftServer server = PregenRuns.server;
        if (server == null) {
            throw new IllegalStateException("No server is running.");
        }
        return server;
    }

    /**
     * Turns a dimension id string into a loaded level, failing with IllegalArgumentException
     * rather than handing back null.
     */
    private static ServerLevel level(String dimension) {
        ServerLevel level = PregenRuns.level(server(), dimension);
        if (level == null) {
            throw new IllegalArgumentException("Dimension " + dimension + " is not loaded.");
        }
        return level;
    }

    /** Runs the action on the server thread and waits for its result. */
    private static <T> T onServer(Supplier<T> action) {
        MinecraftServer server = server();
        // On the server thread the action runs inline, because submitting and joining there would
        // wait on a task that only this thread can run. On any other thread, an exception from the
        // action reaches the caller wrapped in a CompletionException by join.
        return server.isSameThread() ? action.get() : server.submit(action).join();
    }

    @Override
    public boolean serverRunning() {
        MinecraftServer server = PregenRuns.server;
        // Unlike server(), this never throws; it returns false when no server is set or the server
        // has stopped.
        return server != null && server.isRunning();
    }

    @Override
    public Path worldFolder() {
        // Absolute and normalized, so paths from the different folder methods compare reliably.
        return server().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    @Override
    public Path serverFolder() {
        return server().getServerDirectory().toAbsolutePath().normalize();
    }

    @Override
    public List<String> dimensions() {
        List<String> ids = new ArrayList<>();
        // Separate worlds are listed here too, unlike in facts.
        for (ServerLevel level : PregenRuns.levels(server())) {
            ids.add(level.dimension().identifier().toString());
        }
        return ids;
    }

    @Override
    public Path dimensionFolder(String dimension) {
        // The folder is derived from the id alone, so it can be computed for a dimension that is
        // not loaded.
        ResourceKey<Level> key =
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension));
        return DimensionType.getStorageFolder(key, worldFolder()).toAbsolutePath().normalize();
    }

    @Override
    public ServerFacts facts() {
        MinecraftServer server = server();
        // A TreeMap orders dimensions by id, so the same world always yields the same ordering.
        Map<String, DimensionFacts> dimensions = new TreeMap<>();
        RegistryOps<JsonElement> ops =
                RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        for (ServerLevel level : PregenRuns.levels(server)) {
            String dimension = level.dimension().identifier().toString();
            // Separate worlds are not part of this world.
            if (separate.contains(dimension)) {
                continue;
            }

            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Registry ops let registry references in the generator encode to JSON. If encoding
            // fails, the class name is used instead, so the hash still separates generator types.
            String settings =
                    ChunkGenerator.CODEC.encodeStart(ops, generator).result()
                            .map(JsonElement::toString)
                            .orElse("not encodable: " + generator.getClass().getName());
            // Each dimension gets two hashes: one of how its generator is configured and one of
            // what it produces.
            dimensions.put(dimension, new DimensionFacts(sha256(settings), probe(level)));
        }

        // The mod map and pack id list are copied into new collections; the mod map is also sorted
        // by key.
        return new ServerFacts(
                SharedConstants.getCurrentVersion().name(),
                SharedConstants.getCurrentVersion().dataVersion().version(),
                server.overworld().getSeed(),
                PreGenMod.loader,
                new TreeMap<>(PreGenMod.mods),
                new ArrayList<>(server.getPackRepository().getSelectedIds()),
                dimensions);
    }

    @Override
    public int dataVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * A fingerprint of what the generator produces rather than how it is configured: samples a
     * grid and hashes the heights and biomes found there.
     */
    private static String probe(ServerLevel level) {
        // Samples an 8 by 8 grid spaced 4099 blocks apart. For example, i = 0 gives x = -4 * 4099
        // + 13 = -16383 and i = 7 gives x = 3 * 4099 + 13 = 12310, while z runs from -16389 to
        // 12304.
        StringBuilder out = new StringBuilder();
        try {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            RandomState random = level.getChunkSource().randomState();
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    int x = (i - 4) * 4099 + 13;
                    int z = (j - 4) * 4099 + 7;
                    int height = generator.getBaseHeight(
                            x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    // The height is clamped into the level's build range only to choose where the
                    // biome is sampled. A height below getMinY samples at getMinY, but the
                    // unclamped height is still recorded.
                    int y = Math.max(level.getMinY(), Math.min(height, level.getMaxY()));
                    // A fresh uncached resolver is built for each sample, so nothing cached
                    // elsewhere affects the result.
                    Holder<Biome> biome =
                            generator.getBiomeSource()
                                    .createUncachedResolver(random)
                                    .getNoiseBiome(
                                            QuartPos.fromBlock(x),
                                            QuartPos.fromBlock(y),
                                            QuartPos.fromBlock(z));
                    // Each sample adds "x,z=height biome;" to the text. A biome holder without a
                    // registry key is written as "?".
                    out.append(x).append(',').append(z).append('=').append(height)
                            .append(' ')
                            .append(biome.unwrapKey()
                                    .map(key -> key.identifier().toString())
                                    .orElse("?"))
                            .append(';');
                }
            }
        } catch (RuntimeException error) {
            // A generator that fails still yields a fingerprint.
            out.append("failed: ").append(error.getClass().getName());
        }
        // Hashing the whole text keeps the fingerprint at 64 hex characters however many samples
        // or errors it holds.
        return sha256(out.toString());
    }

    private static String sha256(String text) {
        try {
            // Lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters long.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public int neighborChunks() {
        // A fixed value that does not depend on the server or the dimension.
        return 9;
    }

    @Override
    public Path separateWorldFolder(String like, String id) {
        // A separate world is opened inside the parent's own save, so its chunks land next to it.
        return dimensionFolder(id);
    }

    @Override
    public String openSeparateWorld(String like, String id) {
        // Runs entirely on the server thread because it changes the server's level map.
        return onServer(() -> {
            MinecraftServer server = server();
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
            // Refuses any id that is already loaded, normal dimensions included.
            if (server.getLevel(key) != null) {
                throw new IllegalStateException("The world " + id + " is open.");
            }

            // Fails with IllegalArgumentException when like is not loaded, before anything has
            // been changed.
            ServerLevel target = level(like);
            MinecraftServerAccessor access = (MinecraftServerAccessor) server;
            WorldData data = server.getWorldData();

            // Reuses the dimension type and chunk generator of the world it is like.
            LevelStem stem = new LevelStem(target.dimensionTypeRegistration(), target.getChunkSource().getGenerator());

            ServerLevel level = new ServerLevel(server, access.pregen$getExecutor(), access.pregen$getStorageSource(),
                    new DerivedLevelData(data, data.overworldData()), key, stem, data.isDebugWorld(),
                    BiomeManager.obfuscateSeed(server.overworld().getSeed()), List.of(), false);

            // Once it is in the accessor's level map, recording the id in separate makes facts
            // skip it and lets closeSeparateWorld accept it.
            access.pregen$getLevels().put(key, level);
            separate.add(key.identifier().toString());
            PreGenMod.LOGGER.info("[PreGen] Opened the separate world {} for {}", id, like);
            return id;
        });
    }

    @Override
    public void closeSeparateWorld(String id) throws IOException {
        // A Supplier cannot throw checked exceptions, so an IOException from closing is returned
        // as a value and rethrown on the caller's thread below.
        IOException failed = onServer(() -> {
            try {
                ServerLevel level = PregenRuns.level(server(), id);
                // Closing an id that is not open as a separate world, a normal dimension's too, does
                // nothing. The finally block still clears it from the separate set.
                if (level == null || !separate.contains(id)) {
                    return null;
                }

                // Take the dimension out of the server's levels before saving and closing it.
                ((MinecraftServerAccessor) server()).pregen$getLevels().remove(level.dimension());

                // If save or close throws an IOException, the level has already been removed from
                // the map, and the id still leaves the separate set.
                level.save(null, true, false);
                level.close();
                PreGenMod.LOGGER.info("[PreGen] Closed the separate world {}", id);
                return null;
            } catch (IOException closeFailure) {
                return closeFailure;
            } finally {
                separate.remove(id);
            }
        });
        if (failed != null) {
            throw failed;
        }
    }

    @Override
    public List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException {
        // Every load starts before any is awaited, so they can run concurrently. The LinkedHashMap
        // keeps request order, and a repeated position yields only one StoredChunk.
        WorldChunkIO chunkIo = WorldChunkIO.forLevel(level(dimension));
        Map<Long, CompletableFuture<Optional<CompoundTag>>> loads = new LinkedHashMap<>();
        for (long chunk : chunks) {
            loads.put(chunk, chunkIo.load(chunk));
        }

        List<StoredChunk> stored = new ArrayList<>();
        for (var load : loads.entrySet()) {
            // The first failed load ends the whole read with an IOException, and no chunks are
            // returned.
            Optional<CompoundTag> tag = join(load.getValue());
            // Chunks with no stored data are skipped, so the list can be shorter than the request.
            if (tag.isEmpty()) {
                continue;
            }
            stored.add(new StoredChunk(
                    load.getKey(),
                    WorldChunkIO.encode(tag.get()),
                    WorldChunkIO.hash(tag.get()),
                    WorldChunkIO.isFullyGenerated(tag.get())));
        }
        return stored;
    }

    @Override
    public long[] heldChunks(String dimension, long[] chunks) {
        // Blocks the calling thread until the server reports which of the given positions it
        // holds.
        return WorldChunkIO.findHeldByServer(level(dimension), new LongArrayList(chunks))
                .join()
                .toLongArray();
    }

    @Override
    public WriteResult writeChunks(
            String dimension, Store store, List<ChunkWrite> chunks, WriteRule rule, boolean dryRun)
            throws IOException {
        return io(level(dimension), store).writeFrames(chunks, rule, dryRun);
    }

    private static WorldChunkIO io(ServerLevel level, Store store) throws IOException {
        // CHUNKS uses the level's chunk storage; every other store goes to entity region storage.
        if (store == Store.CHUNKS) {
            return WorldChunkIO.forLevel(level);
        }

        // Reach the entity region storage through accessors.
        Object manager = ((ServerLevelAccessor) level).pregen$getEntityManager();
        EntityPersistentStorage<?> storage =
                ((PersistentEntitySectionManagerAccessor) manager).pregen$getPermanentStorage();
        // Only a vanilla EntityStorage exposes the region storage this code can reach.
        if (storage instanceof EntityStorage entities) {
            Object regions = ((EntityStorageAccessor) entities).pregen$getSimpleRegionStorage();
            return new WorldChunkIO(
                    ((SimpleRegionStorageAccessor) regions).pregen$getWorker());
        }
        throw new IOException("Another mod replaced the entities storage of "
                + level.dimension().identifier() + ".");
    }

    /**
     * Unwraps the CompletionException from join. An IOException cause is rethrown as is; any other
     * cause is wrapped in a new IOException with the same message.
     */
    static <T> T join(CompletableFuture<T> future) throws IOException {
        try {
            return future.join();
        } catch (CompletionException failure) {
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException(cause.getMessage(), cause);
        }
    }

    @Override
    public void addCommand(String name, CommandHandler handler) {
        commands.put(name, handler);
    }

    /** The registration point behind {@link #addCommand}. */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command needs gamemaster permission or a singleplayer owner. Without arguments the
        // handler gets an empty string; otherwise the rest of the line arrives as one string.
        // Handlers added after this call are not registered until it runs again.
        commands.forEach((name, handler) -> dispatcher.register(Commands.literal(name)
                .requires(source ->
                        Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)
                                || PreGenCommand.isSingleplayerOwner(source))
                .executes(context -> run(handler, "", context.getSource()))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                        .executes(context -> run(
                                handler,
                                StringArgumentType.getString(context, "arguments"),
                                context.getSource())))));
    }

    private static int run(CommandHandler handler, String arguments, CommandSourceStack source) {
        // Maps the handler's true to a command result of 1 and false to 0.
        return handler.run(arguments, new Reply(source)) ? 1 : 0;
    }

    /**
     * Adapts a command source to the CommandReply the handlers use.
     */
    private record Reply(CommandSourceStack source) implements CommandReply {

        @Override
        public void tell(String message, boolean toOperators) {
            // Hand the message to the server thread.
            source.getServer()
                    .execute(() -> source.sendSuccess(() -> Component.literal(message), toOperators));
        }

        @Override
        public void fail(String message) {
            // Like tell, this posts to the server thread, so handlers may reply from any thread.
            source.getServer().execute(() -> source.sendFailure(Component.literal(message)));
        }

        @Override
        public boolean hasPermission(int level) {
            // Only two tiers are checked: a level at or above LEVEL_OWNERS requires owner
            // permission, and any lower level, 0 included, requires gamemaster permission. A
            // singleplayer owner passes every check.
            return Commands.hasPermission(level >= Commands.LEVEL_OWNERS ? Commands.LEVEL_OWNERS : Commands.LEVEL_GAMEMASTERS)
                            .test(source)
                    || PreGenCommand.isSingleplayerOwner(source);
        }

        @Override
        public String name() {
            // The source's display name as text.
            return source.getTextName();
        }
    }
}
