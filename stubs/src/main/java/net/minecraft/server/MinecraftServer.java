/* Stand-in of the game's MinecraftServer (dedicated): world folder, levels, server thread, commands, console. */
package net.minecraft.server;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import net.minecraft.commands.*;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.*;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.*;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type"));

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Executor executor = ForkJoinPool.commonPool();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final PackRepository packRepository;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Commands commands = new Commands();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<Consumer<String>> consoleListeners = new CopyOnWriteArrayList<>();
    private WorldData worldData;
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private volatile boolean threadDone;
    private boolean stopped;

    public MinecraftServer(Path serverDirectory, Path worldDirectory) {
        this.serverDirectory = serverDirectory;
        Path world = worldDirectory.toAbsolutePath().normalize();
        try {
            this.storageSource = new LevelStorageSource(world.getParent()).createAccess(world.getFileName().toString());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open the world folder " + world, e);
        }
        this.packRepository = new PackRepository(world.resolve("datapacks"));
    }

    public void loadLevels() {
        Properties properties = readProperties();
        Path levelDat = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        WorldData data = WorldData.load(levelDat);
        boolean created = data == null;
        if (created) {
            data = new WorldData(parseSeed(properties.getProperty("level-seed", "")), false, Difficulty.EASY);
        }
        // Only difficulty names are accepted here; the game's server properties also take a
        // number, such as 1 for easy.
        data.setDifficulty(Difficulty.valueOf(properties.getProperty("difficulty", data.getDifficulty().name())
                .trim().toUpperCase(Locale.ROOT)));
        this.worldData = data;
        // Only the overworld and the nether are made; the game's server also creates the end.
        createLevel(Level.OVERWORLD, ChunkGenerator.Settings.OVERWORLD);
        createLevel(Level.NETHER, ChunkGenerator.Settings.NETHER);
        if (created) {
            ServerLevel overworld = overworld();
            // The spawn is fixed at block 8, 8 at the generator's surface height, while the game
            // searches around the origin for a suitable spot.
            int y = overworld.getChunkSource().getGenerator().getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE_WG,
                    overworld, overworld.getChunkSource().randomState());
            data.setSpawn(new BlockPos(8, y, 8));
        }
        saveWorldData();
    }

    private void createLevel(ResourceKey<Level> key, ChunkGenerator.Settings settings) {
        Holder<DimensionType> type = Holder.direct(ResourceKey.create(DIMENSION_TYPE, key.identifier()),
                DimensionType.DEFAULT);
        LevelStem stem = new LevelStem(type, new ChunkGenerator(settings));
        levels.put(key, new ServerLevel(this, executor, storageSource,
                key == Level.OVERWORLD ? worldData : new DerivedLevelData(worldData, worldData.overworldData()),
                key, stem, worldData.isDebugWorld(), BiomeManager.obfuscateSeed(worldData.seed()), List.of(),
                key == Level.OVERWORLD));
    }

    private Properties readProperties() {
        Properties properties = new Properties();
        Path file = serverDirectory.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Unreadable " + file, e);
            }
        }
        return properties;
    }

    private static long parseSeed(String text) {
        String seed = text.trim();
        if (seed.isEmpty()) {
            return new Random().nextLong();
        }
        try {
            return Long.parseLong(seed);
        } catch (NumberFormatException notNumber) {
            return seed.hashCode();
        }
    }

    private void saveWorldData() {
        try {
            worldData.save(getWorldPath(LevelResource.LEVEL_DATA_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save the world data", e);
        }
    }

    public void startServerThread() {
        Thread thread = new Thread(this::runServer, "Server thread");
        serverThread = thread;
        thread.start();
    }

    private void runServer() {
        try {
            // The loop only runs queued tasks; unlike the game's server, it never ticks the
            // levels.
            while (running) {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                if (task != null) {
                    runTask(task);
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            threadDone = true;
            drainTasks();
        }
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable failure) {
            System.err.println("Exception in a server task: " + failure);
            failure.printStackTrace();
        }
    }

    private synchronized void drainTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    // After the server thread ended, the task runs at once on the caller.
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
        if (threadDone) {
            drainTasks();
        }
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        running = false;
        Thread thread = serverThread;
        if (wait && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void stopServer() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        halt(true);
        Exception failure = null;
        for (ServerLevel level : getAllLevels()) {
            try {
                level.save(null, true, false);
                level.close();
            } catch (IOException | RuntimeException e) {
                System.err.println("Failed to save and close " + level + ": " + e);
                failure = failure == null ? e : failure;
            }
        }
        levels.clear();
        if (worldData != null) {
            saveWorldData();
        }
        if (failure != null) {
            throw new IllegalStateException("Failed to save the world", failure);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public RegistryAccess registryAccess() {
        // Always empty here, while the game's server returns its loaded registries.
        return RegistryAccess.EMPTY;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        synchronized (levels) {
            return new ArrayList<>(levels.values());
        }
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        BlockPos spawn = worldData == null ? new BlockPos(0, 64, 0) : worldData.getSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX() + 0.5, spawn.getZ() + 0.5),
                overworld, 4, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        String line = message.getString();
        System.out.println(line);
        for (Consumer<String> listener : consoleListeners) {
            listener.accept(line);
        }
    }

    public void addConsoleListener(Consumer<String> listener) {
        consoleListeners.add(listener);
    }

    public boolean isSingleplayer() {
        return false;
    }

    public boolean isSingleplayerOwner(String name) {
        return false;
    }
}
