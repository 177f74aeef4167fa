/*
 * Checks the PregenWorlds API against a real server started in-process: each test gets a fresh
 * temporary folder and a server in its subfolder "a" with seed 1, which is closed after the test.
 * Tests write chunk tags they build themselves and read them back as hashes, then check the counts
 * that writes return. Some tests close that server and start another in the same field, so the
 * closing step always stops the last one started. Test command handlers run in a new server,
 * because commands are registered at startup.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.StoredChunk;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.ConsoleServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.Store.CHUNKS;
import static io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.Store.ENTITIES;
import static io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule.ALL;
import static io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule.MISSING;
import static io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule.UNFINISHED;

/** The API as other mods use it, on a server started in-process. */
class PregenWorldsTest {

    static final String OVERWORLD = "minecraft:overworld";

    /**
     * JUnit gives each test its own empty folder, so worlds written in one test never reach
     * another.
     */
    @TempDir Path dir;
    ConsoleServer server;
    PregenWorlds api;

    @BeforeEach
    void start() throws Exception {
        server = start("a", 1);
        api = PregenWorlds.get();
    }

    @AfterEach
    void stop() throws Exception {
        // Closes whichever server the test left in the field, including one it started itself.
        server.close();
    }

    /**
     * Each name gets its own world folder. For example, start("b", 1) writes "level-seed=1" into
     * dir/b/server.properties before starting, so the same seed in a new folder yields a new world
     * on the same seed.
     */
    ConsoleServer start(String name, long seed) throws Exception {
        Path serverDir = Files.createDirectories(dir.resolve(name));
        Files.writeString(serverDir.resolve("server.properties"), "level-seed=" + seed + "\n");
        return ConsoleServer.start(serverDir);
    }

