/*
 * Holds a padded rectangle of proto chunks in memory and drives offline world generation over it,
 * one grid-wide layer at a time, on a caller-supplied executor. Every layer method joins all of
 * its futures before it returns. executeLayer covers STRUCTURES, TERRAIN_PIPELINE and CARVERS, and
 * executePhased covers FEATURES and LIGHTING, so each status finds the neighbors that earlier
 * layers advanced. Static registries let code on WorkerThread threads find a live grid by level
 * and position. Halo snapshots diff block writes into ring chunks, and adoptSaved loads saved
 * blocks back into core chunks. dispose unregisters the grid, hands light bookkeeping to the
 * server thread and drops every chunk reference.
 */
package com.example.pregen;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An in-memory grid of proto chunks used for offline generation.
 * <p>
 * The grid covers the core region plus a padding of <b>9 chunks</b> on every
 * side, so structure reference searches and the neighborhood reads of the
 * terrain ring around the core stay inside the grid.
 */
public class InMemoryChunkGrid {

    /** Ring of chunks around the core that the terrain stages also generate. */
    static final int TERRAIN_HALO = 1;

    /** Radius used by the structure reference search. */
    static final int STRUCTURE_REFERENCE_RANGE = 8;

    /** Padding added to every side of the core area: structure reference range + terrain halo. */
    static final int PADDING = STRUCTURE_REFERENCE_RANGE + TERRAIN_HALO;

    // ---- Registry of active grids for worker-thread resolution ----

    private static volatile InMemoryChunkGrid currentGrid = null;

    /** Every live grid; several can exist at the same time. */
    private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();

    public static InMemoryChunkGrid getCurrentGrid() {
        return currentGrid;
    }

