package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Feature writes that cross tile edges, and merging them into saved chunks. */
class SeamWritesTest {
    @TempDir
    Path folder;

    /** Runs /pregen start 1 with the given batch size in a fresh world and returns the server, stopped. */
    private TestServer generate(String name, int batch) throws Exception {
        Path directory = folder.resolve(name);
        Files.createDirectories(directory.resolve("config"));
        Files.writeString(directory.resolve("config/ultrafastpregen.conf"), "batch_size=" + batch + "\n");
        TestServer server = new TestServer(directory);
        server.run("player pregen start 1");
        server.awaitEnd("completed successfully");
        server.close();
        return server;
    }

    private static CompoundTag stored(TestServer server, int x, int z) {
        return WorldChunkIO.forLevel(server.server.m_129880_(Level.f_46428_)).load(ChunkPos.m_45589_(x, z)).join().orElseThrow();
    }

    @Test
    void smallTilesGiveTheSameBlocksAsOneTile() throws Exception {
        TestServer small = generate("small", 64);
        TestServer whole = generate("whole", 1024);
        assertTrue(small.output().matches("(?s).*Edges: [1-9]\\d* feature blocks carried into later batches, [1-9]\\d* merged into stored chunks.*"),
                small.output());
        for (int x = -33; x <= 32; x++) {
            for (int z = -33; z <= 32; z++) {
                boolean inArea = x >= -32 && x <= 31 && z >= -32 && z <= 31;
                if (!inArea && WorldChunkIO.forLevel(small.server.m_129880_(Level.f_46428_)).load(ChunkPos.m_45589_(x, z)).join().isEmpty()) {
                    continue;
                }
                CompoundTag tiled = stored(small, x, z);
                CompoundTag oneTile = stored(whole, x, z);
                assertEquals(inArea ? "minecraft:full" : "minecraft:carvers", tiled.m_128461_("Status"), x + ", " + z);
                assertEquals(oneTile.m_128437_("sections", 10), tiled.m_128437_("sections", 10), "blocks of chunk " + x + ", " + z);
            }
        }
    }
}
