/*
 * Checks how a chunk batch plan tiles a square area when the tile width does not divide it and the
 * centre is off a chunk edge: chunk bounds, tile count, edge tiles, total and containment.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChunkBatchPlanTest {

    @Test
    void tilesCoverTheAreaWhenTheBatchDoesNotDivideItAndTheCentreIsOffAChunk() {
        // Blocks -492..507 on x are chunks -31..31; blocks -500..499 on z are chunks -32..31.
        ChunkBatchPlan plan = new ChunkBatchPlan(1000, 200, 8, 0);
        assertEquals(-492, plan.minBlockX());
        assertEquals(63, plan.chunksX());
        assertEquals(64, plan.chunksZ());
        assertEquals(6, plan.tilesPerAxis());
        assertEquals(36, plan.totalBatches());
        assertEquals(new ChunkBatchPlan.Tile(-496, -512, 12, 12), plan.tile(0, 0));
        // Tiles start at the first chunk times 16 (-31 * 16 = -496, -32 * 16 = -512) and step 192
        // blocks, 12 chunks; the sixth tile keeps the rest, 63 - 60 = 3 chunks on x and 64 - 60 =
        // 4 on z.
        assertEquals(new ChunkBatchPlan.Tile(-496 + 5 * 192, -512 + 5 * 192, 3, 4), plan.tile(5, 5));
        int sum = 0;
        for (int tx = 0; tx < plan.tilesPerAxis(); tx++) {
            for (int tz = 0; tz < plan.tilesPerAxis(); tz++) {
                sum += plan.tile(tx, tz).totalChunks();
            }
        }
        assertEquals(plan.totalChunks(), sum);
        assertTrue(plan.containsChunk(-31, -32) && plan.containsChunk(31, 31));
        assertFalse(plan.containsChunk(-32, 0) || plan.containsChunk(0, 32));
    }
}
