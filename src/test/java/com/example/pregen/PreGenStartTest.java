/*
 * Runs /pregen start 1 as the operator player on a shared server and checks what was saved: every
 * checked chunk of the 1k area is stored full with 24 sections and a heightmap, chests and animals
 * appear, and no profile report is written. With profile, exactly one report is written, and the
 * percentage lines of each of its sections sum to 100.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pregen start as the operator types it, with and without profile. */
class PreGenStartTest {
    @TempDir
    static Path folder;
    private static TestServer server;

    @BeforeAll
    static void startServer() {
        server = new TestServer(folder);
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.close();
    }

    private static List<Path> reports() throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().startsWith("pregen-profile-")).toList();
        }
    }

    @Test
    void startGeneratesAndSavesEveryChunkOfTheArea() throws Exception {
        server.run("pregen center 0 0");
        // The list is taken before the run so an equal list afterwards shows this run, without
        // profile, wrote no report.
        List<Path> reportsBefore = reports();
        assertTrue(server.run("player pregen start 1").contains("Starting generation for 1k x 1k in minecraft:overworld centered on [0, 0]"));
        String output = server.awaitEnd("completed successfully");
        assertTrue(output.contains("[Operator action bar] [Ultra Fast Pregen] Progress: 100.0%"), output);
        assertTrue(Files.exists(folder.resolve("config/ultrafastpregen.conf")));
        assertEquals(reportsBefore, reports());
        WorldChunkIO io = WorldChunkIO.forLevel(server.server.m_129880_(Level.f_46428_));
        int chests = 0;
        int animals = 0;
        // Chunks -32..31 on both axes are the 1k x 1k area around block [0, 0]; the nine chunks
        // around the origin are left out of the checks.
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                if (Math.abs(x) > 1 || Math.abs(z) > 1) {
                    CompoundTag chunk = io.load(ChunkPos.m_45589_(x, z)).join().orElseThrow();
                    assertEquals("minecraft:full", chunk.m_128461_("Status"));
                    // 24 sections of 16 blocks each make the overworld's 384 block height.
                    assertEquals(24, chunk.m_128437_("sections", 10).size());
                    assertTrue(chunk.m_128469_("Heightmaps").m_128441_("MOTION_BLOCKING"));
                    ListTag blockEntities = chunk.m_128437_("block_entities", 10);
                    chests += blockEntities.isEmpty() ? 0 : blockEntities.m_128728_(0).m_128461_("id").equals("minecraft:chest") ? 1 : 0;
                    animals += chunk.m_128437_("entities", 10).size();
                }
            }
        }
        // Of the 64 * 64 - 9 = 4087 chunks checked, more than 500 must have a chest as their first
        // block entity, and more than 500 entities must be stored in all.
        assertTrue(chests > 500 && animals > 500, chests + " chests, " + animals + " animals");
    }

    @Test
    void profileWritesAReportOfTheBusiestMethods() throws Exception {
        // A centre far from the other test's area, so the two runs' chunks do not overlap whatever
        // order the tests run in.
        server.run("pregen center 5000 5000");
        server.run("player pregen start 1 profile");
        String output = server.awaitEnd("Step-timing report written to");
        List<Path> reports = reports();
        assertEquals(1, reports.size(), output);
        String report = Files.readString(reports.get(0));
        assertTrue(report.contains("Workers (PreGen-Worker-<n>):") && report.contains("net.minecraft."), report);
        // Sections are separated by blank lines; in each but the one starting with Step-timing,
        // the lines of spaces, a number and % must add up to 100 within 1, which leaves room for
        // rounding.
        for (String kind : report.split("\n\n")) {
            double sum = kind.lines().filter(line -> line.matches(" +[0-9.]+% .*"))
                    .mapToDouble(line -> Double.parseDouble(line.trim().split("%")[0])).sum();
            assertTrue(kind.startsWith("Step-timing") || Math.abs(sum - 100) < 1, kind);
        }
    }
}