    /**
     * The mark goes into InhabitedTime, so two tags for one position that differ only in mark hash
     * differently. That is how the tests tell an overwritten chunk from a kept one.
     */
    CompoundTag chunk(int x, int z, String status, long mark) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", api.dataVersion());
        tag.putInt("xPos", x);
        tag.putInt("zPos", z);
        tag.putString("Status", status);
        tag.putLong("InhabitedTime", mark);
        return tag;
    }

    static List<ChunkWrite> writes(CompoundTag... tags) throws IOException {
        List<ChunkWrite> writes = new ArrayList<>();
        for (CompoundTag tag : tags) {
            // The position is packed from the tag's own xPos and zPos, with 0 if either is
            // missing. Entity tags have neither, so the entity write below builds its ChunkWrite
            // by hand.
            writes.add(new ChunkWrite(ChunkPos.pack(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0)),
                    WorldChunkIO.encode(tag)));
        }
        return writes;
    }

    List<String> hashes(String dimension, long... chunks) throws IOException {
        // Positions with nothing stored are dropped, so the list can be shorter than the requested
        // chunks.
        return api.readChunks(dimension, chunks).stream().map(StoredChunk::hash).toList();
    }

    @Test
    void equalWorldsGiveEqualFacts() throws Exception {
        PregenWorlds.ServerFacts facts = api.facts();
        assertEquals(1L, facts.seed());
        assertEquals(List.of(OVERWORLD, "minecraft:the_nether"), List.copyOf(facts.dimensions().keySet()));
        assertTrue(facts.mods().containsKey("ultrafastpregen"));
        // A separate world is left out.
        api.openSeparateWorld(OVERWORLD, "test:copy");
        assertEquals(facts, api.facts());
        // The api object stays usable after the close and reports that no server is running.
        server.close();
        assertFalse(api.serverRunning());

        // Another folder with the same seed must report the same facts, so the facts depend on the
        // seed and not on the folder. Seed 2 below must change both the overworld entry and the
        // seed.
        server = start("b", 1);
        assertEquals(facts, api.facts());
        server.close();
        server = start("c", 2);
        PregenWorlds.ServerFacts other = api.facts();
        assertNotEquals(facts.dimensions().get(OVERWORLD), other.dimensions().get(OVERWORLD));
        assertNotEquals(facts.seed(), other.seed());
    }

    @Test
    void separateWorldTakesChunksAndKeepsThemClosed() throws Exception {
        CompoundTag tag = chunk(0, 0, "minecraft:full", 1);
        api.writeChunks(OVERWORLD, CHUNKS, writes(tag), ALL, false);
        assertEquals("test:copy", api.openSeparateWorld(OVERWORLD, "test:copy"));
        assertTrue(api.dimensions().contains("test:copy"));
        // An open id is refused, a normal dimension's too.
        assertThrows(RuntimeException.class, () -> api.openSeparateWorld(OVERWORLD, "test:copy"));
        assertThrows(RuntimeException.class, () -> api.openSeparateWorld(OVERWORLD, "minecraft:the_nether"));
        // Closing a normal dimension leaves it loaded.
        api.closeSeparateWorld("minecraft:the_nether");
        assertTrue(api.dimensions().contains("minecraft:the_nether"));

        List<StoredChunk> read = api.readChunks(OVERWORLD, new long[] {0L});
        WriteResult result = api.writeChunks("test:copy", CHUNKS,
                List.of(new ChunkWrite(0L, read.get(0).data())), MISSING, false);
        // Judging by the other tests, the three counts are chunks written, chunks skipped by the
        // rule, and chunks left because the server holds them.
        assertEquals(new WriteResult(1, 0, 0), result);
        api.closeSeparateWorld("test:copy");
        assertFalse(api.dimensions().contains("test:copy"));
        // Chunk 0,0 lies in region file r.0.0.mca, which has to exist on disk once the world is
        // closed.
        assertTrue(Files.isRegularFile(api.separateWorldFolder(OVERWORLD, "test:copy").resolve("region/r.0.0.mca")));

        api.openSeparateWorld(OVERWORLD, "test:copy");
        // Reopening the separate world must give back what was written before it closed.
        assertEquals(List.of(WorldChunkIO.hash(tag)), hashes("test:copy", 0L));
        api.closeSeparateWorld("test:copy");
    }

    @Test
    void readsStoredChunksAndFindsHeldOnes() throws Exception {
        CompoundTag full = chunk(3, 3, "minecraft:full", 1);
        CompoundTag lit = chunk(4, 3, "minecraft:light", 1);
        api.writeChunks(OVERWORLD, CHUNKS, writes(full, lit), ALL, false);
        // Request order, nothing for a chunk not stored, a repeat read once.
        List<StoredChunk> read = api.readChunks(OVERWORLD,
                new long[] {ChunkPos.pack(4, 3), ChunkPos.pack(9, 9), ChunkPos.pack(3, 3), ChunkPos.pack(4, 3)});
        // Requesting 4,3, then 9,9, then 3,3, then 4,3 again yields only 4,3 then 3,3. The
        // unstored 9,9 is dropped and the repeated 4,3 appears once.
        assertEquals(List.of(ChunkPos.pack(4, 3), ChunkPos.pack(3, 3)), read.stream().map(StoredChunk::pos).toList());
        // A chunk at the light status counts as not fully generated.
        assertFalse(read.get(0).fullyGenerated());
        assertTrue(read.get(1).fullyGenerated());
        assertEquals(WorldChunkIO.hash(full), read.get(1).hash());
        assertArrayEquals(WorldChunkIO.encode(full), read.get(1).data());

        long held = ChunkPos.pack(20, 20);
        // A forceload from the console makes the chunk one the server holds.
        server.run("forceload add 20 20");
        assertArrayEquals(new long[] {held}, api.heldChunks(OVERWORLD, new long[] {ChunkPos.pack(3, 3), held}));
        // The held chunk is left to the server.
        assertEquals(new WriteResult(1, 0, 1), api.writeChunks(OVERWORLD, CHUNKS,
                writes(chunk(20, 20, "minecraft:full", 2), chunk(5, 3, "minecraft:full", 2)), ALL, false));
    }

    @Test
    void writesFollowTheRule() throws Exception {
        CompoundTag full = chunk(2, 0, "minecraft:full", 1);
        // Setup: 0,0 is not stored, 1,0 is stored at features, and 2,0 is stored as full.
        api.writeChunks(OVERWORLD, CHUNKS, writes(chunk(1, 0, "minecraft:features", 1), full), ALL, false);
        CompoundTag[] next = {chunk(0, 0, "minecraft:full", 2), chunk(1, 0, "minecraft:full", 2), chunk(2, 0, "minecraft:full", 2)};
        // Dry runs count and write nothing.
        assertEquals(new WriteResult(1, 2, 0), api.writeChunks(OVERWORLD, CHUNKS, writes(next), MISSING, true));
        assertEquals(new WriteResult(3, 0, 0), api.writeChunks(OVERWORLD, CHUNKS, writes(next), ALL, true));
        assertEquals(new WriteResult(2, 1, 0), api.writeChunks(OVERWORLD, CHUNKS, writes(next), UNFINISHED, false));
        assertEquals(List.of(WorldChunkIO.hash(next[0]), WorldChunkIO.hash(next[1]), WorldChunkIO.hash(full)),
                hashes(OVERWORLD, 0L, ChunkPos.pack(1, 0), ChunkPos.pack(2, 0)));

        CompoundTag entities = new CompoundTag();
        entities.putInt("DataVersion", api.dataVersion());
        // Entity data is placed by a Position array rather than xPos and zPos.
        entities.putIntArray("Position", new int[] {7, 0});
        List<ChunkWrite> entityWrite = List.of(new ChunkWrite(ChunkPos.pack(7, 0), WorldChunkIO.encode(entities)));
        assertEquals(new WriteResult(1, 0, 0), api.writeChunks(OVERWORLD, ENTITIES, entityWrite, MISSING, false));
        // The first write stored the entity chunk, so MISSING now skips it.
        assertEquals(new WriteResult(0, 1, 0), api.writeChunks(OVERWORLD, ENTITIES, entityWrite, MISSING, false));
        assertTrue(Files.isRegularFile(api.dimensionFolder(OVERWORLD).resolve("entities/r.0.0.mca")));
        // Entity data goes to its own store, so reading the chunk store at 7,0 still finds
        // nothing.
        assertEquals(List.of(), hashes(OVERWORLD, ChunkPos.pack(7, 0)));
    }

    @Test
    void addedCommandRunsForPermittedSources() throws Exception {
        List<String> ran = new ArrayList<>();
        api.addCommand("greet", (arguments, reply) -> {
            // Records who called on each run, including failed ones, so the final list shows which
            // sources reached the handler.
            ran.add(reply.name());
            if (arguments.isEmpty()) {
                reply.fail("greet whom?");
                return false;
            }
            reply.tell("hello " + arguments + " from " + reply.name() + ", owner " + reply.hasPermission(4), false);
            return true;
        });
        // Commands are registered when the server starts.
        server.close();
        server = start("b", 1);
        server.run("greet big world");
        // Console commands run under the name Server with permission 4.
        server.awaitMessage(line -> line.contains("hello big world from Server, owner true"), 5000);
        // A leading slash is accepted. No arguments reach the handler as an empty string, which
        // makes it fail.
        server.run("/greet");
        server.awaitMessage(line -> line.contains("greet whom?"), 5000);

        run("Gamemaster", 2, "greet you");
        server.awaitMessage(line -> line.contains("hello you from Gamemaster, owner false"), 5000);
        // A source at permission 0 never reaches the handler, so the list has only the three
        // earlier names.
        run("Player", 0, "greet you");
        assertEquals(List.of("Server", "Server", "Gamemaster"), ran);
    }

    /** Runs a command on the server thread as a source of that permission, answering to the console. */
    void run(String name, int permission, String command) {
        MinecraftServer game = server.server();
        CommandSourceStack source =
                new CommandSourceStack(game, new Vec3(0, 0), game.overworld(), permission, name, game);
        // Joining waits for the command to finish on the server thread before the test goes on.
        game.submit(() -> {
            game.getCommands().performPrefixedCommand(source, command);
            return null;
        }).join();
    }
}
