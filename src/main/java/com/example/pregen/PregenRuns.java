package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** The running server and its levels, and the pregeneration runs started on them. */
public final class PregenRuns {

    /** The running server, set when it starts and cleared when it stops; read from any thread. */
    public static volatile MinecraftServer server;

    private PregenRuns() {}

    /** The loaded level of that dimension id, separate worlds included, or null. */
    public static ServerLevel level(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : levels(server)) {
            if (level.dimension().identifier().toString().equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    /** Every loaded level, separate worlds included. */
    public static Iterable<ServerLevel> levels(MinecraftServer server) {
        List<ServerLevel> levels = new ArrayList<>();
        server.getAllLevels().forEach(levels::add);
        return levels;
    }

    /** Clears the server when it stops. */
    public static void serverStopping() {
        server = null;
    }
}
