package com.example.pregen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Duration;

import net.minecraft.server.MinecraftServer;

/** The stand-in server with the mod loaded, in a folder of its own, and what it prints. */
final class TestServer implements AutoCloseable {
    final MinecraftServer server;
    final Path directory;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /** Where the output begins that follows the end of the last run awaited. */
    private int afterLastRun;

    TestServer(Path directory) {
        this.directory = directory;
        this.server = new MinecraftServer(directory.toFile(), MinecraftServer.SEED, new PrintStream(output, true));
        server.start();
    }

    /** Runs a typed line as the server's console does and returns what it printed meanwhile. */
    String run(String line) {
        int from = output.size();
        server.runCommand(line);
        return output.toString().substring(from);
    }

    /** Everything printed so far. */
    String output() {
        return output.toString();
    }

    /** Waits until the output since the last run awaited holds the text; fails after the timeout. */
    String await(String text, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (!output().substring(afterLastRun).contains(text)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("No \"" + text + "\" within " + timeout + " in:\n" + output());
            }
            Thread.sleep(100);
        }
        return output();
    }

    /** Waits for the run to end: "completed successfully" or the text given, then until no task runs. */
    String awaitEnd(String text) throws InterruptedException {
        await(text, Duration.ofMinutes(3));
        while (!run("pregen stop").contains("No active pre-generation task")) {
            Thread.sleep(100);
        }
        afterLastRun = output().length();
        return output();
    }

    @Override
    public void close() throws InterruptedException {
        server.stop();
    }
}
