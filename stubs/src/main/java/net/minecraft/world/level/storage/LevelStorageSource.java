/* Stand-in of the game's LevelStorageSource: the folder of saves, and access to one world folder in it. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * The game also locks the world folder with session.lock here; this stub only creates the
     * folder.
     */
    public LevelStorageAccess createAccess(String levelId) throws IOException {
        Path dir = baseDir.resolve(levelId);
        Files.createDirectories(dir);
        return new LevelStorageAccess(dir);
    }

    public static class LevelStorageAccess {
        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId()).normalize();
        }

        public Path getDimensionPath(ResourceKey<Level> dimension) {
            return DimensionType.getStorageFolder(dimension, levelDirectory);
        }
    }
}
