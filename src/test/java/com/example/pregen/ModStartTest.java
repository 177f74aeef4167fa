/*
 * Starts a console server as the host does. A mod folder is put on the context class loader, and
 * its neoforge.mods.toml gives this mod a terrain request and a list of compatible mixins. A
 * config file sets two fastpregen keys and one unrelated key. The test then checks that start-up
 * recorded the server and the mod list, registered /pregen, applied cavemod's terrain rules, and
 * read the config without replacing a system property that was already set. It also checks that
 * the unrelated key does not become a system property and that closing the server clears the
 * recorded server.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pregen.terrain.FeatureBiomes;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.dedicated.ConsoleServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as the host starts it, beside another mod, with a config file. */
class ModStartTest {

    @Test
    void otherModsAndTheConfigFileReachTheFlags(@TempDir Path dir) throws Exception {
        // The fake mod is a folder holding META-INF/neoforge.mods.toml, so the loader can find it
        // through the URL class loader.
        Path other = Files.createDirectories(dir.resolve("cavemod/META-INF"));
        Files.writeString(other.resolve("neoforge.mods.toml"), """
                modLoader = "javafml"
                loaderVersion = "[1,)"
                license = "MIT"
                [[mods]]
                modId = "cavemod"
                version = "2.1"
                [modproperties.cavemod]
                ultrafastpregen_minecraft_terrain = "shapes its own caves"
                ultrafastpregen_compatible_mixins = ["WorldGenRegionMixin"]
                """);
        // The config goes under server/config, and the server is started in dir/server, the config
        // folder's parent.
        Path config = Files.createDirectories(dir.resolve("server/config"));
        Files.writeString(config.resolve("ultrafastpregen.properties"),
                "fastpregen.featureBiomes = false\nfastpregen.importStoredChunks=true\nother.key=1\n");
        // Set before the start, so the file's entry does not replace it.
        System.setProperty("fastpregen.importStoredChunks", "false");

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The added loader keeps the old one as its parent. It is set only for the start and
        // restored in finally, so later code sees the original loader.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.resolve("cavemod").toUri().toURL()}, loader));
        ConsoleServer server;
        try {
            server = ConsoleServer.start(config.getParent());
        } finally {
            thread.setContextClassLoader(loader);
        }
        try {
            // The mod's listeners ran: the server is set and /pregen is registered.
            assertSame(server.server(), PregenRuns.server);
            assertEquals(List.of("No pregeneration run is going."), server.run("pregen status"));
            assertEquals("neoforge", PreGenMod.loader);
            assertEquals("2.1", PreGenMod.mods.get("cavemod"));
            // cavemod declared WorldGenRegionMixin compatible, so biome lookups stay on. It
            // declared nothing for parallel light or fused terrain, so its terrain request turns
            // both off.
            assertTrue(WorldgenCompat.biomeLookupsAllowed());
            assertFalse(WorldgenCompat.parallelLightAllowed());
            assertFalse(WorldgenCompat.fusedTerrainAllowed());

            // featureBiomes is off because of the file. importStoredChunks is off because the
            // system property set before start wins over the file's true.
            assertFalse(FeatureBiomes.enabled);
            assertFalse(SeamWrites.importStoredChunks);
            assertNull(System.getProperty("other.key"));
        } finally {
            server.close();
        }
        // Once the server is closed, the recorded server reference is null again.
        assertNull(PregenRuns.server);
    }
}
