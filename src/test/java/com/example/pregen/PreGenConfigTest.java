/*
 * Loads the mod's config from a temporary game folder: a missing file is written with defaults, a
 * bad value keeps its default while the rest apply, and batch sizes shrink to fit the free heap.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenConfigTest {
    @TempDir
    Path gameDir;

    @Test
    void missingFileIsWrittenWithTheDefaults() throws Exception {
        // Pointing FML's paths at the temp folder makes load read and write
        // config/ultrafastpregen.conf there.
        FMLPaths.loadAbsolutePaths(gameDir);
        PreGenConfig config = PreGenConfig.load();
        assertTrue(Files.readString(gameDir.resolve("config/ultrafastpregen.conf")).contains("batch_size=1024"));
        assertEquals(1024, config.batchSizeBlocks);
        assertEquals(Runtime.getRuntime().availableProcessors(), config.threads);
        assertTrue(config.threadsFromCpuCount && config.skipExistingChunks && config.parallelSteps && config.releaseMemoryEachBatch);
        assertEquals(PreGenConfig.TerrainPipeline.AUTO, config.terrainPipeline);
    }

    @Test
    void badValueKeepsItsDefaultAndTheOthersApply() throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        // -5 and maybe are rejected and keep 1024 and true; a set thread count clears
        // threadsFromCpuCount, and lowercase vanilla selects VANILLA.
        Files.writeString(gameDir.resolve("config/ultrafastpregen.conf"),
                "# comment\nbatch_size=-5\nthreads=3\nskip_existing_chunks=maybe\nterrain_pipeline=vanilla\nparallel_steps=false\n");
        PreGenConfig config = PreGenConfig.load();
        assertEquals(1024, config.batchSizeBlocks);
        assertEquals(3, config.threads);
        assertFalse(config.threadsFromCpuCount || config.parallelSteps);
        assertTrue(config.skipExistingChunks);
        assertEquals(PreGenConfig.TerrainPipeline.VANILLA, config.terrainPipeline);
    }

    @Test
    void batchShrinksToTheFreeHeapAndOverlapNeedsTwoGrids() {
        // Bytes for a grid 32 chunks wide plus PADDING chunks on each side; a batch of 512 blocks
        // is 32 chunks.
        long gridOf32Chunks = (32L + 2 * InMemoryChunkGrid.PADDING) * (32 + 2 * InMemoryChunkGrid.PADDING) * PreGenConfig.BYTES_PER_CHUNK;
        assertEquals(1000, PreGenConfig.fitBatchToHeap(1000, Long.MAX_VALUE));
        // 1024 blocks (64 chunks) does not fit and 512 fits exactly; one spare chunk of heap does
        // not lift it back, and with 1024 bytes the result is still 16 blocks, one chunk.
        assertEquals(512, PreGenConfig.fitBatchToHeap(1024, gridOf32Chunks));
        assertEquals(512, PreGenConfig.fitBatchToHeap(1024, gridOf32Chunks + PreGenConfig.BYTES_PER_CHUNK));
        assertEquals(16, PreGenConfig.fitBatchToHeap(1024, 1024));
        assertTrue(PreGenConfig.overlapFits(512, 2 * gridOf32Chunks));
        assertFalse(PreGenConfig.overlapFits(512, gridOf32Chunks));
    }
}