    /**
     * Registering a grid also adds it to activeGrids. Passing null only clears the current slot,
     * and a grid leaves activeGrids only through dispose, so replacing the current grid keeps the
     * old one visible to chunkForWorker and owning.
     */
    public static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
        if (grid != null) {
            activeGrids.add(grid);
        }
    }

    /**
     * The live grid of this level whose chunks make up the given region cache,
     * or null if there is none.
     */
    public static InMemoryChunkGrid owning(Level level, List<ChunkAccess> cache) {
        // Iteration order of the set is unspecified. The first grid of the same level, compared by
        // identity, whose ownsRegionCache accepts the whole list wins.
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level == level && grid.ownsRegionCache(cache)) {
                return grid;
            }
        }

        return null;
    }

    /** Worker threads carry a per-thread shape cache. */
    public static final class WorkerThread extends Thread {

        // Direct-mapped cache keyed by the shape's identity hash.
        private final VoxelShape[] fullShapeKeys = new VoxelShape[1 << 10];
        /**
         * Parallel arrays of 1024 slots, where a slot holds the last shape that hashed to it and
         * that shape's result. A colliding shape overwrites the earlier entry, which is then
         * recomputed on its next miss. Because the arrays belong to one thread, they are read and
         * written without locking.
         */
        private final boolean[] fullShapeValues = new boolean[1 << 10];

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        public boolean isShapeFullBlock(VoxelShape shape) {
            // Masking with length - 1 (1023) takes the low ten bits of the identity hash, which
            // works only because the length is a power of two. The lookup compares by reference,
            // so equal but distinct shape objects each miss and compute separately.
            int i = System.identityHashCode(shape) & (fullShapeKeys.length - 1);
            if (fullShapeKeys[i] == shape) {
                return fullShapeValues[i];
            }

            // The cached value is the negation of Shapes.m_83157_ applied to m_83144_ and the
            // shape with BooleanOp.f_82687_. It is computed once per slot miss and stored next to
            // the shape.
            boolean full = !Shapes.m_83157_(Shapes.m_83144_(), shape, BooleanOp.f_82687_);
            fullShapeKeys[i] = shape;
            fullShapeValues[i] = full;
            return full;
        }
    }

    /**
     * The in-memory chunk at this position if it has reached the given status,
     * looked up in the live grids of the level. Null off worker threads.
     */
    public static ChunkAccess chunkForWorker(Level level, int chunkX, int chunkZ, ChunkStatus status) {
        // Other threads get null at once, so only code on WorkerThread threads sees the in-memory
        // chunks. Grids of other levels are skipped by identity. A position whose chunk hasn't
        // reached the status falls through to later grids, and the first grid holding a chunk at
        // or past the status wins.
        if (!(Thread.currentThread() instanceof WorkerThread)) {
            return null;
        }

        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level != level) {
                continue;
            }

            ProtoChunk chunk = grid.getChunk(chunkX, chunkZ);
            if (chunk != null && chunk.m_6415_().m_62427_(status)) {
                return chunk;
            }
        }

        return null;
    }

    private final ServerLevel level;
    /**
     * Generator, template manager and light engine are read once from the level here and passed
     * unchanged to every status run.
     */
    private final ChunkGenerator generator;
    private final StructureTemplateManager templateManager;
    private final ThreadedLevelLightEngine lightEngine;

    /** Full chunk getter passed to the statuses; it hands back the chunk itself. */
    private final Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunkGetter;

    /**
     * Selects the direct biome, noise and surface path in executeLayer. That path also needs a
     * NoiseBasedChunkGenerator; otherwise the per-status chain runs.
     */
    private final boolean fusedTerrain;

    /**
     * When set, single statuses are submitted to the worker pool instead of starting on the
     * calling thread. It also caps parallelFeatures.
     */
    private final boolean parallelSteps;

    /**
     * Starts equal to parallelSteps and afterwards can only be switched on while parallelSteps is
     * on. It decides where the features status starts and gates the neighbor-ordered schedule.
     */
    private boolean parallelFeatures;

    /** The core region in world chunk coordinates. */
    private final int coreMinChunkX;
    private final int coreMinChunkZ;
    private final int coreChunksX;
    private final int coreChunksZ;

    /** The full padded grid in world chunk coordinates: the core plus a 9-chunk halo. */
    private final int gridMinChunkX;
    private final int gridMinChunkZ;
    /**
     * Width and depth are the core size plus 2 * PADDING: a 4 by 4 core gives 22 by 22, or 484
     * chunks.
     */
    private final int gridChunksX;
    private final int gridChunksZ;

    /**
     * Indexed [gx][gz] by offset from gridMinChunkX and gridMinChunkZ. It is nulled by dispose,
     * and getChunk and ownsRegionCache check for that, so after disposal they return null or
     * false.
     */
    private ProtoChunk[][] chunks;

    /** Stand-in chunks for positions outside the grid. */
    private final Map<Long, ProtoChunk> fallbackChunks = new ConcurrentHashMap<>();

    /**
     * Thread-safe counters updated from pool threads. Timings are in nanoseconds and are only
     * summed when a diagnostic string is built.
     */
    private final LongAdder skippedBlendingScans = new LongAdder();
    private final LongAdder terrainSetupNanos = new LongAdder();
    private final LongAdder biomeNanos = new LongAdder();
    private final LongAdder noiseNanos = new LongAdder();
    private final LongAdder surfaceNanos = new LongAdder();
    private final LongAdder terrainChunks = new LongAdder();
    private final LongAdder encodeNanos = new LongAdder();
    private final LongAdder encodedChunks = new LongAdder();
    private final LongAdder spawnedEntities = new LongAdder();

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * Uses offsets from the grid origin, so it answers for the whole padded grid, not the core,
     * and doesn't look at whether the grid was disposed.
     */
    public boolean isInsideGrid(int chunkX, int chunkZ) {
        int gx = chunkX - gridMinChunkX;
        int gz = chunkZ - gridMinChunkZ;

        return gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ;
    }

    /** True if every chunk of the cache is this grid's own chunk or fallback chunk. */
    public boolean ownsRegionCache(List<ChunkAccess> cache) {
        // An empty list proves nothing and a disposed grid owns nothing, so both cases return
        // false.
        if (cache.isEmpty() || chunks == null) {
            return false;
        }

        for (ChunkAccess chunk : cache) {
            ChunkPos pos = chunk.m_7697_();
            ChunkAccess owned = getChunk(pos.f_45578_, pos.f_45579_);
            // Positions outside the grid resolve to fallback chunks.
            if (owned == null) {
                owned = fallbackChunks.get(pos.m_45588_());
            }

            // The comparison is by reference: a different chunk object at the same position, such
            // as one from another grid, makes the whole cache foreign.
            if (chunk != owned) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when this neighborhood is entirely fresh, so the blending scan can
     * be skipped. Counts the skipped scans.
     */
    public boolean canSkipBlendingScan(List<ChunkAccess> regionCache, ChunkPos center, int radius) {
        // The lookup handed to FreshChunkBlending returns the grid chunk or an existing fallback
        // and never creates one. A position outside the grid that was never requested therefore
        // comes back null.
        boolean fresh = chunks != null
                && FreshChunkBlending.canSkip(regionCache, center, radius,
                        (x, z) -> {
                    ChunkAccess chunk = getChunk(x, z);
                    return chunk != null ? chunk : fallbackChunks.get(ChunkPos.m_45589_(x, z));
                });

        if (fresh) {
            // Only successful skips are counted; the total appears in both branches of
            // getTerrainDiagnostics.
            skippedBlendingScans.increment();
        }

        return fresh;
    }

    /** Cumulative Stage 2 timings per chunk; only recorded by the fused terrain path. */
    public String getTerrainDiagnostics() {
        // With no fused chunks recorded, the per-stage timers are all zero, so only the skip count
        // is reported. Otherwise divisor turns summed nanoseconds into milliseconds per chunk:
        // 2,000,000,000 ns of noise over 100 chunks gives 2e9 / (100 * 1e6) = 20.00ms.
        long count = terrainChunks.sum();
        if (count == 0) {
            return "Stage 2 used Minecraft's per-status pipeline | Skipped disk blending queries: "
                    + skippedBlendingScans.sum();
        }

        double divisor = count * 1_000_000d;

        return String.format(Locale.ROOT,
                "Stage 2 worker time/chunk: setup=%.2fms, biomes=%.2fms, noise=%.2fms, surface=%.2fms | Skipped disk blending queries: %d",
                terrainSetupNanos.sum() / divisor,
                biomeNanos.sum() / divisor,
                noiseNanos.sum() / divisor,
                surfaceNanos.sum() / divisor,
                skippedBlendingScans.sum());
    }

    /**
     * Real in-memory chunk inside the grid; otherwise a shared fallback chunk
     * with full status, created on first use.
     */
    public ChunkAccess getChunkOrFallback(int worldChunkX, int worldChunkZ) {
        ProtoChunk c = getChunk(worldChunkX, worldChunkZ);
        if (c != null) {
            return c;
        }
        long key = ChunkPos.m_45589_(worldChunkX, worldChunkZ);
        // computeIfAbsent keeps exactly one fallback per packed position even under concurrent
        // requests. Every caller therefore shares one object, which lets ownsRegionCache compare
        // by reference. No generation runs on a fallback; it is only created with the level's
        // biome registry and marked with status f_62326_.
        return fallbackChunks.computeIfAbsent(key, k -> {
            ProtoChunk fallback = new ProtoChunk(new ChunkPos(worldChunkX, worldChunkZ),
                    UpgradeData.f_63320_, level,
                    level.m_9598_().m_175515_(Registries.f_256952_), null);
            fallback.m_7150_(ChunkStatus.f_62326_);

            return fallback;
        });
    }

    /**
     * @param minBlockX core region min block X
     * @param minBlockZ core region min block Z
     * @param coreChunksX core region width in chunks along X
     * @param coreChunksZ core region width in chunks along Z
     */
    public InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ,
            int coreChunksX, int coreChunksZ, boolean fusedTerrain, boolean parallelSteps) {
        this.level = level;
        this.generator = level.m_7726_().m_8481_();
        this.templateManager = level.m_215082_();
        this.lightEngine = level.m_7726_().m_7827_();
        // The getter completes at once with the chunk it was given, so any status that asks for a
        // full chunk gets the proto chunk back without loading anything.
        this.fullChunkGetter = c -> CompletableFuture.completedFuture(Either.left(c));
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        this.parallelFeatures = parallelSteps;

        // Math.floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 and block
        // -17 to chunk -2; plain division would give 0 and -1.
        this.coreMinChunkX = Math.floorDiv(minBlockX, 16);
        this.coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
        this.coreChunksX = coreChunksX;
        this.coreChunksZ = coreChunksZ;
        // The origin shifts by PADDING (9) on each side. With core origin chunk (10, 20) and a 4
        // by 4 core, the grid spans chunks 1..22 on X and 11..32 on Z.
        this.gridMinChunkX = coreMinChunkX - PADDING;
        this.gridMinChunkZ = coreMinChunkZ - PADDING;
        this.gridChunksX = coreChunksX + 2 * PADDING;
        this.gridChunksZ = coreChunksZ + 2 * PADDING;

        this.chunks = new ProtoChunk[gridChunksX][gridChunksZ];

        // Every grid position gets its own ProtoChunk up front, so getChunk never returns null
        // inside the grid before dispose, and memory scales with the whole padded area.
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                int worldChunkX = gridMinChunkX + gx;
                int worldChunkZ = gridMinChunkZ + gz;
                chunks[gx][gz] = new ProtoChunk(
                        new ChunkPos(worldChunkX, worldChunkZ),
                        UpgradeData.f_63320_,
                        level,
                        biomeRegistry,
                        null);
            }
        }
    }

    /**
     * Retrieves a chunk from the grid, or null if the chunk is outside the padded grid or disposed.
     */
    public ProtoChunk getChunk(int worldChunkX, int worldChunkZ) {
        // Bounds are checked before the array is touched, and the chunks null test covers a
        // disposed grid. Negative offsets come from positions west or north of the grid origin.
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        if (gx < 0 || gx >= gridChunksX || gz < 0 || gz >= gridChunksZ || chunks == null) {
            return null;
        }

        return chunks[gx][gz];
    }

    /**
     * Builds the region cache for the chunk at {@code (worldChunkX, worldChunkZ)}
     * out of the grid's chunks within {@code radius}, row by row along Z.
     *
     * @throws IllegalStateException if any required neighbor is outside the grid
     */
    public List<ChunkAccess> getNeighborhoodCache(int worldChunkX, int worldChunkZ, int radius) {
        // The list holds (2r+1)^2 chunks, so radius 8 gives 289. Z is the outer loop and X the
        // inner, which puts the neighbor at (dx, dz) at index (dz + r) * (2r + 1) + (dx + r). A
        // neighbor outside the padded grid throws rather than leaving a gap, so callers must keep
        // center plus radius inside the grid.
        int size = (2 * radius + 1) * (2 * radius + 1);
        List<ChunkAccess> cache = new ArrayList<>(size);

        for (int cz = worldChunkZ - radius; cz <= worldChunkZ + radius; cz++) {
            for (int cx = worldChunkX - radius; cx <= worldChunkX + radius; cx++) {
                ProtoChunk c = getChunk(cx, cz);
                if (c == null) {
                    throw new IllegalStateException(
                            String.format("Missing neighbor chunk at [%d, %d] in grid cache", cx, cz));
                }

                cache.add(c);
            }
        }

        return cache;
    }

    /** Total chunks in the padded grid (core plus halo). */
    public int getGridTotalChunks() {
        // Example: a 4 by 4 core gives 22 * 22 = 484.
        return gridChunksX * gridChunksZ;
    }

    /** Chunks in the core plus its one-chunk terrain ring. */
    public int getPaddedChunksCount() {
        // The hard-coded 2 is TERRAIN_HALO on both sides of each axis. This is the same rectangle
        // the terrain range spans, so a 4 by 4 core gives 6 * 6 = 36.
        return (coreChunksX + 2) * (coreChunksZ + 2);
    }

    /** Progress unit total for the structure layer. */
    public int getStructureStageChunks() {
        // Matches the progress units of the STRUCTURES layer. There is one unit per grid chunk for
        // the first status plus one per terrain-range chunk for the reference status, so a 4 by 4
        // core gives 484 + 36 = 520.
        return getGridTotalChunks() + getPaddedChunksCount();
    }

    /** Number of chunks in the core area. */
    public int getCoreTotalChunks() {
        return coreChunksX * coreChunksZ;
    }

    /** Packed positions of the core chunks. */
    public long[] getCorePositions() {
        // X is the outer loop here, so positions run column by column. getTerrainPositions runs
        // row by row instead. Spawn, encoding and the feature groups all inherit this order.
        long[] positions = new long[coreChunksX * coreChunksZ];
        int index = 0;
        for (int cx = coreMinChunkX; cx < coreMinChunkX + coreChunksX; cx++) {
            for (int cz = coreMinChunkZ; cz < coreMinChunkZ + coreChunksZ; cz++) {
                positions[index++] = ChunkPos.m_45589_(cx, cz);
            }
        }

        return positions;
    }

    /** Turns parallel features on or off; they stay off unless parallel steps are enabled. */
    public void setParallelFeatures(boolean parallel) {
        // Switching on takes effect only while parallelSteps is on; switching off always takes
        // effect.
        parallelFeatures = parallel && parallelSteps;
    }

    private CompletableFuture<?> generateOnPool(ChunkStatus status,
            ExecutorService workerPool, List<ChunkAccess> cache) {
        // Uses parallelSteps to choose the starting thread, whereas the features path passes
        // parallelFeatures.
        return generateOnPool(status, workerPool, cache, parallelSteps);
    }

    /**
     * Runs one status on the worker pool.
     *
     * @param parallel false starts the status on the calling thread
     */
    private CompletableFuture<?> generateOnPool(ChunkStatus status,
            ExecutorService workerPool, List<ChunkAccess> cache, boolean parallel) {
        // Without parallel, the status call itself runs on the calling thread until it returns its
        // future.
        if (!parallel) {
            return status.m_280308_(workerPool, level, generator, templateManager,
                    lightEngine, fullChunkGetter, cache);
        }

        // supplyAsync yields a future of the status's own future. thenCompose(Function.identity())
        // flattens it, so the result completes when the status completes, not when the status was
        // merely started.
        return CompletableFuture
                .supplyAsync(() -> status.m_280308_(workerPool, level, generator,
                        templateManager, lightEngine, fullChunkGetter, cache), workerPool)
                .thenCompose(Function.identity());
    }

    /**
     * Runs one grid-wide layer to completion before returning. Features and
     * lighting must go through {@link #executePhased}.
     */
    public void executeLayer(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        // Each branch joins all of its futures before returning, so a failing status surfaces here
        // as a CompletionException and the next layer never starts on half-done chunks.
        if (layer == ChunkLayer.STRUCTURES) {
            List<CompletableFuture<?>> futures = new ArrayList<>(gridChunksX * gridChunksZ);
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    ProtoChunk chunk = chunks[gx][gz];
                    // The first status runs on every padded grid chunk with a one-chunk cache, so
                    // every chunk that a reference neighborhood can reach has been through it.
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62315_, workerPool, List.of(chunk));
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }

                    futures.add(f);
                }
            }

            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            futures.clear();

            // Structure references read the starts of every chunk in range,
            // so they run only after all starts are done.
            for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
                for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                    // Radius STRUCTURE_REFERENCE_RANGE from a terrain-range chunk reaches exactly
                    // the grid edge: terrainMinX minus 8 is coreMinChunkX - 9, which equals
                    // gridMinChunkX, so the cache never leaves the grid.
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, STRUCTURE_REFERENCE_RANGE);
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62316_, workerPool, cache);
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }

                    futures.add(f);
                }
            }

            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Chunks outside the terrain range get the structure references
            // status too, so the whole grid is at the same status.
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    // m_7150_ only marks the status without running it, and the m_62427_ check
                    // leaves alone the chunks that already ran it. Only the terrain range actually
                    // computes references.
                    if (!chunks[gx][gz].m_6415_().m_62427_(ChunkStatus.f_62316_)) {
                        chunks[gx][gz].m_7150_(ChunkStatus.f_62316_);
                    }
                }
            }

            return;
        }

        int minX = terrainMinX();
        int maxX = terrainMaxX();
        int minZ = terrainMinZ();
        int maxZ = terrainMaxZ();

        if (layer == ChunkLayer.TERRAIN_PIPELINE) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            // The invoker cast needs a NoiseBasedChunkGenerator. With any other generator, or with
            // fusedTerrain off, the else branch chains the three statuses per chunk instead.
            if (fusedTerrain && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                // Biomes, noise and surface are run directly on the generator
                // instead of through the three statuses.
                NoiseBasedChunkGeneratorInvoker invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
                // Random state, structure manager and noise settings are read once, on the calling
                // thread, and shared by every task of the layer.
                RandomState randomState = level.m_7726_().m_214994_();
                StructureManager structureManager = level.m_215010_();
                NoiseSettings noiseSettings = noiseGen.m_224341_().m_203334_().f_64439_();

                // regions and biomesDone are indexed by offset from the terrain minimum, the same
                // indices the dependency gathering below uses.
                int sizeX = maxX - minX + 1;
                int sizeZ = maxZ - minZ + 1;
                TerrainRegion[][] regions = new TerrainRegion[sizeX][sizeZ];
                CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        final int x = cx;
                        final int z = cz;
                        ProtoChunk chunk = getChunk(x, z);
                        if (chunk == null) {
                            continue;
                        }

                        final int ix = x - minX;
                        final int iz = z - minZ;
                        // All biome tasks are submitted before any noise task is built, so every
                        // biomesDone slot of the terrain range exists by the time dependencies are
                        // gathered.
                        biomesDone[ix][iz] = CompletableFuture.runAsync(() -> {
                            try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                                long partStart = System.nanoTime();
                                // The neighborhood uses the radius of status f_62319_, the last of
                                // the three fused steps, so the one region built here serves
                                // biomes, noise and surface.
                                List<ChunkAccess> cache = getNeighborhoodCache(x, z, ChunkStatus.f_62319_.m_62488_());
                                WorldGenRegion region = new WorldGenRegion(level, cache, ChunkStatus.f_62319_, 0);
                                TerrainRegion terrain = new TerrainRegion(
                                        region,
                                        Blender.m_190202_(region),
                                        structureManager.m_220468_(region));
                                // Each task writes only its own slot. The noise task reads that
                                // slot only after this future has completed, and that completion
                                // orders the write before the read.
                                regions[ix][iz] = terrain;
                                terrainSetupNanos.add(System.nanoTime() - partStart);

                                partStart = System.nanoTime();
                                invoker.callDoCreateBiomes(terrain.blender(), randomState,
                                        terrain.structureManager(), chunk);
                                // Statuses are set by hand after each direct call because the
                                // status pipeline that would set them is bypassed.
                                chunk.m_7150_(ChunkStatus.f_62317_);
                                biomeNanos.add(System.nanoTime() - partStart);
                            }
                        }, workerPool);
                    }
                }

                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        ProtoChunk chunk = getChunk(cx, cz);
                        if (chunk == null) {
                            continue;
                        }

                        final int ix = cx - minX;
                        final int iz = cz - minZ;
                        List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                        // Collects up to nine biome futures from the 3x3 block around the chunk,
                        // clipped to the terrain range. A chunk on the range edge has six and a
                        // corner chunk has four.
                        for (int dz = -1; dz <= 1; dz++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                int nx = ix + dx;
                                int nz = iz + dz;
                                if (nx >= 0 && nz >= 0 && nx < sizeX && nz < sizeZ
                                        && biomesDone[nx][nz] != null) {
                                    neighbors.add(biomesDone[nx][nz]);
                                }
                            }
                        }

                        // Unless biomes are required around the chunk first,
                        // noise and surface wait only for the chunk's own biomes.
                        if (!biomesBeforeSurface) {
                            // This cuts the list back to the chunk's own biome future. That future
                            // is always present, because every non-null chunk in the range got
                            // one.
                            neighbors.removeIf(
                                    n -> n != biomesDone[ix][iz]);
                        }

                        CompletableFuture<?> f = CompletableFuture.allOf(
                                neighbors.toArray(new CompletableFuture[0]))
                                .thenRunAsync(() -> {
                                    try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                                        TerrainRegion terrain = regions[ix][iz];
                                        // minCellY and cellCountY come from the settings clamped
                                        // to this chunk through Mth.m_14042_ and m_189212_. They
                                        // are recomputed per chunk because the clamp takes the
                                        // chunk.
                                        NoiseSettings clamped = noiseSettings.m_224530_(chunk.m_183618_());
                                        int minCellY = Mth.m_14042_(clamped.f_158688_(), clamped.m_189212_());
                                        int cellCountY = Mth.m_14042_(clamped.f_64508_(), clamped.m_189212_());
                                        long partStart = System.nanoTime();
                                        invoker.callDoFill(terrain.blender(), terrain.structureManager(),
                                                randomState, chunk, minCellY, cellCountY);
                                        chunk.m_7150_(ChunkStatus.f_62318_);
                                        noiseNanos.add(System.nanoTime() - partStart);

                                        partStart = System.nanoTime();
                                        // Surface reads through the WorldGenRegion built in the
                                        // biome step, which spans the f_62319_ radius around the
                                        // chunk.
                                        noiseGen.m_214194_(terrain.region(), terrain.structureManager(),
                                                randomState, chunk);
                                        chunk.m_7150_(ChunkStatus.f_62319_);
                                        surfaceNanos.add(System.nanoTime() - partStart);
                                        // Only this path increments terrainChunks, and that is
                                        // what makes getTerrainDiagnostics print per-stage times.
                                        terrainChunks.increment();
                                    }
                                }, workerPool);
                        // The progress callback runs once per chunk, after both noise and surface.
                        futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                    }
                }
            } else {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        // Here each chunk's three statuses run strictly in sequence, but chunks
                        // aren't ordered against one another. All three calls share one cache of
                        // radius f_62319_.m_62488_(), and they start on the calling thread rather
                        // than through generateOnPool.
                        List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62319_.m_62488_());
                        CompletableFuture<?> f = ChunkStatus.f_62317_
                                .m_280308_(workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache)
                                .thenCompose(previous -> ChunkStatus.f_62318_.m_280308_(
                                        workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache))
                                .thenCompose(previous -> ChunkStatus.f_62319_.m_280308_(
                                        workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache));
                        if (onChunkDone != null) {
                            f = f.thenRun(onChunkDone);
                        }

                        futures.add(f);
                    }
                }
            }

            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return;
        }

        if (layer == ChunkLayer.CARVERS) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    // Each terrain-range chunk runs status f_62320_ with a neighborhood of that
                    // status's radius. Chunks run in parallel with no ordering between them.
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62320_.m_62488_());
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62320_, workerPool, cache);
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }

                    futures.add(f);
                }
            }

            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return;
        }

        // FEATURES, LIGHTING and any other layer end up here.
        throw new IllegalArgumentException("Layer " + layer + " must be executed with executePhased()");
    }

    /**
     * Core bounds are half-open: coreMin is inclusive and coreMin + size is exclusive.
     */
    private boolean isCore(int chunkX, int chunkZ) {
        return chunkX >= coreMinChunkX && chunkX < coreMinChunkX + coreChunksX
                && chunkZ >= coreMinChunkZ && chunkZ < coreMinChunkZ + coreChunksZ;
    }

    /**
     * Replaces the blocks of a core chunk with saved data while retaining the
     * generated biomes, and marks it as having its features done. Heightmaps
     * the saved data lacks are rebuilt from the new blocks.
     */
    public void adoptSaved(long packed, SeamWrites.Final saved) {
        ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
        // Each new section takes over the old section's m_187996_ container, so only block states
        // are replaced. saved.states() needs at least as many entries as the chunk has sections.
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            // Copy so the saved containers stay unmodified.
            sections[i] = new LevelChunkSection(
                    SeamWrites.writableCopy(saved.states()[i]),
                    sections[i].m_187996_());
        }

        // A type missing from the saved data first gets a blank Heightmap's raw array so every
        // type is set. All missing types are then recomputed together in one Heightmap.m_64256_
        // pass over the new blocks. Saved arrays are cloned, so later updates never write into the
        // saved data.
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : Heightmap.Types.values()) {
            long[] data = saved.heightmaps().get(type);
            if (data != null) {
                chunk.m_6511_(type, data.clone());
            } else {
                chunk.m_6511_(type, new Heightmap(chunk, type).m_64239_());
                missing.add(type);
            }
        }

        if (!missing.isEmpty()) {
            Heightmap.m_64256_(chunk, missing);
        }

        // Apply the merged writes to the heightmaps the features status tracks.
        for (SeamWrites.Write write : saved.merged()) {
            for (Heightmap.Types type : ChunkStatus.f_62322_.m_62500_()) {
                chunk.m_6005_(type).m_64249_(
                        write.x() & 15, write.y(), write.z() & 15, write.after());
            }
        }

        // Marking status f_62322_ lets later steps treat the chunk as past features without
        // running features on it.
        chunk.m_7150_(ChunkStatus.f_62322_);
    }

    /** {@link #isCore(int, int)} for packed positions. */
    boolean isCore(long packed) {
        // The packed key is split into X and Z the same way as everywhere else in this class.
        return isCore(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
    }

    public long[] getTerrainPositions() {
        // Z is the outer loop, so positions run row by row along X. The length is the terrain
        // range's area, (coreChunksX + 2) * (coreChunksZ + 2).
        long[] positions = new long[(terrainMaxX() - terrainMinX() + 1)
                * (terrainMaxZ() - terrainMinZ() + 1)];
        int index = 0;
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                positions[index++] = ChunkPos.m_45589_(cx, cz);
            }
        }

        return positions;
    }

    /** The core chunks whose {@code features} step is skipped. */
    private LongSet featureSkip = LongSets.EMPTY_SET;

    /**
     * The set is held by reference and read by every feature schedule, so it should stay unchanged
     * while features run. The default empty set skips nothing.
     */
    public void setFeatureSkip(LongSet chunks) {
        this.featureSkip = chunks;
    }

    /**
     * Optional grouping for the feature schedule. When set, groups run one
     * after another in id order, negative ids are skipped, and each group runs
     * in spacing-3 phases.
     */
    static volatile IntBinaryOperator featureGroups;

    /**
     * Encodes the given chunks, in their current state, as framed region
     * entries on the worker pool.
     */
    public List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions,
            ExecutorService workerPool) {
        // Unlike encodeForSaving, this leaves status, pending block entities and the entity list
        // as they are and adds no heightmaps, so chunks are written exactly as the serializer sees
        // them.
        RegionFileVersion version = RegionFileVersion.f_63744_;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        LongIterator iterator = positions.iterator();
        while (iterator.hasNext()) {
            // Chunks are looked up on the calling thread; only serialization and framing run on
            // the pool.
            long packed = iterator.nextLong();
            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
            futures.add(CompletableFuture.supplyAsync(() -> {
                CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
                // The frame is created with m_63755_ of the version, and the NBT goes through the
                // stream that m_63762_ wraps around it. try-with-resources closes that stream
                // before frame() is read.
                FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
                try (DataOutputStream stream = new DataOutputStream(
                        version.m_63762_(framed))) {
                    NbtIo.m_128941_(tag, stream);
                } catch (IOException e) {
                    // A checked IOException can't leave the supplier, so it is rewrapped unchecked
                    // with the chunk position. The join below then throws it inside a
                    // CompletionException.
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.m_7697_().f_45578_,
                            chunk.m_7697_().f_45579_),
                            e);
                }

                return new WorldChunkIO.EncodedChunk(chunk.m_7697_(), framed.frame());
            }, workerPool));
        }

        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        // Joining in submission order keeps the results in iterator order, whatever order the
        // tasks finish in.
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }

        return encoded;
    }

    /** Block states of the halo chunks captured by {@link #snapshotHalo}, keyed by packed position. */
    private Map<Long, PalettedContainer<BlockState>[]> haloSnapshot;

    /**
     * Copies the block states of the terrain ring and of the kept core chunks
     * so later writes into them can be diffed.
     *
     * @param keptCore packed core positions to snapshot as well
     */
    public void snapshotHalo(LongSet keptCore) {
        // Each call replaces any earlier snapshot. Core chunks are left out unless listed in
        // keptCore, so only the terrain ring plus the kept core chunks get diffed later.
        haloSnapshot = new HashMap<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (isCore(cx, cz) && !keptCore.contains(ChunkPos.m_45589_(cx, cz))) {
                    continue;
                }

                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk == null) {
                    continue;
                }

                LevelChunkSection[] sections = chunk.m_7103_();
                @SuppressWarnings("unchecked")
                PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
                for (int i = 0; i < sections.length; i++) {
                    // The copy holds the blocks as they are now. collectHaloWrites later compares
                    // the live sections against it.
                    copy[i] = sections[i].m_63019_().m_199931_();
                }

                haloSnapshot.put(ChunkPos.m_45589_(cx, cz), copy);
            }
        }
    }

    /** Diffs the halo snapshot against the grid and consumes it. */
    public Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService workerPool) {
        Map<Long, List<SeamWrites.Write>> writes = new ConcurrentHashMap<>();
        // Without a snapshot, which includes any call after a previous collect, the result is an
        // empty map.
        if (haloSnapshot == null) {
            return writes;
        }

        List<CompletableFuture<?>> futures = new ArrayList<>(haloSnapshot.size());
        for (Map.Entry<Long, PalettedContainer<BlockState>[]> entry : haloSnapshot.entrySet()) {
            // One diff task runs per snapshotted chunk and writes into the concurrent map. Chunks
            // with no change get no entry.
            futures.add(CompletableFuture.runAsync(() -> {
                List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
                if (!changed.isEmpty()) {
                    writes.put(entry.getKey(), changed);
                }
            }, workerPool));
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Dropping the snapshot releases the copied containers, and the next call returns empty
        // until snapshotHalo runs again.
        haloSnapshot = null;

        return writes;
    }

    private List<SeamWrites.Write> diffHalo(long packed, PalettedContainer<BlockState>[] before) {
        ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
        int minX = ChunkPos.m_45592_(packed) << 4;
        int minZ = ChunkPos.m_45602_(packed) << 4;
        LevelChunkSection[] sections = chunk.m_7103_();
        List<SeamWrites.Write> writes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<BlockState> after = sections[i].m_63019_();
            // Section index i becomes its section Y through m_151568_, and the shift by 4 gives
            // the block Y of the section's bottom: section Y -4 starts at block -64.
            int baseY = chunk.m_151568_(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState now = after.m_63087_(x, y, z);
                        BlockState was = before[i].m_63087_(x, y, z);
                        // States are compared by reference. A block set again to the same state
                        // isn't recorded; any other replacement is.
                        if (now == was) {
                            continue;
                        }

                        pos.m_122178_(minX + x, baseY + y, minZ + z);
                        // A block entity tag is captured only when the new state reports one
                        // through m_155947_, and it is read from the chunk at that position.
                        CompoundTag blockEntity = now.m_155947_()
                                ? chunk.m_8051_(pos)
                                : null;
                        writes.add(new SeamWrites.Write(minX + x, baseY + y, minZ + z, was, now, blockEntity));
                    }
                }
            }
        }

        return writes;
    }

    private int terrainMinX() {
        // The terrain range is the core widened by TERRAIN_HALO. Its max bounds are inclusive,
        // which is why the max methods subtract 1.
        return coreMinChunkX - TERRAIN_HALO;
    }

    private int terrainMaxX() {
        return coreMinChunkX + coreChunksX - 1 + TERRAIN_HALO;
    }

    private int terrainMinZ() {
        return coreMinChunkZ - TERRAIN_HALO;
    }

    private int terrainMaxZ() {
        return coreMinChunkZ + coreChunksZ - 1 + TERRAIN_HALO;
    }

    /**
     * Runs a layer over the core chunks in phases: chunks of the same phase are
     * {@code spacing} apart on both axes and run in parallel on
     * {@code workerPool}, and phases run one after another.
     *
     * FEATURES uses spacing 3 (9 phases), LIGHTING spacing 2 (4 phases).
     * Features may instead run by group or by neighbor dependencies.
     */
    public void executePhased(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        // Bounds are inclusive and cover only the core, so neither features nor lighting ever run
        // on ring chunks.
        int minX = coreMinChunkX;
        int maxX = coreMinChunkX + coreChunksX - 1;
        int minZ = coreMinChunkZ;
        int maxZ = coreMinChunkZ + coreChunksZ - 1;

        // Lighting first runs status f_279614_ on every core chunk alone and waits for all of
        // them. The phased lighting below therefore sees every core chunk already past that step.
        if (layer == ChunkLayer.LIGHTING) {
            List<CompletableFuture<?>> initFutures = new ArrayList<>();
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }

                    initFutures.add(ChunkStatus.f_279614_.m_280308_(workerPool, level, generator,
                            templateManager, lightEngine, fullChunkGetter, List.of(chunk)));
                }
            }

            CompletableFuture.allOf(initFutures.toArray(new CompletableFuture[0])).join();
        }

        // Spacing 3 keeps same-phase chunks at least 3 apart on each axis, and spacing 2 keeps
        // them at least 2 apart. Chunks of one phase run together, and a join separates phases.
        final int spacing = (layer == ChunkLayer.FEATURES) ? 3 : 2;

        IntBinaryOperator groups = featureGroups;
        // The volatile field is read once so the decision can't change halfway. Groups take
        // priority over the neighbor schedule and ignore featuresByNeighbors.
        if (layer == ChunkLayer.FEATURES && groups != null) {
            executeFeaturesInGroups(groups, workerPool, onChunkDone);
            return;
        }

        // Parallel features can start each chunk as soon as its earlier-phase
        // neighbors are done, instead of waiting behind a phase barrier.
        if (layer == ChunkLayer.FEATURES && parallelFeatures && featuresByNeighbors) {
            // The neighbor schedule is used only while parallelFeatures is on. With it off, the
            // phased loop below starts features on the calling thread.
            executeFeaturesByNeighbors(workerPool, onChunkDone);
            return;
        }

        for (int phase = 0; phase < spacing * spacing; phase++) {
            List<CompletableFuture<?>> futures = new ArrayList<>();

            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    // Example with spacing 3: chunk (4, -1) has floorMod values 1 and 2, so its
                    // phase is 1 + 3 * 2 = 7.
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }

                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }

                    // The neighborhood is built before the skip check, so even a skipped chunk
                    // needs its full neighborhood inside the grid.
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz,
                            layer == ChunkLayer.FEATURES ? ChunkStatus.f_62322_.m_62488_()
                            : ChunkStatus.f_62323_.m_62488_());

                    if (layer == ChunkLayer.FEATURES) {
                        if (featureSkip.contains(ChunkPos.m_45589_(cx, cz))) {
                            continue;
                        }

                        // Features start on the pool only while parallelFeatures is on. Lighting
                        // below always calls its status directly.
                        CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62322_, workerPool, cache, parallelFeatures);
                        if (onChunkDone != null) {
                            f = f.thenRun(onChunkDone);
                        }

                        futures.add(f);
                    } else if (layer == ChunkLayer.LIGHTING) {
                        CompletableFuture<?> f = ChunkStatus.f_62323_.m_280308_(
                                workerPool, level, generator, templateManager, lightEngine, fullChunkGetter, cache);
                        if (onChunkDone != null) {
                            f = f.thenRun(onChunkDone);
                        }

                        futures.add(f);
                    }
                }
            }

            // This join is the phase barrier: no chunk of the next phase starts until every chunk
            // of this one has finished.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        }
    }

    /**
     * Spacing 3 squared, the number of phases in a 3 by 3 pattern.
     */
    private static final int FEATURE_PHASES = 9;

    /**
     * Runs the feature groups one after another in id order; within a group,
     * chunks run in spacing-3 phases.
     */
    private void executeFeaturesInGroups(IntBinaryOperator groups,
            ExecutorService workerPool, Runnable onChunkDone) {
        // Ids come from evaluating the operator on every core chunk. The TreeSet removes
        // duplicates and sorts ascending, so the lowest id runs first.
        TreeSet<Integer> ids = new TreeSet<>();
        for (long packed : getCorePositions()) {
            ids.add(groups.applyAsInt(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)));
        }

        for (int id : ids) {
            if (id < 0) {
                continue;
            }

            for (int phase = 0; phase < FEATURE_PHASES; phase++) {
                List<CompletableFuture<?>> futures = new ArrayList<>();
                // Each phase rescans all core positions and calls the operator again, so it must
                // return the same id for a chunk every time.
                for (long packed : getCorePositions()) {
                    int cx = ChunkPos.m_45592_(packed);
                    int cz = ChunkPos.m_45602_(packed);
                    if (groups.applyAsInt(cx, cz) != id || phaseOf(cx, cz, 3) != phase) {
                        continue;
                    }

                    if (featureSkip.contains(packed)) {
                        continue;
                    }

                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62322_, workerPool,
                            getNeighborhoodCache(cx, cz, ChunkStatus.f_62322_.m_62488_()), parallelFeatures);
                    futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }

                // Every phase of every group joins before the next one starts, so each group can
                // have up to 9 barriers.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /** Whether parallel features are scheduled by neighbor dependencies. */
    static volatile boolean featuresByNeighbors = true;

    /** Distance within which earlier-phase chunks must finish before a chunk starts. */
    private static final int FEATURE_NEIGHBOR_SPAN = 2;

    /**
     * Dataflow order over a 5x5 window: a chunk waits only on the chunks of
     * strictly earlier phase within that window rather than on the whole
     * previous phase. Every edge points from a lower to a higher phase, so no
     * cycle can form.
     */
    private void executeFeaturesByNeighbors(ExecutorService workerPool, Runnable onChunkDone) {
        final int spacing = 3;
        long stageStart = System.nanoTime();
        // took and done are indexed by offset from the core origin. took stays 0 for skipped or
        // missing chunks.
        long[][] took = new long[coreChunksX][coreChunksZ];
        CompletableFuture<?>[][] done = new CompletableFuture[coreChunksX][coreChunksZ];
        List<CompletableFuture<?>> all = new ArrayList<>(coreChunksX * coreChunksZ);

        // Chunks are visited in phase order, so by the time a chunk is reached, every lower-phase
        // neighbor already has its done future.
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }

                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }

                    if (featureSkip.contains(ChunkPos.m_45589_(cx, cz))) {
                        // A skipped chunk gets a completed future, so any neighbor that lists it
                        // as a dependency doesn't wait on it.
                        done[x][z] = CompletableFuture.completedFuture(null);
                        continue;
                    }

                    List<CompletableFuture<?>> before = new ArrayList<>(16);
                    // Within a 5x5 window, offsets -2..2 are multiples of 3 only at 0, so no other
                    // chunk in the window shares this chunk's phase. Neighbors of higher phase
                    // will wait on this chunk instead.
                    for (int dz = -FEATURE_NEIGHBOR_SPAN; dz <= FEATURE_NEIGHBOR_SPAN; dz++) {
                        for (int dx = -FEATURE_NEIGHBOR_SPAN; dx <= FEATURE_NEIGHBOR_SPAN; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx < 0 || nz < 0 || nx >= coreChunksX || nz >= coreChunksZ) {
                                continue;
                            }

                            // phaseOf takes world coordinates so the pattern matches the phased
                            // loop. A phase-4 chunk waits on neighbors of phases 0 to 3 within two
                            // chunks, not on every phase-3 chunk in the core.
                            if (phaseOf(cx + dx, cz + dz, spacing) < phase && done[nx][nz] != null) {
                                before.add(done[nx][nz]);
                            }
                        }
                    }

                    // The cache is a list of chunk references built now, on the calling thread.
                    // The status still sees whatever neighbors write before it starts.
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62322_.m_62488_());
                    final int ix = x;
                    final int iz = z;
                    CompletableFuture<?> f = CompletableFuture
                            .allOf(before.toArray(new CompletableFuture[0]))
                            .thenApplyAsync(ignored -> {
                                long started = System.nanoTime();
                                try {
                                    return ChunkStatus.f_62322_.m_280308_(workerPool, level, generator,
                                            templateManager, lightEngine, fullChunkGetter, cache);
                                } finally {
                                    took[ix][iz] = System.nanoTime() - started;
                                }
                            }, workerPool)
                            .thenCompose(Function.identity());
                    done[x][z] = f;
                    // onChunkDone is chained onto the entry in all, not onto done, so dependents
                    // never wait on the progress callback.
                    all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
            }
        }

        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();

        // The stats are computed only after every future has joined, so took holds every measured
        // duration.
        featureDiagnostics = featureStats(took, stageStart, spacing);
    }

    private volatile String featureDiagnostics = "";

    public String getFeatureDiagnostics() {
        return featureDiagnostics;
    }

    /**
     * Summarizes a neighbor-ordered feature run: worker utilization, the
     * longest dependency path from the measured durations, and the slowest chunk.
     */
    private String featureStats(long[][] took, long stageStart, int spacing) {
        // Example: 40 s of summed chunk time over a 10 s wall with 8 workers gives 40 / (10 * 8) *
        // 100 = 50% busy.
        double wall = (System.nanoTime() - stageStart) / 1e9;
        long busy = 0;
        long slowest = 0;
        ChunkPos slowestPos = null;
        // Replay the neighbor schedule with the measured durations.
        long[][] finish = new long[coreChunksX][coreChunksZ];
        long longest = 0;
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }

                    // Neighbors of equal or higher phase are skipped, mirroring the dependency
                    // rule. A chunk with no lower-phase neighbor starts at 0.
                    long start = 0;
                    for (int dz = -FEATURE_NEIGHBOR_SPAN; dz <= FEATURE_NEIGHBOR_SPAN; dz++) {
                        for (int dx = -FEATURE_NEIGHBOR_SPAN; dx <= FEATURE_NEIGHBOR_SPAN; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx < 0 || nz < 0 || nx >= coreChunksX || nz >= coreChunksZ
                                    || phaseOf(cx + dx, cz + dz, spacing) >= phase) {
                                continue;
                            }

                            start = Math.max(start, finish[nx][nz]);
                        }
                    }

                    finish[x][z] = start + took[x][z];
                    longest = Math.max(longest, finish[x][z]);
                    busy += took[x][z];
                    // The strict greater-than keeps the first chunk in scan order on ties.
                    // slowestPos stays null if every duration is 0.
                    if (took[x][z] > slowest) {
                        slowest = took[x][z];
                        slowestPos = new ChunkPos(cx, cz);
                    }
                }
            }
        }

        // workerThreads is used only in this ratio. Math.max keeps the divisor at least 1 if it
        // was set to 0 or below.
        int threads = Math.max(1, workerThreads);
        return String.format(Locale.ROOT,
                "features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
                busy / 1e9 / (wall * threads) * 100, threads, longest / 1e9, slowest / 1e9, slowestPos);
    }

    /**
     * Defaults to the processor count. setWorkerThreads lets the ratio use the real pool size.
     */
    private int workerThreads = Runtime.getRuntime().availableProcessors();

    public void setWorkerThreads(int threads) {
        this.workerThreads = threads;
    }

    /**
     * When true, fused noise and surface wait for the biomes of the whole 3x3
     * neighborhood; otherwise only for the chunk's own biomes.
     */
    static volatile boolean biomesBeforeSurface = Boolean.parseBoolean(System.getProperty("fastpregen.biomesBeforeSurface", "true"));

    /**
     * Per-chunk state built once in the fused biome step and read by the noise and surface steps
     * of the same chunk.
     */
    private record TerrainRegion(
            WorldGenRegion region,
            Blender blender,
            StructureManager structureManager) {
    }

    /**
     * Phase membership on a spacing-by-spacing grid. Floor modulus keeps the
     * residues correct for negative chunk coordinates.
     */
    static int phaseOf(int chunkX, int chunkZ, int spacing) {
        // Example with spacing 3 and chunk (-1, 4): floorMod(-1, 3) = 2 and floorMod(4, 3) = 1, so
        // the phase is 2 + 3 * 1 = 5. Plain % would give -1 and phase 2. Results range from 0 to
        // spacing squared minus 1.
        return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
    }

    /**
     * Runs the spawn status on every core chunk not in {@code skip} and counts
     * the entities it adds.
     *
     * @param onChunkDone progress callback, invoked from the worker pool
     */
    public void executeSpawn(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }

            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
            // The spawn status runs with a one-chunk cache, and chunks aren't ordered against each
            // other. The count is the size of the chunk's m_63293_ list once the status completes.
            CompletableFuture<?> f = ChunkStatus.f_62324_.m_280308_(workerPool, level, generator,
                    templateManager, lightEngine, fullChunkGetter, List.of(chunk))
                    .thenRun(() -> spawnedEntities.add(chunk.m_63293_().size()));
            if (onChunkDone != null) {
                f = f.thenRun(onChunkDone);
            }

            futures.add(f);
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    public long getSpawnedEntities() {
        return spawnedEntities.sum();
    }

    /**
     * Serializes the core chunks not in {@code skip} into framed, compressed
     * region entries on the worker pool, returned in core-position order.
     *
     * @param onChunkDone progress callback, invoked from the worker pool
     */
    public List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        RegionFileVersion version = RegionFileVersion.f_63744_;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }

            // The status is set on the calling thread before the task is queued, so it is already
            // f_62326_ when the serializer reads it.
            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));

            // Saved with full status.
            chunk.m_7150_(ChunkStatus.f_62326_);

            // Each task promotes placeholders, serializes, adds heightmaps and entities, then
            // frames the result. The timing covers all of these steps.
            futures.add(CompletableFuture.supplyAsync(() -> {
                long started = System.nanoTime();
                // Replace DUMMY block entity placeholders before serializing.
                promoteDummyBlockEntities(chunk);
                CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);

                // Add the chunk's heightmaps to the serialized ones, except the
                // types whose flag excludes them.
                CompoundTag heightmaps = tag.m_128469_("Heightmaps");
                // Each heightmap the chunk holds is written under its type's m_64294_ name,
                // replacing any entry the serializer wrote for that name. Types whose m_64298_ is
                // true are left as serialized.
                for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
                    if (!entry.getKey().m_64298_()) {
                        heightmaps.m_128365_(entry.getKey().m_64294_(),
                                new LongArrayTag(entry.getValue().m_64239_()));
                    }
                }
                tag.m_128365_("Heightmaps", heightmaps);

                // Entities added by the spawn status are stored under "entities".
                if (!chunk.m_63293_().isEmpty()) {
                    ListTag entities = new ListTag();
                    entities.addAll(chunk.m_63293_());
                    tag.m_128365_("entities", entities);
                }

                FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
                try (DataOutputStream stream = new DataOutputStream(version.m_63762_(framed))) {
                    NbtIo.m_128941_(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_), e);
                }

                encodeNanos.add(System.nanoTime() - started);
                encodedChunks.increment();

                // Progress is reported from the worker thread after encoding, so the callback can
                // run on several threads at once.
                if (onChunkDone != null) {
                    onChunkDone.run();
                }

                return new WorldChunkIO.EncodedChunk(chunk.m_7697_(), framed.frame());
            }, workerPool));
        }

        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        // Joining in submission order returns results in getCorePositions order, minus skipped
        // chunks. The first failed task throws out of this loop.
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }

        return encoded;
    }

    /**
     * Replaces pending block entities with id "DUMMY" by real block entities
     * created from the block; where the block can't create one, the pending
     * entry is removed.
     *
     * @return the number of block entities created
     */
    static int promoteDummyBlockEntities(ProtoChunk chunk) {
        int promoted = 0;
        // The pending map is copied first because both branches change it while the loop walks the
        // entries.
        for (Map.Entry<BlockPos, CompoundTag> pending : List.copyOf(chunk.m_63294_().entrySet())) {
            if (!"DUMMY".equals(pending.getValue().m_128461_("id"))) {
                continue;
            }

            BlockPos pos = pending.getKey();
            BlockState state = chunk.m_8055_(pos);
            // A block entity is built only when the state reports one through m_155947_ and its
            // block is an EntityBlock. If not, or if m_142194_ returns null, the pending entry at
            // that position is dropped through m_8114_.
            BlockEntity blockEntity = state.m_155947_() && state.m_60734_() instanceof EntityBlock block
                    ? block.m_142194_(pos, state)
                    : null;
            if (blockEntity != null) {
                chunk.m_142169_(blockEntity);
                promoted++;
            } else {
                chunk.m_8114_(pos);
            }
        }

        return promoted;
    }

    public String getEncodeDiagnostics() {
        long count = encodedChunks.sum();
        if (count == 0) {
            return "Saving: no new chunks to encode.";
        }

        // Example: 500,000,000 ns over 100 chunks gives 500e6 / (100 * 1e6) = 5.00ms per chunk.
        return String.format(Locale.ROOT,
                "Saving worker time/chunk: serialize+deflate=%.2fms",
                encodeNanos.sum() / (count * 1_000_000d));
    }

    /**
     * On the server thread, updates the light engine's chunk status for every
     * grid position that isn't loaded as a chunk, then lets the engine run.
     */
    private void releaseLightData() {
        // Positions are collected now, on the calling thread, and the task captures only them, the
        // level and the engine. The task therefore never reads chunks, which dispose nulls right
        // after this call.
        long[] positions = new long[gridChunksX * gridChunksZ];
        int index = 0;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                positions[index++] = ChunkPos.m_45589_(gridMinChunkX + gx, gridMinChunkZ + gz);
            }
        }

        ServerLevel target = level;
        ThreadedLevelLightEngine engine = lightEngine;
        ThreadedLevelLightEngineInvoker invoker = (ThreadedLevelLightEngineInvoker) engine;
        // The loop and the final engine call run later on the server's executor, not before
        // releaseLightData returns.
        target.m_7654_().execute(() -> {
            ServerChunkCache chunkCache = target.m_7726_();
            for (long packed : positions) {
                int x = ChunkPos.m_45592_(packed);
                int z = ChunkPos.m_45602_(packed);

                // Loaded chunks keep their light data.
                if (chunkCache.m_7131_(x, z) != null) {
                    continue;
                }

                // Called for every grid position, padding included, that no loaded chunk holds.
                invoker.callUpdateChunkStatus(new ChunkPos(x, z));
            }

            engine.m_9409_();
        });
    }

    /** Unregisters the grid and drops all chunk references. */
    public void dispose() {
        // Unregistering comes first, so chunkForWorker and owning stop finding this grid before
        // its chunks are dropped.
        activeGrids.remove(this);
        if (currentGrid == this) {
            currentGrid = null;
        }

        // Light release runs only while chunks is non-null, so a second dispose posts no second
        // task.
        if (chunks != null) {
            releaseLightData();
        }

        fallbackChunks.clear();
        if (chunks != null) {
            for (int gx = 0; gx < gridChunksX; gx++) {
                Arrays.fill(chunks[gx], null);
            }

            // Once chunks is null, getChunk returns null and ownsRegionCache and
            // canSkipBlendingScan return false.
            chunks = null;
        }
    }
}
