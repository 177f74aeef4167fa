/* Stand-in of the game's dedicated server with the loader's part: loads the mods, runs the server, takes console commands. */
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.commands.*;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.*;

public final class ConsoleServer implements AutoCloseable {
    private final MinecraftServer server;
    private final List<String> messages = new ArrayList<>();
    // Touched on the server thread only.
    private List<String> sentBack;
    private boolean closed;

    private ConsoleServer(MinecraftServer server) {
        this.server = server;
        server.addConsoleListener(this::received);
    }

    public static ConsoleServer start(Path serverDir) {
        return start(serverDir, serverDir.resolve("world"));
    }

    public static ConsoleServer start(Path serverDir, Path worldDir) {
        FMLPaths.loadAbsolutePaths(serverDir);
        ModList.loadMods();
        ConsoleServer console = new ConsoleServer(new MinecraftServer(serverDir, worldDir));
        MinecraftServer server = console.server;
        server.loadLevels();
        server.startServerThread();
        server.submit(() -> {
            Commands commands = server.getCommands();
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(),
                Commands.CommandSelection.DEDICATED, new CommandBuildContext()));
            // Only ServerStartingEvent is posted; NeoForge's server also posts
            // ServerAboutToStartEvent before it and ServerStartedEvent after it.
            return NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        }).join();
        return console;
    }

    private void received(String line) {
        synchronized (messages) {
            messages.add(line);
            messages.notifyAll();
        }
        if (sentBack != null && server.isSameThread()) {
            sentBack.add(line);
        }
    }

    public List<String> run(String command) {
        return server.submit(() -> {
            sentBack = new ArrayList<>();
            try {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                return List.copyOf(sentBack);
            } finally {
                sentBack = null;
            }
        }).join();
    }

    public String awaitMessage(Predicate<String> test, long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (messages) {
            for (int i = 0; ; ) {
                for (; i < messages.size(); i++) {
                    if (test.test(messages.get(i))) {
                        return messages.get(i);
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new IllegalStateException("No console message matched within " + timeoutMillis + " ms");
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(messages, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public MinecraftServer server() {
        return server;
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            // ServerStoppedEvent, which NeoForge posts once the server has stopped, is not posted
            // here.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
            server.stopServer();
        }
    }
}
