/* Stand-in of the game's dedicated server main: a console server reading commands from standard input. */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.dedicated.ConsoleServer;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        Path serverDir = Path.of("").toAbsolutePath();
        // The first argument is taken as the world folder; the game's Main reads named options
        // such as --world instead.
        ConsoleServer console = ConsoleServer.start(serverDir,
            args.length > 0 ? Path.of(args[0]).toAbsolutePath() : serverDir.resolve("world"));
        System.out.println("Server started; type commands, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (console.server().isRunning() && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                try {
                    console.run(line.strip()); // the server prints what the command sends back
                } catch (RuntimeException e) {
                    System.out.println("Command failed: " + e);
                }
            }
        }
        console.close();
        System.exit(0);
    }
}
