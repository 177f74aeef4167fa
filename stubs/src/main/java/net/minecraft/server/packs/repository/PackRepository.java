/* Stand-in of the game's PackRepository: the data packs a world runs with (the built-in one and the world's own). */
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public class PackRepository {
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path datapacks) {
        selected.add("vanilla");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> packs = Files.list(datapacks)) {
                packs.map(p -> "file/" + p.getFileName()).sorted().forEach(selected::add);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
