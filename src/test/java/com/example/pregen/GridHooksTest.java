/*
 * Runs the game's world-gen region and chunk source against an in-memory grid set as the current
 * one and checks what they return. A region built over one grid chunk still reaches the grid's
 * other chunks, falls back for positions the grid lacks, answers blending without the disk and
 * fails once the grid is disposed. The chunk source answers a grid worker thread from the grid and
 * other threads as before.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grid's hooks into the game, with the mod's mixins applied as in the game. */
class GridHooksTest {
    @TempDir
    Path folder;

    @Test
    void regionOverAGridReachesTheGridOutsideItAndSkipsTheDiskWhenFresh() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            ServerLevel level = server.server.m_129880_(Level.f_46428_);
            InMemoryChunkGrid grid = new InMemoryChunkGrid(level, 160, 160, 1, 1, true, true);
            InMemoryChunkGrid.setCurrentGrid(grid);
            WorldGenRegion region = new WorldGenRegion(level, List.of(grid.getChunk(10, 10)), ChunkStatus.f_62317_, 0);
            // (13, 7) is not in the region's own list, yet the lookup returns the grid's chunk
            // object itself.
            assertSame(grid.getChunk(13, 7), region.m_6522_(13, 7, ChunkStatus.f_62314_, true));
            // The grid does not hold (40, 40), so the lookup yields a fallback chunk at that
            // position, and the grid hands back that same object afterwards.
            ChunkAccess fallback = region.m_6522_(40, 40, ChunkStatus.f_62314_, true);
            assertEquals(new ChunkPos(40, 40), fallback.m_7697_());
            assertSame(fallback, grid.getChunkOrFallback(40, 40));
            // The counter is read before the blending check, so an unchanged value afterwards
            // shows the check answered without a disk query; the diagnostics count it as one
            // skipped query.
            long diskQueries = level.m_7726_().f_8325_.blendingDiskQueries.get();
            assertFalse(region.m_215159_(new ChunkPos(10, 10), 7));
            assertEquals(diskQueries, level.m_7726_().f_8325_.blendingDiskQueries.get());
            assertEquals("Stage 2 used Minecraft's per-status pipeline | Skipped disk blending queries: 1", grid.getTerrainDiagnostics());
            grid.dispose();
            assertThrows(IllegalStateException.class, () -> region.m_6522_(13, 7, ChunkStatus.f_62314_, true));
        }
    }

    @Test
    void chunkSourceAnswersAGridWorkerFromTheGridAndOtherThreadsAsBefore() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            ServerLevel level = server.server.m_129880_(Level.f_46428_);
            InMemoryChunkGrid grid = new InMemoryChunkGrid(level, 160, 160, 1, 1, true, true);
            InMemoryChunkGrid.setCurrentGrid(grid);
            grid.getChunk(12, 10).m_7150_(ChunkStatus.f_62319_);
            CompletableFuture<ChunkAccess[]> onWorker = new CompletableFuture<>();
            // Only a thread of the grid's worker type gets answers from the grid: for (12, 10) one
            // status returns the grid's chunk and the other null, while the test thread below gets
            // null at that position.
            new InMemoryChunkGrid.WorkerThread(() -> onWorker.complete(new ChunkAccess[] {
                level.m_7726_().m_7587_(12, 10, ChunkStatus.f_62318_, true),
                level.m_7726_().m_7587_(12, 10, ChunkStatus.f_62322_, true)}), "PreGen-Worker-1").start();
            ChunkAccess[] answers = onWorker.join();
            assertSame(grid.getChunk(12, 10), answers[0]);
            assertNull(answers[1]);
            assertNull(level.m_7726_().m_7587_(12, 10, ChunkStatus.f_62314_, true));
            // A position away from the grid still comes from the game as a LevelChunk; the ternary
            // turns that check into a non-null value for assertNotNull.
            assertNotNull(level.m_7726_().m_7587_(0, 0, ChunkStatus.f_62326_, true) instanceof LevelChunk ? "held" : null);
            grid.dispose();
        }
    }
}
