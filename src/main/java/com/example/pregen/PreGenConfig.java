package com.example.pregen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings in config/ultrafastpregen.conf, read on every start: {@code key=value} lines and
 * {@code #} comments. A missing file is written with the defaults; a value that can't be read
 * keeps its default, with a warning that names the key.
 */
public class PreGenConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenConfig");
    static final String FILE_NAME = "ultrafastpregen.conf";
    /**
     * Estimated heap a proto chunk of the grid takes while a tile generates, used to fit the batch
     * to the free heap.
     */
    static final long BYTES_PER_CHUNK = 256L * 1024L;

    /** How biomes, noise and surface are built. */
    public enum TerrainPipeline {
        AUTO,
        FUSED,
        VANILLA
    }

    public int batchSizeBlocks = 1024;
    public int threads = Runtime.getRuntime().availableProcessors();
    public boolean threadsFromCpuCount = true;
    public boolean skipExistingChunks = true;
    public boolean parallelSteps = true;
    public TerrainPipeline terrainPipeline = TerrainPipeline.AUTO;
    public boolean releaseMemoryEachBatch = true;

    private static final List<String> DEFAULT_FILE = List.of(
            "# Settings of /pregen, read on every /pregen start.",
            "# Edge of one tile in blocks; a tile and a border of " + InMemoryChunkGrid.PADDING + " chunks are generated in memory at once.",
            "batch_size=1024",
            "# Worker threads; 0 uses every processor.",
            "threads=0",
            "# true keeps chunks that already exist (on disk or loaded); false regenerates and overwrites them.",
            "skip_existing_chunks=true",
            "# true runs structures, caves and features of many chunks at once; false one chunk at a time.",
            "parallel_steps=true",
            "# How biomes, noise and surface are built: auto, fused or vanilla.",
            "terrain_pipeline=auto",
            "# true collects garbage after every tile.",
            "release_memory_each_batch=true");

    public static PreGenConfig load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        PreGenConfig config = new PreGenConfig();
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.write(file, DEFAULT_FILE);
                return config;
            }
            for (String line : Files.readAllLines(file)) {
                int equals = line.indexOf('=');
                if (line.isBlank() || line.trim().startsWith("#") || equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                try {
                    config.set(key, value);
                } catch (IllegalArgumentException bad) {
                    LOGGER.warn("[PreGen] {}: {}={} can't be used ({}); keeping the default.", file, key, value, bad.getMessage());
                }
            }
        } catch (IOException failure) {
            LOGGER.warn("[PreGen] Could not read or write {}; using the defaults.", file, failure);
        }
        return config;
    }

    private void set(String key, String value) {
        switch (key) {
            case "batch_size" -> batchSizeBlocks = positive(value);
            case "threads" -> {
                int count = Integer.parseInt(value);
                if (count < 0) {
                    throw new IllegalArgumentException("not 0 or more");
                }
                threadsFromCpuCount = count == 0;
                threads = count == 0 ? Runtime.getRuntime().availableProcessors() : count;
            }
            case "skip_existing_chunks" -> skipExistingChunks = bool(value);
            case "parallel_steps" -> parallelSteps = bool(value);
            case "terrain_pipeline" -> terrainPipeline = TerrainPipeline.valueOf(value.toUpperCase(java.util.Locale.ROOT));
            case "release_memory_each_batch" -> releaseMemoryEachBatch = bool(value);
            default -> LOGGER.warn("[PreGen] Unknown setting {} in {}", key, FILE_NAME);
        }
    }

    private static int positive(String value) {
        int number = Integer.parseInt(value);
        if (number <= 0) {
            throw new IllegalArgumentException("not above 0");
        }
        return number;
    }

    private static boolean bool(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("not true or false");
        }
        return Boolean.parseBoolean(value);
    }

    /** The heap not yet in use, up to the maximum heap. */
    public static long freeHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /** The estimated heap of one tile's grid: its chunks plus the padding on both sides, squared. */
    private static long gridBytes(int batchBlocks) {
        long side = Math.max(1, batchBlocks / 16) + 2L * InMemoryChunkGrid.PADDING;
        return side * side * BYTES_PER_CHUNK;
    }

    /** The largest batch, not above the configured one and at least one chunk, whose grid fits the free heap. */
    public static int fitBatchToHeap(int batchBlocks, long freeHeap) {
        if (gridBytes(batchBlocks) <= freeHeap) {
            return batchBlocks;
        }
        for (int chunks = batchBlocks / 16 - 1; chunks > 1; chunks--) {
            if (gridBytes(chunks * 16) <= freeHeap) {
                return chunks * 16;
            }
        }
        return 16;
    }

    /** Whether two grids fit, so one tile can be saved while the next generates. */
    public static boolean overlapFits(int batchBlocks, long freeHeap) {
        return 2 * gridBytes(batchBlocks) <= freeHeap;
    }
}
