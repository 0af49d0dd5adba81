/*
 * Checks how feature writes that cross a tile's edge are routed: dropped for chunks still held,
 * merged into final sections for handled ones and carried forward for the rest. Whole generations
 * then show that small tiles give the same blocks as one tile, and that a chunk the game stored
 * early comes out as if none were stored.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.PalettedContainer;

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
        // The config is written before the server starts so the run uses this batch size.
        Files.writeString(directory.resolve("config/ultrafastpregen.conf"), "batch_size=" + batch + "\n");
        TestServer server = new TestServer(directory);
        server.run("player pregen start 1");
        server.awaitEnd("completed successfully");
        // The server is stopped before returning, so callers read its region files only after the
        // run has ended.
        server.close();
        return server;
    }

    private static CompoundTag stored(TestServer server, int x, int z) {
        return WorldChunkIO.forLevel(server.server.m_129880_(Level.f_46428_)).load(ChunkPos.m_45589_(x, z)).join().orElseThrow();
    }

    @Test
    @SuppressWarnings("unchecked")
    void routingLeavesOutHeldChunksMergesHandledOnesAndCarriesTheRest() {
        SeamWrites seams = new SeamWrites();
        ChunkBatchPlan plan = new ChunkBatchPlan(64, 16, 0, 0);
        long handled = ChunkPos.m_45589_(0, 0);
        long held = ChunkPos.m_45589_(1, 0);
        long later = ChunkPos.m_45589_(-1, 0);
        long outside = ChunkPos.m_45589_(5, 5);
        // Only (0, 0) is marked handled and given final sections, 24 of air starting at section
        // -4, so it alone can take writes at once.
        seams.markHandled(handled, true);
        PalettedContainer<BlockState>[] states = new PalettedContainer[24];
        for (int i = 0; i < states.length; i++) {
            states[i] = new PalettedContainer<>(Blocks.f_50016_.m_49966_());
        }
        seams.keepFinal(handled, new SeamWrites.Final(states, Map.of(), new ArrayList<>()), -4);
        // Each leaf lies in its key's chunk: x 1 in chunk 0, 17 in chunk 1, -15 in chunk -1 and 80
        // in chunk 5; the predicate marks only (1, 0) as held.
        Map<Long, List<SeamWrites.Write>> intoSaved = seams.route(Map.of(handled, List.of(leaf(1, 2)), held, List.of(leaf(17, 2)),
                later, List.of(leaf(-15, 2)), outside, List.of(leaf(80, 80))), plan, pos -> pos == held);
        assertEquals(Map.of(handled, List.of(leaf(1, 2))), intoSaved);
        // y 70 is section (70 >> 4) + 4 = 8 with local y 6, so the write shows at (1, 6, 2) of
        // states()[8].
        assertEquals(Blocks.OAK_LEAVES.m_49966_(), seams.finalOf(handled).states()[8].m_63087_(1, 6, 2));
        assertEquals(List.of(leaf(1, 2)), seams.finalOf(handled).merged());
        // (-1, 0) lies inside the plan and waits for a later batch; (5, 5) lies outside it, so its
        // write stays pending but not mergeable; the held chunk's write is dropped.
        assertTrue(seams.isMergeable(later) && seams.hasPending(outside) && !seams.isMergeable(outside) && !seams.hasPending(held));
        assertEquals(List.of(leaf(-15, 2)), seams.take(later));
        // Two writes were carried, for (-1, 0) and (5, 5), and one merged back, into (0, 0).
        assertEquals(2, seams.carriedForward());
        assertEquals(1, seams.mergedBack());
    }

    private static SeamWrites.Write leaf(int x, int z) {
        return new SeamWrites.Write(x, 70, z, Blocks.f_50016_.m_49966_(), Blocks.OAK_LEAVES.m_49966_(), null);
    }

    @Test
    void smallTilesGiveTheSameBlocksAsOneTile() throws Exception {
        TestServer small = generate("small", 64);
        TestServer whole = generate("whole", 1024);
        // The small run must report nonzero carried and merged counts, so the comparison below
        // crosses tile edges.
        assertTrue(small.output().matches("(?s).*Edges: [1-9]\\d* feature blocks carried into later batches, [1-9]\\d* merged into stored chunks.*"),
                small.output());
        // One ring beyond chunks -32..31 is included: chunks there are compared only when stored,
        // and then at the carvers status rather than full.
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

    @Test
    void aChunkTheGameStoredBeforeItsTerrainIsGeneratedAsIfNoneWereStored() throws Exception {
        TestServer server = new TestServer(folder.resolve("early"));
        ServerLevel level = server.server.m_129880_(Level.f_46428_);
        // A chunk is stored at (5, 5) with air before the run, and its sections must come out as
        // in a fresh world that had no such chunk.
        WorldChunkIO.forLevel(level).write(List.of(WorldChunkIOTest.chunk(level, 5, 5, ChunkStatus.f_62315_, Blocks.f_50016_.m_49966_())), true).done().join();
        server.run("player pregen start 1");
        server.awaitEnd("completed successfully");
        server.close();
        assertEquals(stored(generate("fresh", 1024), 5, 5).m_128437_("sections", 10), stored(server, 5, 5).m_128437_("sections", 10));
    }
}
