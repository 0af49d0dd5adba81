/*
 * Types /pregen world, center, status and stop on one server's console, and as an operator player,
 * and checks the replies, including refusals of an unknown dimension and of a zero size.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pregen world, center, status and stop, typed on the stand-in server's console. */
class PreGenCommandTest {
    @TempDir
    static Path folder;
    /**
     * One server serves every test here, so world and center settings persist between them; the
     * tests that change one set it back at their end.
     */
    private static TestServer server;

    @BeforeAll
    static void startServer() {
        server = new TestServer(folder);
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.close();
    }

    @Test
    void worldShowsAndSetsTheDimensionAndRefusesAnUnknownOne() {
        assertTrue(server.run("pregen world").contains("Next start: world your current world"));
        assertTrue(server.run("pregen world minecraft:the_nether").contains("Next /pregen start generates in minecraft:the_nether."));
        assertTrue(server.run("pregen world minecraft:nowhere").contains("Invalid dimension minecraft:nowhere"));
        assertTrue(server.run("pregen world").contains("world minecraft:the_nether"));
        server.run("pregen world minecraft:overworld");
    }

    @Test
    void centerIsSetAndShownByStatus() {
        assertTrue(server.run("pregen center 100 -200").contains("Next /pregen start is centered on block [100, -200]."));
        assertTrue(server.run("pregen status").contains("center [100, -200]"));
        assertTrue(server.run("pregen center 0 0").contains("[0, 0]"));
    }

    @Test
    void statusWithoutTaskIsIdleAndAnswersThePlayer() {
        assertTrue(server.run("pregen status").contains("Status: Idle"));
        // The player prefix runs the command as the operator player, whose reply is printed with
        // that prefix ahead of the mod's tag.
        assertTrue(server.run("player pregen status").contains("[Operator] [PreGen] Status: Idle"));
    }

    @Test
    void stopWithoutTaskSaysNoneIsRunningAndStartZeroIsRefused() {
        assertTrue(server.run("pregen stop").contains("No active pre-generation task is running."));
        // Start's size argument has a minimum of 1, so zero fails in argument parsing with the
        // integer bound message.
        assertTrue(server.run("pregen start 0").contains("Integer must not be less than 1, found 0"));
    }
}
