package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicBatchPreGen {
    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenEngine");

    private final ServerLevel level;
    private final int worldSizeBlocks;
    private final int batchSizeBlocks;
    private final int parallelThreads;
    private final ExecutorService workerPool;
    private final Consumer<String> progressCallback;
    private final ChunkBatchPlan batchPlan;
    private final int centerX;
    private final int centerZ;
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean actionBarPending = new AtomicBoolean();
    private volatile boolean profiling;
    private volatile PreGenConfig.TerrainPipeline terrainPipeline = PreGenConfig.TerrainPipeline.AUTO;
    private volatile boolean parallelSteps = true;
    private boolean parallelFeatures = true;
    private volatile boolean releaseMemoryEachBatch = true;
    private volatile boolean skipExistingChunks;
    private WorldChunkIO.StoredChunks storedAtStart = WorldChunkIO.StoredChunks.NONE;
    private final SeamWrites seams = new SeamWrites();
    private volatile int existingBatches;
    private final AtomicInteger writtenChunks = new AtomicInteger();
    private final AtomicInteger keptExistingChunks = new AtomicInteger();

    private WorldChunkIO chunkIO;
    private boolean fusedTerrain;
    /** The most recent write submitted to disk; awaited before the next one starts so two batches never compete for the same region files. */
    private volatile CompletableFuture<WorldChunkIO.WriteResult> pendingWrite;

    /** Whether a tile's saving overlaps the next tile's generation (two chunk copies in memory for a moment). */
    private volatile boolean overlapBatches =
            Boolean.parseBoolean(System.getProperty("fastpregen.overlapBatches", "true"));
    private ExecutorService tailExecutor;
    private volatile CompletableFuture<Void> pendingTail = CompletableFuture.completedFuture(null);
    private volatile BatchTail runningTail;

    /** Guards the completed counters shared by the generating thread and the tail thread. */
    private final Object progressLock = new Object();
    private volatile WorldChunkIO.WriteResult pendingWriteResult;
    private volatile boolean isRunning = true;
    private volatile boolean isCancelled = false;
    private volatile int currentBatchIndex = 0;
    private volatile int completedBatchesCount = 0;
    private volatile String currentStageName = "Queued";
    private volatile int currentMinX;
    private volatile int currentMinZ;
    private volatile long totalStartTime = System.currentTimeMillis();
    private volatile long totalEndTime = 0;
    private volatile int completedChunksCount = 0;
    private volatile StageProgress activeStage = new StageProgress("Queued", 0);
    private static final int PROGRESS_PHASES = 7;
    private volatile int currentTileChunks;
    private int currentPhase;
    private volatile boolean generationCompleted;
    private static final long PROGRESS_LOG_INTERVAL_MS = 3_000L;
    private final AtomicLong lastProgressLogAt = new AtomicLong();
    private ScheduledExecutorService progressTicker;

    /** The progress record of this world; null until loaded or when it could not be read. */
    private volatile PreGenSaveFile saveFile;
    /** Chunks and whole batches skipped because they already existed, from an earlier run or otherwise. */
    private volatile int resumedChunks;
    private volatile int resumedBatches;
    private final StringBuilder stageTimes = new StringBuilder();
    private String featureDiagnostics = "";
    private String terrainDiagnostics = "";

    /** One progress stage: its chunk counter and the instant it started. */
    private static final class StageProgress {
        final String name;
        final int total;
        final long startedAt = System.currentTimeMillis();
        final AtomicInteger done = new AtomicInteger();
        final AtomicLong lastActionBarAt = new AtomicLong(startedAt);

        volatile long endedAt;
        /** Chunks counted as complete when this stage started, including an overlapped tail's tile. */
        int baseChunks;
        int tileChunks;
        int phase;
        BatchTail overlappedTail;

        StageProgress(String name, int total) {
            this.name = name;
            this.total = total;
        }

        long elapsedMillis() {
            // Floors the elapsed time at 1 ms so speed() never divides by zero in the first
            // millisecond of a stage.
            return Math.max(1, (endedAt != 0 ? endedAt : System.currentTimeMillis()) - startedAt);
        }

        double percent() {
            // A stage with no chunks reports 0% instead of dividing by zero; the cap keeps late
            // callbacks from pushing it past 100.
            return total > 0 ? Math.min(100.0, done.get() * 100.0 / total) : 0.0;
        }

        double speed() {
            return done.get() * 1000.0 / elapsedMillis();
        }
    }

    /**
     * A tile whose chunks are already generated and whose lighting and saving are finishing on a background thread
     * while the next tile generates. Carries everything that tile still needs: its grid, the chunks it skips, the
     * edge writes for already saved chunks, and the part-generated chunks found at its border.
     */
    private static final class BatchTail {
        final int index;
        final int total;
        final ChunkBatchPlan.Tile tile;
        final InMemoryChunkGrid grid;
        final LongSet done;
        final long startedAt;
        final List<WorldChunkIO.EncodedChunk> partGenerated;
        final Map<Long, List<SeamWrites.Write>> intoSaved;
        final String headTimes;
        final String terrainDiagnostics;
        final String featureDiagnostics;
        final int firstPhase;
        volatile StageProgress stage;
        volatile boolean finished;

        BatchTail(int index, int total, ChunkBatchPlan.Tile tile, InMemoryChunkGrid grid, LongSet done,
                long startedAt, List<WorldChunkIO.EncodedChunk> partGenerated,
                Map<Long, List<SeamWrites.Write>> intoSaved, String headTimes, String terrainDiagnostics,
                String featureDiagnostics, int firstPhase) {
            this.index = index;
            this.total = total;
            this.tile = tile;
            this.grid = grid;
            this.done = done;
            this.startedAt = startedAt;
            this.partGenerated = partGenerated;
            this.intoSaved = intoSaved;
            this.headTimes = headTimes;
            this.terrainDiagnostics = terrainDiagnostics;
            this.featureDiagnostics = featureDiagnostics;
            this.firstPhase = firstPhase;
        }

        /** Fraction of this tile's phases that is finished. */
        double fraction() {
            StageProgress current = stage;
            if (current == null) {
                // Before the tail starts its first stage it is credited only with the phases it
                // finished during generation.
                return firstPhase / (double) PROGRESS_PHASES;
            }
            // Finished phases count as whole units and the running phase counts by its chunk
            // percent; for example phase 4 at 50% gives (4 + 0.5) / 7, about 0.64.
            return (current.phase + (current.endedAt != 0 ? 1.0 : current.percent() / 100.0)) / PROGRESS_PHASES;
        }
    }

    public DynamicBatchPreGen(ServerLevel level, int worldK, int batchK, int parallelThreads, Consumer<String> progressCallback) {
        // Converts the batch edge from thousands of blocks to blocks; multiplyExact throws instead
        // of wrapping when batchK times 1000 overflows an int (batchK above 2147483).
        this(level, worldK, Math.multiplyExact(batchK, 1000), parallelThreads, 0, 0, progressCallback);
    }

    /**
     * Defines a square area with an edge length of {@code worldK} thousand blocks around the given center.
     */
    public DynamicBatchPreGen(ServerLevel level, int worldK, int batchSizeBlocks, int parallelThreads, int centerX, int centerZ, Consumer<String> progressCallback) {
        this.level = level;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // The whole area is worldK thousand blocks on a side, so worldK 10 gives a 10000 by 10000
        // block square; multiplyExact rejects values that would overflow.
        this.worldSizeBlocks = Math.multiplyExact(worldK, 1000);
        this.batchSizeBlocks = batchSizeBlocks;
        this.parallelThreads = parallelThreads;
        this.batchPlan = new ChunkBatchPlan(worldSizeBlocks, batchSizeBlocks, centerX, centerZ);
        this.workerPool = Executors.newFixedThreadPool(parallelThreads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                // Workers are InMemoryChunkGrid.WorkerThread instances, not plain threads, so the
                // grid can tell its own pool threads apart; daemon threads never keep the JVM
                // alive after the server stops.
                Thread t = new InMemoryChunkGrid.WorkerThread(r, "PreGen-Worker-" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
        // A null callback becomes a no-op so log() can always call accept without a null check.
        this.progressCallback = progressCallback != null ? progressCallback : message -> {};
    }

    public void cancel() {
        this.isCancelled = true;
    }

    public void setOverlapBatches(boolean overlap) {
        this.overlapBatches = overlap;
    }

    /**
     * Forces a terrain data path; set before {@link #start()} runs.
     */
    void setTerrainPipeline(PreGenConfig.TerrainPipeline pipeline) {
        this.terrainPipeline = pipeline;
    }

    void setReleaseMemoryEachBatch(boolean release) {
        this.releaseMemoryEachBatch = release;
    }

    void setSkipExistingChunks(boolean skip) {
        this.skipExistingChunks = skip;
    }

    void setParallelSteps(boolean parallel) {
        this.parallelSteps = parallel;
    }

    /** Writes a step-timing report for this run. */
    public void enableProfiling() {
        this.profiling = true;
    }

    // --- Thread-safe getters ---

    public boolean isRunning() {
        return isRunning;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public int getCompletedBatchesCount() {
        return completedBatchesCount;
    }

    public int getTotalBatchesCount() {
        return batchPlan.totalBatches();
    }

    public String getCurrentStageName() {
        return currentStageName;
    }

    public String getWorldName() {
        return level != null ? level.m_46472_().m_135782_().toString() : "-";
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    public int getCurrentMinX() {
        return currentMinX;
    }

    public int getCurrentMinZ() {
        return currentMinZ;
    }

    public int getCompletedChunksCount() {
        return completedChunksCount;
    }

    public int getTotalWorldChunks() {
        return batchPlan.totalChunks();
    }

    public double getOverallPercent() {
        return completedChunksCount * 100.0 / getTotalWorldChunks();
    }

    /// The finished fraction of the requested area: completed tiles plus an estimate for the
    /// tile in flight, split across its seven phases by each stage's chunk progress. The
    /// unfinished share of a tile still saving in the background is subtracted. The result
    /// stays below 100% until generation has completed.
    public double getProgressPercent() {
        // Only a fully completed run reports 100; anything else is capped at 99.9 below.
        if (generationCompleted) return 100.0;
        StageProgress stage = activeStage;
        double inFlight = 0;
        // tileChunks stays 0 for the initial "Queued" stage, so no in-flight estimate is made
        // before the first tile starts.
        if (stage.tileChunks > 0) {
            // baseChunks plus the tile's share of its seven phases; a 1024-chunk tile in phase 2
            // at 25% adds 1024 * 2.25 / 7, about 329 chunks.
            inFlight = stage.baseChunks + stage.tileChunks
                    * (stage.phase + (stage.endedAt != 0 ? 1.0 : stage.percent() / 100.0)) / PROGRESS_PHASES;
            BatchTail tail = stage.overlappedTail;
            // baseChunks counted a still-running background tile in full, so its unfinished share
            // is taken off here.
            if (tail != null && !tail.finished) inFlight -= tail.tile.totalChunks() * (1 - tail.fraction());
        }
        // The larger of the counted total and the estimate is used so the percentage never drops
        // when a tile completes and the estimate resets.
        return Math.min(99.9, Math.max(completedChunksCount, inFlight) * 100.0 / getTotalWorldChunks());
    }

    /** The single progress message used by the log and the action bar. */
    private String progressMessage() {
        return String.format("[Ultra Fast Pregen] Progress: %.1f%% | Speed: %.1f chunks/s | ETA: %s",
                getProgressPercent(), getChunksPerSecond(), getEstimatedRemainingTime());
    }

    private void reportProgress() {
        reportProgress(false);
    }

    /** Logs one progress update, throttled so chunk-level callbacks cannot flood the console. */
    private void reportProgress(boolean force) {
        long now = System.currentTimeMillis();
        if (force) {
            lastProgressLogAt.set(now);
        } else {
            long last = lastProgressLogAt.get();
            // The first call (last == 0) always logs; later ones are dropped until 3 seconds have
            // passed.
            if (last != 0 && now - last < PROGRESS_LOG_INTERVAL_MS) return;
            // Only the thread that wins the compare-and-set logs, so concurrent workers produce
            // one message per interval.
            if (!lastProgressLogAt.compareAndSet(last, now)) return;
        }
        log(progressMessage());
    }

    /** Keeps progress flowing even while a stage produces little other output. */
    private void startProgressTicker() {
        progressTicker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PreGen-Progress");
            thread.setDaemon(true);
            return thread;
        });
        // The ticker fires every 250 ms but reportProgress still throttles output to once per 3
        // seconds.
        progressTicker.scheduleAtFixedRate(() -> {
            try {
                if (isRunning && !generationCompleted) reportProgress();
            } catch (RuntimeException failure) {
                LOGGER.warn("[PreGen] Progress report failed", failure);
            }
        }, 250L, 250L, TimeUnit.MILLISECONDS);
    }

    /** Chunks finished in the current generation stage, shared by every worker thread. */
    public int getStageDoneChunks() {
        return activeStage.done.get();
    }

    public int getStageTotalChunks() {
        return activeStage.total;
    }

    public double getStagePercent() {
        return activeStage.percent();
    }

    /** Chunks per second within the current stage. */
    public double getStageChunksPerSecond() {
        return activeStage.speed();
    }

    /**
     * Chunks covered by phases finished so far. Derived from the progress fraction so the
     * speed numerator stays in step with the phase-based percentage.
     */
    private double progressedChunks() {
        // Derived from the percent, so it stays in step with the phase-based display;
        // completedChunksCount acts as a floor.
        return Math.max(completedChunksCount, getProgressPercent() / 100.0 * getTotalWorldChunks());
    }

    /** Chunks generated in this run, excluding whole tiles skipped because they already existed. */
    private double generatedChunks() {
        // Skipped tiles are removed so resuming a mostly finished area does not inflate the speed;
        // the floor at 0 covers early rounding.
        return Math.max(0, progressedChunks() - resumedChunks);
    }

    /** Chunks skipped in this run because whole tiles of them already existed. */
    public int getResumedChunksCount() {
        return resumedChunks;
    }

    public int getResumedBatchesCount() {
        return resumedBatches;
    }

    /** Generation rate of the active run. */
    public double getRealtimeChunksPerSecond() {
        long elapsed = getElapsedMillis();
        return elapsed > 0 ? generatedChunks() * 1000.0 / elapsed : 0.0;
    }

    public long getElapsedMillis() {
        long endedAt = totalEndTime;
        return Math.max(0, (endedAt == 0 ? System.currentTimeMillis() : endedAt) - totalStartTime);
    }

    /** Remaining time estimated from the generation rate so far. */
    public String getEstimatedRemainingTime() {
        // Checked before isRunning so a finished run still shows 0s after it stops.
        if (completedChunksCount == getTotalWorldChunks()) return "0s";
        if (!isRunning) return "--";
        long elapsed = getElapsedMillis();
        double generated = generatedChunks();
        // No estimate is given during the first 3 seconds or before any chunk was generated, which
        // avoids a division by zero.
        if (generated <= 0 || elapsed < PROGRESS_LOG_INTERVAL_MS) return "Calculating...";
        // Remaining chunks times milliseconds per generated chunk; 6000 chunks left at 60000 ms
        // per 3000 chunks gives 120000 ms, shown as 2m 00s.
        return formatDuration((long) ((getTotalWorldChunks() - progressedChunks()) * elapsed / generated));
    }

    public double getChunksPerSecond() {
        return getRealtimeChunksPerSecond();
    }

    public static String formatDuration(long millis) {
        // A negative estimate is shown as zero instead of a negative duration.
        if (millis < 0) return "0s";
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) return String.format("%dh %02dm %02ds", hours, minutes, secs);
        if (minutes > 0) return String.format("%dm %02ds", minutes, secs);
        return String.format("%ds", secs);
    }

    public void start() {
        // A task object runs once; a second start() only logs and returns.
        if (!started.compareAndSet(false, true)) {
            log("[PreGen] This generation task has already started!");
            return;
        }
        totalStartTime = System.currentTimeMillis();
        String finalStatus = "Failed";
        startProgressTicker();
        // The profiler writes into the server's directory and only exists when enableProfiling()
        // was called before start().
        PreGenProfiler profiler = profiling ? PreGenProfiler.start(level.m_7654_().m_6237_().toPath(), this::log) : null;

        try {
            int tilesAxis = batchPlan.tilesPerAxis();
            int totalBatches = getTotalBatchesCount();

            log(String.format(
                    "[PreGen] Target: %dx%d blocks (%d Chunks) in %s centered on [%d, %d] "
                            + "(blocks %d..%d, %d..%d) | Batch: %dx%d blocks | Total Batches: %d | Worker Threads: %d",
                    worldSizeBlocks, worldSizeBlocks, getTotalWorldChunks(), level.m_46472_().m_135782_(), centerX, centerZ,
                    batchPlan.minBlockX(), batchPlan.minBlockX() + worldSizeBlocks - 1,
                    batchPlan.minBlockZ(), batchPlan.minBlockZ() + worldSizeBlocks - 1,
                    batchSizeBlocks, batchSizeBlocks, totalBatches, parallelThreads));

            chunkIO = WorldChunkIO.forLevel(level);
            WorldgenCompat.TerrainChoice terrain =
                    WorldgenCompat.chooseTerrainPath(level.m_7726_().m_8481_(), terrainPipeline);
            fusedTerrain = terrain.fused();
            List<String> featureState = WorldgenCompat.featurePlacementMixins();
            // Feature placement runs in parallel only when no other mod hooks into it; shared
            // state in those hooks is not known to be thread-safe.
            parallelFeatures = parallelSteps && featureState.isEmpty();

            log("[PreGen] Terrain pipeline: " + (terrain.fused() ? "fused fast path" : "Minecraft per-status path")
                    + " (" + terrain.reason() + ") | Cell-skipping noise fill: "
                    + (terrain.fused() && WorldgenCompat.fastNoiseFillAllowed() ? "on" : "off")
                    + " | Structures, caves and features: "
                    + (parallelSteps ? parallelThreads + " threads" : "one chunk at a time (parallel_steps=false)")
                    + (parallelSteps && !parallelFeatures ? ", except features one chunk at a time (other mods keep state in feature placement " + featureState + ")" : "")
                    + (skipExistingChunks ? ". Chunks that already exist (on disk or loaded) are kept; only missing chunks are generated." : ". skip_existing_chunks=false: every chunk in the area is regenerated and overwritten.")
                    + (overlapBatches ? " Each batch is lit and saved while the next one generates." : " Batches run one at a time (too little free heap to hold two)."));
            // The save file must be loaded before tiles are scanned, since doneAmong uses it to
            // pick chunks to skip.
            openSaveFile();
            // Region headers are read once here; existingChunks and generatedBefore then check
            // storedAtStart without touching the disk.
            findStoredChunks();

            for (int tx = 0; tx < tilesAxis && !isCancelled; tx++) {
                for (int tz = 0; tz < tilesAxis && !isCancelled; tz++) {
                    currentBatchIndex++;
                    ChunkBatchPlan.Tile tile = batchPlan.tile(tx, tz);
                    this.currentMinX = tile.minBlockX();
                    this.currentMinZ = tile.minBlockZ();

                    // Chunks recorded as done need neither generation nor decoration; a tile whose core
                    // chunks are all done is skipped as a whole.
                    long[] core = corePositions(tile);
                    LongSet done = saveFile != null ? saveFile.doneAmong(core) : new LongOpenHashSet();
                    // A tile is attributed to this tool only when the save file alone covers every
                    // core chunk; chunks found on disk make it an "existing" skip.
                    boolean allByFastpregen = done.size() == core.length;
                    if (!allByFastpregen && skipExistingChunks) {
                        // Also keep chunks fully stored at the start or held fully generated by the server.
                        done.addAll(existingChunks(core));
                    }
                    // The skip path counts progress and clears seam state, which would race with a
                    // tail still routing writes.
                    if (done.size() == core.length) {
                        // The running tail must finish before the skip touches the shared edge state.
                        awaitTail();
                        skipGeneratedBatch(currentBatchIndex, totalBatches, tile, allByFastpregen);
                    } else if (overlapBatches) {
                        startTail(generateBatch(currentBatchIndex, totalBatches, tile, done));
                    } else {
                        processBatch(currentBatchIndex, totalBatches, tile, done);
                    }
                }
            }
            awaitTail();
            // The tail's own writes may still be queued after awaitTail, so both waits are needed
            // before the totals are read.
            awaitPendingWrites();

            totalEndTime = System.currentTimeMillis();
            log(String.format("[Ultra Fast Pregen] Generated and saved %d chunks; kept %d chunks that already existed (%d whole batches skipped).",
                    writtenChunks.get(), resumedChunks + keptExistingChunks.get(), resumedBatches));
            if (seams.carriedForward() + seams.mergedBack() + seams.borderChunksSaved() > 0) {
                log(String.format("[Ultra Fast Pregen] Edges: %d feature blocks carried into later batches, %d merged into stored chunks (%d existing chunks joined), %d read back from part-generated chunks, %d border chunks saved part-generated.",
                        seams.carriedForward(), seams.mergedBack(), seams.joinedExisting(), seams.importedWrites(), seams.borderChunksSaved()));
            }
            // Counts alone are not enough: a final write that failed or was cancelled makes the
            // run report Cancelled, not Completed.
            boolean completedAll = completedChunksCount == getTotalWorldChunks()
                    && completedBatchesCount == totalBatches
                    && (pendingWrite == null || pendingWrite.isDone()
                    && !pendingWrite.isCompletedExceptionally() && !pendingWrite.isCancelled());
            if (completedAll) {
                generationCompleted = true;
                reportProgress(true);
                broadcastActionBar();
                finalStatus = "Completed";
                log(String.format("[PreGen] All %d batches (%d Chunks) completed successfully in %s! Average Speed: %.1f chunks/s",
                        completedBatchesCount, completedChunksCount, formatDuration(getElapsedMillis()), getChunksPerSecond()));
            } else {
                finalStatus = "Cancelled";
                log(String.format("[PreGen] Pre-generation was cancelled after %d/%d completed batches (%d/%d chunks, %s).",
                        completedBatchesCount, totalBatches, completedChunksCount,
                        getTotalWorldChunks(), formatDuration(getElapsedMillis())));
            }

        } catch (Throwable t) {
            LOGGER.error("[PreGen] Error during world pre-generation", t);
            log("[PreGen] Error during pre-generation: " + t.getMessage());
        } finally {
            // Always retire the tail and the pending writes, including after errors before a tile starts.
            try { awaitTail(); } catch (Throwable t) { LOGGER.error("[PreGen] Finishing the last batch failed", t); }
            try { awaitPendingWrites(); } catch (Throwable t) { LOGGER.error("[PreGen] Saving the last tile failed", t); }
            if (totalEndTime == 0) totalEndTime = System.currentTimeMillis();
            if (saveFile != null) {
                // Records whether the run finished, so the record of an interrupted area stays
                // marked incomplete.
                saveFile.setLastRun(worldSizeBlocks / 1000, centerX, centerZ, generationCompleted);
                writeSaveFile();
            }
            if (profiler != null) {
                profiler.finish(this::log);
            }
            currentStageName = "Releasing memory";
            // Runs before isRunning goes false, so the UI shows "Releasing memory" during the 2
            // second wait and the GC.
            releaseMemory(true, currentBatchIndex);
            currentStageName = finalStatus;
            isRunning = false;
            if (progressTicker != null) progressTicker.shutdownNow();
            if (tailExecutor != null) tailExecutor.shutdown();
            // The pool is shut down last because tail stages and encoding submitted above still
            // run on it.
            workerPool.shutdown();
        }
    }

    /**
     * Runs a garbage collection and logs the heap use; the final cleanup waits two seconds first.
     */
    private void releaseMemory(boolean finalCleanup, int batchIndex) {
        try {
            long before = usedHeapMegabytes();
            // The final wait gives queued writes and tail threads time to drop their references
            // before the collection.
            if (finalCleanup) Thread.sleep(2000L);
            long started = System.nanoTime();
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            log(String.format("%s heap in use %dMB -> %dMB (committed %dMB, max %dMB, GC %.1fs)",
                    finalCleanup ? "[PreGen] Memory cleanup:" : String.format("  [%d/%d] Batch memory release:", batchIndex, getTotalBatchesCount()),
                    before, usedHeapMegabytes(), runtime.totalMemory() / 1048576L,
                    runtime.maxMemory() / 1048576L,
                    (System.nanoTime() - started) / 1_000_000_000.0));
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (RuntimeException failure) {
            LOGGER.warn("[PreGen] Memory cleanup failed", failure);
        }
    }

    private static long usedHeapMegabytes() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
    }

    /**
     * Reads the world's progress file into RAM. The run's area is recorded immediately, so
     * a cancellation after the first seconds still identifies the interrupted area.
     */
    private void openSaveFile() {
        try {
            PreGenSaveFile record = PreGenSaveFile.load(level);
            if (record.seedChanged()) {
                log("[Ultra Fast Pregen] Save file " + record.file() + " belongs to another world seed; starting a new record.");
            } else {
                log(String.format("[Ultra Fast Pregen] Save file loaded into RAM: %d chunks already generated in this world (%s).",
                        record.doneChunks(), record.file()));
            }
            // The run is marked unfinished from the start, so a crash leaves a record of an
            // interrupted area.
            record.setLastRun(worldSizeBlocks / 1000, centerX, centerZ, false);
            saveFile = record;
            writeSaveFile();
        } catch (IOException | RuntimeException failure) {
            // Without a record every chunk is treated as missing - the safe direction to fail in.
            LOGGER.error("[PreGen] Could not read the save file", failure);
            log("[Ultra Fast Pregen] Could not read the save file (" + failure.getMessage()
                    + "); every chunk is generated and progress is not recorded.");
        }
    }

    private void writeSaveFile() {
        PreGenSaveFile record = saveFile;
        if (record == null) return;
        try {
            record.save();
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("[PreGen] Could not write the save file {}", record.file(), failure);
        }
    }

    /** Accounts for a whole tile skipped by resume or by stored chunks and keeps the ETA honest. */
    private void skipGeneratedBatch(int index, int total, ChunkBatchPlan.Tile tile, boolean allByFastpregen) {
        synchronized (progressLock) {
            // progressLock keeps the chunk and batch counters consistent with startStage, which
            // reads them on another thread.
            completedChunksCount += tile.totalChunks();
            completedBatchesCount++;
        }
        // Skipped chunks are reported separately and excluded from the generation speed.
        resumedChunks += tile.totalChunks();
        resumedBatches++;
        // existingBatches only counts tiles skipped because of chunks already on disk or loaded,
        // not because of the save file.
        if (!allByFastpregen) existingBatches++;
        // These chunks are not regenerated, so any stashed writes aimed at them are dropped now.
        for (long pos : corePositions(tile)) {
            // Marked as handled but not newly generated, so neighbors treat it as settled without
            // treating it as freshly written.
            seams.markHandled(pos, false);
            // Writes carried toward a chunk that is never regenerated would otherwise stay stashed
            // for the whole run.
            seams.take(pos);
        }
        log(String.format("[%d/%d] Skipped Tile at Block [%d, %d]: all %d chunks %s.",
                index, total, tile.minBlockX(), tile.minBlockZ(), tile.totalChunks(),
                allByFastpregen ? "were already generated by Ultra Fast Pregen" : "already exist"));
        reportProgress();
    }

    /** Reads which chunk coordinates are stored once, before generation, so no per-chunk disk access follows. */
    private void findStoredChunks() {
        LongOpenHashSet regions = new LongOpenHashSet();
        // The range is widened by one chunk on each side so neighbors just outside the area are
        // also found.
        int minChunkX = Math.floorDiv(batchPlan.minBlockX(), 16) - 1;
        int minChunkZ = Math.floorDiv(batchPlan.minBlockZ(), 16) - 1;
        int maxChunkX = minChunkX + batchPlan.chunksX() + 1;
        int maxChunkZ = minChunkZ + batchPlan.chunksZ() + 1;
        // A region file holds 32 by 32 chunks, so shifting a chunk coordinate right by 5 gives its
        // region; the shift rounds negative coordinates down.
        for (int rx = minChunkX >> 5; rx <= maxChunkX >> 5; rx++) {
            for (int rz = minChunkZ >> 5; rz <= maxChunkZ >> 5; rz++) {
                regions.add(ChunkPos.m_45589_(rx, rz));
            }
        }
        long started = System.nanoTime();
        // Joined without the two minutes that bound server-thread waits: the scan runs on the disk
        // thread and decodes every stored chunk the save file does not record, which takes longer
        // than that in a large generated area.
        storedAtStart = chunkIO.findStoredInRegions(regions, saveFile).join();
        long stored = 0;
        // The count skips the one-chunk margin and covers only chunks inside the area.
        for (int x = minChunkX + 1; x < maxChunkX; x++) {
            for (int z = minChunkZ + 1; z < maxChunkZ; z++) {
                if (WorldChunkIO.isStored(storedAtStart.full(), ChunkPos.m_45589_(x, z))) stored++;
            }
        }
        log(String.format("[Ultra Fast Pregen] Existing chunks: %d fully generated in the area (checked %d region files in %.1fs).",
                stored, regions.size(), (System.nanoTime() - started) / 1_000_000_000.0));
    }

    /**
     * Brings in what this tile's decoration reads around it: edges earlier tiles carried into it,
     * stored or previously finished neighbors adopted as final chunks, and the writes read back
     * from stored part-generated chunks. Returns the chunks the server holds.
     */
    private LongSet prepareNeighbors(InMemoryChunkGrid grid, LongSet done, LongSet keptCore,
            LongSet freshHalo) {
        long[] terrain = grid.getTerrainPositions();
        LongSet held = await(WorldChunkIO.findHeldByServer(level, LongArrayList.wrap(terrain)),
                "the server's loaded chunk list");

        LongArrayList readFinal = new LongArrayList();
        LongArrayList readPart = new LongArrayList();
        LongArrayList newCore = new LongArrayList();
        for (long pos : terrain) {
            boolean isCore = grid.isCore(pos);
            // A new core chunk is generated here; it is only read back from disk when stored
            // part-generated, so its earlier feature writes can be carried over.
            if (isCore && !done.contains(pos)) {
                newCore.add(pos);
                if (SeamWrites.joinStoredChunks && storedPartGenerated(pos)) readPart.add(pos);
                continue;
            }
            if (isCore) {
                // A kept core chunk is not regenerated, so writes carried into it are dropped.
                seams.take(pos);
            }
            // Chunks the server holds are skipped; the server's copy is authoritative and may
            // differ from disk.
            if (held.contains(pos)) continue;
            // A final copy kept in memory from an earlier tile avoids reading the chunk from disk.
            SeamWrites.Final known = seams.finalOf(pos);
            if (known != null) {
                grid.adoptSaved(pos, known);
                if (isCore) keptCore.add(pos);
                continue;
            }
            if (!SeamWrites.joinStoredChunks) {
                if (!isCore) freshHalo.add(pos);
                continue;
            }
            // Kept core chunks and neighbors generated before are read from disk as final chunks.
            if (isCore || generatedBefore(pos)) readFinal.add(pos);
            else {
                freshHalo.add(pos);
                if (storedPartGenerated(pos)) {
                    readPart.add(pos);
                }
            }
        }

        // All reads are started before any is awaited so the disk loads overlap.
        Map<Long, CompletableFuture<Optional<CompoundTag>>> reads = new HashMap<>();
        LongListIterator iterator = readFinal.iterator();
        while (iterator.hasNext()) {
            long pos = iterator.next();
            reads.put(pos, chunkIO.load(pos));
        }
        iterator = readPart.iterator();
        while (iterator.hasNext()) {
            long pos = iterator.next();
            reads.put(pos, chunkIO.load(pos));
        }
        int minSection = level.m_151560_();
        int sections = level.m_151559_();
        iterator = readFinal.iterator();
        while (iterator.hasNext()) {
            long pos = iterator.next();
            CompoundTag tag = await(reads.get(pos), "reading a stored chunk").orElse(null);
            SeamWrites.Final stored = tag == null ? null
                    : SeamWrites.finalFromStored(tag, minSection, sections);
            // A chunk that cannot be read or decoded is left as the grid generated it.
            if (stored == null) continue;
            seams.keepFinal(pos, stored, minSection);
            seams.markExisting(pos);
            grid.adoptSaved(pos, stored);
            if (grid.isCore(pos)) keptCore.add(pos);
        }
        iterator = readPart.iterator();
        while (iterator.hasNext()) {
            long pos = iterator.next();
            // Marked as read even when the import is skipped, so storedPartGenerated never returns
            // it again.
            seams.markStoredRead(pos);
            CompoundTag tag = await(reads.get(pos), "reading a stored chunk").orElse(null);
            if (tag == null || !SeamWrites.importStoredChunks) {
                continue;
            }
            seams.importStored(pos, SeamWrites.diffStored(tag,
                    grid.getChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos))));
        }

        // Edges earlier tiles carried into this tile's new core chunks become part of what it generates.
        iterator = newCore.iterator();
        while (iterator.hasNext()) {
            long pos = iterator.next();
            List<SeamWrites.Write> carried = seams.take(pos);
            // Applied before features run so the carried blocks are generated with the chunk.
            if (!carried.isEmpty()) SeamWrites.applyToGenerating(
                    grid.getChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)), carried);
        }

        LongIterator haloIterator = freshHalo.iterator();
        while (haloIterator.hasNext()) {
            long pos = haloIterator.next();
            // peek, not take: halo writes stay pending because this tile does not save these
            // chunks.
            List<SeamWrites.Write> writes = seams.peek(pos);
            if (!writes.isEmpty()) SeamWrites.applyToGenerating(grid.getChunk(
                    ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)), writes);
        }
        return held;
    }

    /**
     * Whether a chunk was stored at the start without being fully generated, and has not been read in this run.
     */
    private boolean storedPartGenerated(long pos) {
        // Present on disk but not fully generated, and not read earlier in this run.
        return !seams.storedWasRead(pos)
                && WorldChunkIO.isStored(storedAtStart.present(), pos)
                && !WorldChunkIO.isStored(storedAtStart.full(), pos);
    }

    private boolean generatedBefore(long pos) {
        boolean full = WorldChunkIO.isStored(storedAtStart.full(), pos);
        int x = ChunkPos.m_45592_(pos);
        int z = ChunkPos.m_45602_(pos);
        // Outside the planned area only the disk state at the start counts.
        if (!batchPlan.containsChunk(x, z)) {
            return full;
        }

        boolean recorded = saveFile != null && saveFile.isDone(x, z);
        if (seams.isHandled(pos)) {
            // Generated or found earlier in this same run.
            return recorded || full;
        }
        // With skip_existing_chunks false a stored chunk in the area is regenerated, so it only counts when kept.
        return recorded || (skipExistingChunks && full);
    }

    /**
     * Core chunks that were fully stored at the start or are held fully generated by the server.
     */
    private LongSet existingChunks(long[] core) {
        LongSet existing = new LongOpenHashSet();
        LongArrayList notStored = new LongArrayList();
        for (long pos : core) {
            if (WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                existing.add(pos);
            } else {
                notStored.add(pos);
            }
        }
        // Only chunks missing on disk are checked against the server, which keeps the
        // server-thread lookup small.
        if (!notStored.isEmpty()) {
            existing.addAll(await(WorldChunkIO.findHeldFullByServer(level, notStored),
                    "the server's loaded chunk list"));
        }
        return existing;
    }

    private void processBatch(int index, int total, ChunkBatchPlan.Tile tile) {
        processBatch(index, total, tile, new LongOpenHashSet());
    }

    /** The synchronous path for the machine where two chunk copies do not fit in the heap. */
    private void processBatch(int index, int total, ChunkBatchPlan.Tile tile, LongSet done) {
        // Generation and finishing run on the calling thread, so no two tiles' grids are held at
        // once.
        finishBatch(generateBatch(index, total, tile, done), false);
    }

    /**
     * Hands a generated tile to the tail worker and starts the next tile while its lighting and saving run.
     */
    private void startTail(BatchTail tail) {
        // Only one tail runs at a time; waiting here keeps at most two grids in memory.
        awaitTail();
        if (tailExecutor == null) {
            tailExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "PreGen-Tail");
                thread.setDaemon(true);
                return thread;
            });
        }
        runningTail = tail;
        // The tail runs on a single thread, so finishing steps of two tiles never interleave.
        pendingTail = CompletableFuture.runAsync(() -> finishBatch(tail, true), tailExecutor);
    }

    /** Blocks until the previous tile's lighting and saving have finished on the tail worker. */
    private void awaitTail() {
        CompletableFuture<Void> tail = pendingTail;
        try {
            tail.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while finishing the previous batch", interrupted);
        } catch (ExecutionException failure) {
            // Never keep returning the same failure for another tile.
            pendingTail = CompletableFuture.completedFuture(null);
            throw new IllegalStateException("Finishing a batch failed", failure.getCause());
        }
    }

    /** Builds one tile through the generation phases; ownership of the grid passes to the returned tail. */
    private BatchTail generateBatch(int index, int total, ChunkBatchPlan.Tile tile, LongSet done) {
        long batchStartedAt = System.currentTimeMillis();

        this.currentTileChunks = tile.totalChunks();
        this.currentPhase = 0;
        this.stageTimes.setLength(0);
        this.currentStageName = "Preparing batch";
        reportProgress();
        broadcastActionBar();
        log(String.format("[%d/%d] (%.1f%%) Starting Tile at Block [%d, %d] (Core Chunks: %dx%d = %d%s)...",
                index, total, getProgressPercent(), tile.minBlockX(), tile.minBlockZ(),
                tile.chunksX(), tile.chunksZ(), tile.totalChunks(),
                done.isEmpty() ? "" : ", " + done.size() + " that already exist are kept"));

        long[] core = corePositions(tile);
        // The grid covers the tile's core plus the padding its stages read; its size follows the
        // tile's chunk counts.
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, tile.minBlockX(), tile.minBlockZ(),
                tile.chunksX(), tile.chunksZ(), fusedTerrain, parallelSteps);
        grid.setParallelFeatures(parallelFeatures);
        grid.setWorkerThreads(parallelThreads);

        // Registers the grid as the current one before the first stage runs.
        InMemoryChunkGrid.setCurrentGrid(grid);
        boolean handedOver = false;
        try {

        // Stage 1: structure starts and references.
        Runnable progress = startStage(index, total, "Stage 1/6: Structure Starts & References",
                grid.getStructureStageChunks());
        grid.executeLayer(ChunkLayer.STRUCTURES, workerPool, progress);
        endStage();

        // Stage 2: biomes, noise and surface.
        progress = startStage(index, total, "Stage 2/6: Biomes, Noise & Surface",
                grid.getPaddedChunksCount());
        grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, workerPool, progress);
        endStage();
        terrainDiagnostics = grid.getTerrainDiagnostics();

        // Stage 3: caves and aquifers.
        progress = startStage(index, total, "Stage 3/6: Caves & Aquifers", grid.getPaddedChunksCount());
        grid.executeLayer(ChunkLayer.CARVERS, workerPool, progress);
        endStage();

        // The previous tile's tail must finish before neighbors and carried edges are copied in.
        awaitTail();

        // Bring in the neighbors decoration reads and the edges carried into this tile.
        LongSet heldByServer = LongSets.EMPTY_SET;
        LongSet keptCore = new LongOpenHashSet();
        LongSet freshHalo = new LongOpenHashSet();
        if (SeamWrites.enabled) {
            heldByServer = prepareNeighbors(grid, done, keptCore, freshHalo);
        } else {
            // Pending writes for chunks this tile would regenerate become part of what it generates.
            for (long pos : core) {
                List<SeamWrites.Write> carried = seams.take(pos);
                // take is still called for kept chunks so their writes are dropped rather than
                // left pending.
                if (carried.isEmpty() || done.contains(pos)) continue;
                SeamWrites.applyToGenerating(grid.getChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)), carried);
            }
        }
        // Kept core chunks are final and must not be decorated again.
        grid.setFeatureSkip(keptCore);
        // The halo is snapshotted after neighbors are adopted and before features, so writes that
        // leave the tile can be told apart later.
        grid.snapshotHalo(keptCore);
        // Stage 4: features.
        progress = startStage(index, total, "Stage 4/6: Features Decoration", grid.getCoreTotalChunks());
        grid.executePhased(ChunkLayer.FEATURES, workerPool, progress);
        endStage();
        featureDiagnostics = grid.getFeatureDiagnostics();

        Map<Long, List<SeamWrites.Write>> intoSaved = Map.of();
        // Core chunks become handled here; the flag tells whether this tile generated them.
        for (long pos : core) seams.markHandled(pos, !done.contains(pos));

        // Feature writes that reached outside the tile are routed to later tiles or into chunks already saved.
        if (SeamWrites.enabled) {
            // Writes aimed at chunks the server holds are left out of the routing through
            // heldByServer::contains.
            intoSaved = seams.route(grid.collectHaloWrites(workerPool), batchPlan, heldByServer::contains);
        }

        List<WorldChunkIO.EncodedChunk> partGenerated = List.of();
        if (SeamWrites.enabled) {
            // Keep final copies of new core chunks that border chunks not handled yet.
            for (long pos : core) {
                // A final copy is kept only while a neighbor is still unhandled; pruneFinals drops
                // the rest.
                if (!done.contains(pos) && seams.hasUnhandledNeighbor(pos, batchPlan)) {
                    seams.keepFinal(pos, grid.getChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)));
                }
            }
            // Halo chunks with pending edges that cannot be merged later are saved part-generated.
            LongArrayList border = new LongArrayList();
            LongIterator iterator = freshHalo.iterator();
            while (iterator.hasNext()) {
                long pos = iterator.next();
                // Saved part-generated only when the chunk has pending writes, no later merge can
                // apply them, and it is not already fully stored.
                if (SeamWrites.joinStoredChunks && seams.hasPending(pos) && !seams.isMergeable(pos)
                        && !WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                    border.add(pos);
                    seams.markStoredRead(pos);
                }
            }
            partGenerated = grid.encodePartGenerated(border, workerPool);
            seams.countBorderSaved(border.size());
            seams.pruneFinals(batchPlan);
        }
        BatchTail tail = new BatchTail(index, total, tile, grid, done, batchStartedAt,
                partGenerated, intoSaved, stageTimes.toString(), terrainDiagnostics,
                featureDiagnostics, currentPhase);
        // From here the tail owns the grid; the finally below disposes it only when generation
        // failed before the hand-off.
        handedOver = true;
        return tail;
        } finally {
            if (!handedOver) grid.dispose();
        }
    }

    /** Lighting, mob spawning, saving, progress and the batch's memory release. */
    private void finishBatch(BatchTail tail, boolean overlapped) {
        int index = tail.index;
        int total = tail.total;
        ChunkBatchPlan.Tile tile = tail.tile;
        InMemoryChunkGrid grid = tail.grid;
        LongSet skip = tail.done;
        List<WorldChunkIO.EncodedChunk> partGenerated = tail.partGenerated;
        Map<Long, List<SeamWrites.Write>> intoSaved = tail.intoSaved;
        // An overlapped tail builds its own timing string because stageTimes is being reused by
        // the next tile.
        StringBuilder times = overlapped ? new StringBuilder(tail.headTimes) : stageTimes;
        try {
        // Stage 5: lighting.
        Runnable progress = startTailStage(tail, overlapped, "Stage 5/6: Lighting", grid.getCoreTotalChunks());
        grid.executePhased(ChunkLayer.LIGHTING, workerPool, progress);
        endTailStage(tail, overlapped, times);

        // Stage 6: mob spawning, after lighting and before encoding so spawned mobs are saved with their chunks.
        progress = startTailStage(tail, overlapped, "Stage 6/6: Mob Spawning", tile.totalChunks() - skip.size());
        grid.executeSpawn(workerPool, skip, progress);
        endTailStage(tail, overlapped, times);

        // Chunks are encoded for saving on the worker pool.
        progress = startTailStage(tail, overlapped, "Saving: encoding chunks", tile.totalChunks() - skip.size());
        List<WorldChunkIO.EncodedChunk> encoded = grid.encodeForSaving(workerPool, skip, progress);
        endTailStage(tail, overlapped, times);
        // Runs after encoding, so the encoded data for saving is already fixed when loaded chunks
        // are updated.
        LoadedChunkRegeneration.apply(level, grid, skip, skipExistingChunks);

        LOGGER.debug(grid.getEncodeDiagnostics()
                + String.format(" | Spawned mobs: %d", grid.getSpawnedEntities()));
        // Kept chunks are counted here; chunks the server saved meanwhile are counted separately
        // when the write completes.
        keptExistingChunks.addAndGet(skip.size());
        submitWrites(index, total, encoded, !overlapped);
        if (!partGenerated.isEmpty()) {
            WorldChunkIO.PendingWrite border = chunkIO.write(partGenerated, false);
            // The border save joins the write chain; the combined future keeps the tile's
            // WriteResult.
            pendingWrite = pendingWrite.thenCombine(border.done(), (result, saved) -> result);
        }
        if (!intoSaved.isEmpty()) {
            // The merge reads and rewrites neighbors' region files, so it joins the same chain: two tiles
            // must never rewrite one chunk at the same time.
            CompletableFuture<Integer> merge = chunkIO.mergeIntoSaved(intoSaved)
                    .exceptionally(failure -> {
                        LOGGER.warn("[PreGen] Could not merge feature edges into earlier batches", failure);
                        return 0;
                    });
            pendingWrite = pendingWrite.thenCombine(merge, (result, merged) -> {
                LOGGER.debug("  [{}/{}] Merged feature edges into {} chunks of earlier batches",
                        index, total, merged);
                return result;
            });
        }
        synchronized (progressLock) {
            completedChunksCount += tile.totalChunks();
            completedBatchesCount++;
            // Set under the lock together with the counters, so startStage never sees a finished
            // tail whose chunks are not yet counted.
            tail.finished = true;
        }
        reportProgress();

        } finally {
            // The grid is released even when a stage fails.
            grid.dispose();
        }
        // Runs after dispose so the grid's memory can be reclaimed; a cancelled run skips the
        // per-batch GC.
        if (releaseMemoryEachBatch && !isCancelled) releaseMemory(false, index);

        long batchElapsed = System.currentTimeMillis() - tail.startedAt;
        long usedMemoryMB = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
        log(String.format("[%d/%d] Completed Tile in %.1fs | Total: %.1f%% (%d/%d chunks) | ETA: %s | RAM: %dMB",
                index, total, batchElapsed / 1000.0,
                getProgressPercent(), completedChunksCount, getTotalWorldChunks(), getEstimatedRemainingTime(), usedMemoryMB));
        LOGGER.info("  [{}/{}] Step times: {} | {} | {}",
                index, total, times, tail.terrainDiagnostics, tail.featureDiagnostics);
        broadcastActionBar();
    }

    /** Like {@link #startStage} but without touching the synchronous batch's stage bookkeeping. */
    private Runnable startTailStage(BatchTail tail, boolean overlapped, String name, int totalChunks) {
        // A synchronous finish uses the shared active stage, so its phases continue the tile's
        // phase count.
        if (!overlapped) return startStage(tail.index, tail.total, name, totalChunks);
        StageProgress stage = new StageProgress(name, totalChunks);
        StageProgress previous = tail.stage;
        stage.tileChunks = tail.tile.totalChunks();
        // The first tail stage continues from the phase where generation stopped; each later stage
        // follows the previous one.
        stage.phase = previous == null ? tail.firstPhase : previous.phase + 1;
        tail.stage = stage;
        return stage.done::incrementAndGet;
    }

    private void endTailStage(BatchTail tail, boolean overlapped, StringBuilder times) {
        if (!overlapped) {
            endStage();
            return;
        }
        StageProgress stage = tail.stage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(times, stage);
        // A finished stage counts all of its chunks as done.
        stage.done.set(stage.total);
    }

    private static long[] corePositions(ChunkBatchPlan.Tile tile) {
        int minX = Math.floorDiv(tile.minBlockX(), 16);
        int minZ = Math.floorDiv(tile.minBlockZ(), 16);
        // Chunks are listed x-major: all z for the first x, then the next x.
        long[] positions = new long[tile.chunksX() * tile.chunksZ()];
        int index = 0;
        for (int cx = minX; cx < minX + tile.chunksX(); cx++) {
            for (int cz = minZ; cz < minZ + tile.chunksZ(); cz++) {
                positions[index++] = ChunkPos.m_45589_(cx, cz);
            }
        }
        return positions;
    }

    /**
     * Queues one tile's chunks after the previous tile's save has finished, otherwise both would fight for the
     * same region files. The new write is not waited for here; written chunks are counted and recorded in the
     * save file once it completes, and the final write is awaited before the run ends.
     */
    private void submitWrites(int index, int total, List<WorldChunkIO.EncodedChunk> encoded, boolean showStage) {
        // The previous write must finish first; otherwise both would write the same region files
        // at once.
        awaitPendingWrites(showStage);
        long submittedAt = System.nanoTime();
        List<ChunkPos> positions = encoded.stream().map(WorldChunkIO.EncodedChunk::pos).toList();
        // With skip_existing_chunks on, the writer keeps chunks the server saved in the meantime
        // instead of overwriting them.
        WorldChunkIO.PendingWrite writes = chunkIO.write(encoded, !skipExistingChunks);
        pendingWriteResult = writes.progress();
        // pendingWrite is the callback's future, so the counters and save-file update happen
        // before it reports done.
        pendingWrite = writes.done().whenComplete((result, failure) -> {
            if (failure != null) {
                // The failure still reaches later waiters through pendingWrite; only the
                // bookkeeping is skipped.
                LOGGER.error("[PreGen] Saving tile {} failed", index, failure);
                return;
            }
            writtenChunks.addAndGet(result.written);
            keptExistingChunks.addAndGet(result.skippedExisting);
            PreGenSaveFile record = saveFile;
            if (record != null) {
                // Chunks are marked done only after they are on disk, so a crash never records
                // unsaved chunks.
                record.markDone(positions);
                writeSaveFile();
            }
            log(String.format("  [%d/%d] Saved %d chunks to %d region files in %.1fs (disk %.1fs)%s",
                    index, total, result.written, result.regions, (System.nanoTime() - submittedAt) / 1e9,
                    result.ioNanos / 1e9,
                    result.skippedExisting > 0 ? ", kept " + result.skippedExisting + " the server saved meanwhile" : ""));
        });
    }

    /** Waits for the last write before the world closes; a disk error here means chunks were lost. */
    private void awaitPendingWrites() {
        awaitPendingWrites(true);
    }

    /** Waits for the queued write and tells the user how much has reached the region files. */
    private void awaitPendingWrites(boolean showStage) {
        CompletableFuture<WorldChunkIO.WriteResult> pending = pendingWrite;
        if (pending == null || pending.isDone()) {
            // A write can finish before this call; join keeps its error visible.
            if (pending != null) pending.join();
            return;
        }
        String stage = currentStageName;
        long startedAt = System.nanoTime();
        try {
            while (true) {
                WorldChunkIO.WriteResult progress = pendingWriteResult;
                if (showStage) {
                    currentStageName = progress == null
                            ? "Saving to disk"
                            : String.format("Saving to disk (%d/%d chunks)", progress.processed(), progress.total);
                }
                try {
                    // The 10 second timeout lets the loop refresh the displayed progress and check
                    // for server shutdown.
                    pending.get(10, TimeUnit.SECONDS);
                    return;
                } catch (TimeoutException stillWriting) {
                    // Stop waiting once the server is shutting down; unsaved chunks are generated normally later.
                    if (level != null && !level.m_7654_().m_130010_()) {
                        log("[PreGen] Server is stopping; unsaved generated chunks will be generated normally later.");
                        return;
                    }
                    if (progress != null) {
                        LOGGER.debug(String.format(
                                "  Saving to disk: %d/%d chunks, %d/%d region files (%.0fs)",
                                progress.processed(), progress.total, progress.regionsDone,
                                progress.regions, (System.nanoTime() - startedAt) / 1e9));
                    }
                    reportProgress();
                    broadcastActionBar();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException failure) {
                    throw new IllegalStateException("Saving chunks failed", failure.getCause());
                }
            }
        } finally {
            // Restores the stage name the caller had before the save wait changed it.
            if (showStage) currentStageName = stage;
        }
    }

    /** Waits for a server-thread future without risking an indefinite hang on a wedged server. */
    private static <T> T await(CompletableFuture<T> future, String what) {
        try {
            // Two minutes bounds waits on the server thread; a wedged server fails the run instead
            // of hanging it.
            return future.get(2, TimeUnit.MINUTES);
        } catch (TimeoutException timeout) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", timeout);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, interrupted);
        } catch (ExecutionException failure) {
            throw new IllegalStateException(what + " failed", failure.getCause());
        }
    }

    private Runnable startStage(int batchIndex, int totalBatches, String name, int totalChunks) {
        StageProgress stage = new StageProgress(name, totalChunks);
        synchronized (progressLock) {
            // A tail still running in the background is counted in full here and its unfinished share
            // subtracted when the percent is computed.
            BatchTail tail = runningTail;
            // A tail that already finished has been counted in completedChunksCount, so it is not
            // counted again.
            stage.overlappedTail = tail != null && !tail.finished ? tail : null;
            stage.baseChunks = completedChunksCount
                    + (stage.overlappedTail != null ? stage.overlappedTail.tile.totalChunks() : 0);
        }
        stage.tileChunks = currentTileChunks;
        // Each synchronous stage takes the next phase; generateBatch resets the count to 0 per
        // tile.
        stage.phase = currentPhase++;
        activeStage = stage;
        currentStageName = name;
        reportProgress();
        broadcastActionBar();
        return () -> onChunkDoneInStage(stage);
    }

    /**
     * Runs when a worker finished a chunk of the stage. The console update is throttled and
     * the action-bar update is rate-limited.
     */
    private void onChunkDoneInStage(StageProgress stage) {
        // Late callbacks from an earlier stage are ignored so they cannot raise the new stage's
        // count.
        if (activeStage != stage) return;
        stage.done.incrementAndGet();
        if (stage.total > 0 && activeStage == stage) {
            reportProgress();
            long now = System.currentTimeMillis();
            long previous = stage.lastActionBarAt.get();
            // Action-bar messages go out at most every 1.5 seconds per stage, and only one thread
            // wins each slot.
            if (now - previous >= 1500L && stage.lastActionBarAt.compareAndSet(previous, now)) {
                broadcastActionBar();
            }
        }
    }

    private void endStage() {
        StageProgress stage = activeStage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(stageTimes, stage);
        // A finished stage counts all of its chunks as done.
        stage.done.set(stage.total);
        reportProgress();
        broadcastActionBar();
    }

    private static void appendStageTime(StringBuilder times, StageProgress stage) {
        times.append(times.length() == 0 ? "" : " | ")
                .append(shortStageName(stage.name)).append(' ')
                .append(String.format("%.1fs", (stage.endedAt - stage.startedAt) / 1000.0));
    }

    private static String shortStageName(String name) {
        int colon = name.indexOf(": ");
        // "Stage 4/6: Features Decoration" becomes "Features Decoration" in the timing line.
        return colon >= 0 ? name.substring(colon + 2) : name;
    }

    private void broadcastActionBar() {
        if (level == null) return;
        // Coalesce submissions so the server thread never drains stale messages in sequence.
        if (!actionBarPending.compareAndSet(false, true)) return;
        level.m_7654_().execute(() -> {
            try {
                // After a cancelled or failed run nothing is sent; a completed run still shows its
                // final 100%.
                if (!isRunning && !generationCompleted) return;
                String message = "§a" + progressMessage();
                for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
                    if (player.m_20310_(2)) {
                        player.m_5661_(Component.m_237113_(message), true);
                    }
                }
            } finally {
                actionBarPending.set(false);
            }
        });
    }

    private void log(String message) {
        LOGGER.info(message);
        progressCallback.accept(message);
    }
}
