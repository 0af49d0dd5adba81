/*
 * Stand-in of the dedicated server's start (not the real game): starts a server in the folder
 * given (default run/) and runs each line typed on standard input as a command, "player <command>"
 * as the online player. "stop", or the end of the input, saves and stops the server.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(new File(args.length > 0 ? args[0] : "run"), MinecraftServer.SEED, System.out);
        server.start();
        server.print("Done! Type a command such as \"pregen status\", \"player pregen status\" or \"stop\".");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (!line.isBlank()) {
                server.runCommand(line.trim());
            }
        }
        server.print("Stopping the server");
        server.stop();
        System.exit(0);
    }
}
