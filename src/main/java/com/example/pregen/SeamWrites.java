package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The run's record of feature writes that cross tile edges: writes waiting for the chunk they fall
 * in, the chunks already handled, and its counters.
 */
public class SeamWrites {
    /** Whether feature writes that leave a tile are carried to their chunks. */
    public static boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.seamWrites", "true"));
    /** Whether stored neighbours are read back, so features join what is on disk. */
    public static boolean joinStoredChunks = Boolean.parseBoolean(System.getProperty("fastpregen.joinStoredChunks", "true"));
    /** Whether the writes an earlier run left in stored part-generated chunks are read back. */
    public static boolean importStoredChunks = Boolean.parseBoolean(System.getProperty("fastpregen.importStoredChunks", "true"));

    /** One block that a tile's features changed in a chunk they don't own, with its block entity tag. */
    public record Write(int x, int y, int z, BlockState before, BlockState after, CompoundTag blockEntity) {
    }

    /** A finished chunk's blocks and heightmaps, and the writes merged into it since it was stored. */
    public record Final(PalettedContainer<BlockState>[] states, Map<Heightmap.Types, long[]> heightmaps, List<Write> merged) {
    }

    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();
    /** Handled chunks, mapped to whether this run generated them. */
    private final Long2ObjectOpenHashMap<Boolean> handled = new Long2ObjectOpenHashMap<>();
    private final LongSet storedRead = new LongOpenHashSet();
    private long carriedForward;
    private long mergedBack;
    private long joinedExisting;
    private long importedWrites;
    private long borderChunksSaved;

    /** Takes the writes waiting for a chunk; empty when there are none. */
    public synchronized List<Write> take(long pos) {
        List<Write> writes = pending.remove(pos);
        return writes != null ? writes : List.of();
    }

    /** The writes waiting for a chunk, left waiting. */
    public synchronized List<Write> peek(long pos) {
        List<Write> writes = pending.get(pos);
        return writes != null ? List.copyOf(writes) : List.of();
    }

    public synchronized boolean hasPending(long pos) {
        return pending.containsKey(pos);
    }

    public synchronized void markHandled(long pos, boolean generatedHere) {
        handled.put(pos, Boolean.valueOf(generatedHere));
    }

    public synchronized boolean isHandled(long pos) {
        return handled.containsKey(pos);
    }

    public synchronized void markStoredRead(long pos) {
        storedRead.add(pos);
    }

    public synchronized boolean storedWasRead(long pos) {
        return storedRead.contains(pos);
    }

    public synchronized void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    public synchronized long carriedForward() {
        return carriedForward;
    }

    public synchronized long mergedBack() {
        return mergedBack;
    }

    public synchronized long joinedExisting() {
        return joinedExisting;
    }

    public synchronized long importedWrites() {
        return importedWrites;
    }

    public synchronized long borderChunksSaved() {
        return borderChunksSaved;
    }

    public static Final finalFromStored(CompoundTag tag, int minSection, int sections) {
        throw new UnsupportedOperationException("Reading a stored chunk's blocks");
    }

    public static List<Write> diffStored(CompoundTag tag, ProtoChunk generating) {
        throw new UnsupportedOperationException("Reading an earlier run's edge writes");
    }

    public static PalettedContainer<BlockState> writableCopy(PalettedContainer<BlockState> container) {
        throw new UnsupportedOperationException("Copying a stored section");
    }

    public static void applyToGenerating(ChunkAccess chunk, List<Write> writes) {
        throw new UnsupportedOperationException("Applying edge writes");
    }

    public void keepFinal(long pos, Final kept, int minSection) {
        throw new UnsupportedOperationException("Keeping a finished chunk");
    }

    public void keepFinal(long pos, ProtoChunk chunk) {
        throw new UnsupportedOperationException("Keeping a finished chunk");
    }

    public Final finalOf(long pos) {
        return null;
    }

    public boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        throw new UnsupportedOperationException("Finding unhandled neighbours");
    }

    public void pruneFinals(ChunkBatchPlan plan) {
        throw new UnsupportedOperationException("Dropping finished chunks");
    }

    public void markExisting(long pos) {
        throw new UnsupportedOperationException("Joining existing chunks");
    }

    public void importStored(long pos, List<Write> writes) {
        throw new UnsupportedOperationException("Reading an earlier run's edge writes");
    }

    public boolean isMergeable(long pos) {
        throw new UnsupportedOperationException("Merging edges");
    }

    public Map<Long, List<Write>> route(Map<Long, List<Write>> haloWrites, ChunkBatchPlan plan, LongPredicate held) {
        throw new UnsupportedOperationException("Routing edge writes");
    }
}
