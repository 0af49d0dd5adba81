package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The run's record of feature writes that cross tile edges. A tree planted near a tile's edge
 * writes into chunks the tile does not own: a later tile's chunks get those writes before their
 * own features run, chunks already saved get them merged into their region files, and chunks
 * outside the area are saved part-generated with them, for a later run to read back. Finished
 * chunks are kept in memory while they still border an unhandled chunk of the area, so the tile
 * that generates that chunk decorates against what was saved.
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

    /** A finished chunk's blocks per section and raw heightmaps, and the writes merged into it since it was stored. */
    public record Final(PalettedContainer<BlockState>[] states, Map<Heightmap.Types, long[]> heightmaps, List<Write> merged) {
    }

    /** The statuses a chunk is stored at before its caves are carved. */
    private static final Set<String> BEFORE_CARVERS = Set.of("minecraft:empty", "minecraft:structure_starts",
            "minecraft:structure_references", "minecraft:biomes", "minecraft:noise", "minecraft:surface");

    /** A kept final and the section its first states entry holds. */
    private record Kept(Final chunk, int minSection) {
    }

    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();
    /** Handled chunks, mapped to whether this run generated them. */
    private final Long2ObjectOpenHashMap<Boolean> handled = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Kept> finals = new Long2ObjectOpenHashMap<>();
    private final LongSet existing = new LongOpenHashSet();
    private final LongSet joined = new LongOpenHashSet();
    private final LongSet storedRead = new LongOpenHashSet();
    /** The run's area, known from the first routing. */
    private ChunkBatchPlan area;
    private long carriedForward;
    private long mergedBack;
    private long importedWrites;
    private long borderChunksSaved;

    /** The blocks and heightmaps of a stored chunk, or null when its tag can't be decoded. */
    @SuppressWarnings("unchecked")
    public static Final finalFromStored(CompoundTag tag, int minSection, int sections) {
        ListTag sectionList = tag.m_128437_("sections", 10);
        if (sectionList.isEmpty()) {
            return null;
        }
        BlockState air = Blocks.f_50016_.m_49966_();
        PalettedContainer<BlockState>[] states = new PalettedContainer[sections];
        for (int i = 0; i < sections; i++) {
            states[i] = new PalettedContainer<>(Block.f_49791_, air, PalettedContainer.Strategy.f_188137_);
        }
        for (int s = 0; s < sectionList.size(); s++) {
            CompoundTag section = sectionList.m_128728_(s);
            int index = section.m_128451_("Y") - minSection;
            if (index < 0 || index >= sections) {
                continue;
            }
            ListTag palette = section.m_128469_("block_states").m_128437_("palette", 10);
            long[] data = section.m_128469_("block_states").m_128467_("data");
            BlockState[] paletteStates = new BlockState[palette.size()];
            for (int p = 0; p < paletteStates.length; p++) {
                paletteStates[p] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(p));
            }
            if (paletteStates.length == 0) {
                return null;
            }
            if (paletteStates.length == 1 && paletteStates[0] == air) {
                continue;
            }
            // Entries of 4 or more bits, as many as fit a long; none is split between two longs.
            // A palette of one state has no data: every entry is that state.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteStates.length - 1));
            int perLong = 64 / bits;
            if (paletteStates.length > 1 && data.length < (4096 + perLong - 1) / perLong) {
                return null;
            }
            for (int i = 0; i < 4096; i++) {
                int id = paletteStates.length == 1 ? 0 : (int) (data[i / perLong] >>> (i % perLong * bits) & ((1L << bits) - 1));
                if (id >= paletteStates.length) {
                    return null;
                }
                states[index].m_63127_(i & 15, i >> 8, (i >> 4) & 15, paletteStates[id]);
            }
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        CompoundTag stored = tag.m_128469_("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (stored.m_128425_(type.m_64294_(), 12)) {
                heightmaps.put(type, stored.m_128467_(type.m_64294_()));
            }
        }
        return new Final(states, heightmaps, new ArrayList<>());
    }

    /**
     * The blocks in which a stored part-generated chunk differs from the same chunk freshly
     * generated up to its caves: the writes an earlier run's features left there. A chunk stored
     * before its caves lacks generation steps rather than holding writes, so it gives none.
     */
    public static List<Write> diffStored(CompoundTag tag, ProtoChunk generating) {
        Final stored = BEFORE_CARVERS.contains(tag.m_128461_("Status")) ? null
                : finalFromStored(tag, generating.m_151560_(), generating.m_151559_());
        List<Write> writes = new ArrayList<>();
        if (stored == null) {
            return writes;
        }
        Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        ListTag storedEntities = tag.m_128437_("block_entities", 10);
        for (int i = 0; i < storedEntities.size(); i++) {
            CompoundTag entity = storedEntities.m_128728_(i);
            blockEntities.put(new BlockPos(entity.m_128451_("x"), entity.m_128451_("y"), entity.m_128451_("z")), entity);
        }
        ChunkPos pos = generating.m_7697_();
        LevelChunkSection[] sections = generating.m_7103_();
        for (int s = 0; s < sections.length; s++) {
            int baseY = generating.m_151568_(s) << 4;
            for (int i = 0; i < 4096; i++) {
                BlockState now = sections[s].m_63019_().m_63087_(i & 15, i >> 8, (i >> 4) & 15);
                BlockState was = stored.states()[s].m_63087_(i & 15, i >> 8, (i >> 4) & 15);
                if (now != was) {
                    int x = pos.m_45604_() + (i & 15);
                    int y = baseY + (i >> 8);
                    int z = pos.m_45605_() + ((i >> 4) & 15);
                    writes.add(new Write(x, y, z, now, was, was.m_155947_() ? blockEntities.get(new BlockPos(x, y, z)) : null));
                }
            }
        }
        return writes;
    }

    public static PalettedContainer<BlockState> writableCopy(PalettedContainer<BlockState> container) {
        return container.m_199931_();
    }

    /** Puts writes, blocks and their block entities, into a chunk; its heightmaps follow. */
    public static void applyToGenerating(ChunkAccess chunk, List<Write> writes) {
        for (Write write : writes) {
            chunk.m_6978_(new BlockPos(write.x(), write.y(), write.z()), write.after(), false);
            if (write.blockEntity() != null) {
                chunk.m_5604_(write.blockEntity());
            }
        }
    }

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

    /** Whether a later tile of the run generates the chunk and so applies its pending writes. */
    public synchronized boolean isMergeable(long pos) {
        return area != null && area.containsChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)) && !handled.containsKey(pos);
    }

    public synchronized void markHandled(long pos, boolean generatedHere) {
        handled.put(pos, Boolean.valueOf(generatedHere));
    }

    public synchronized boolean isHandled(long pos) {
        return handled.containsKey(pos);
    }

    /** Marks a chunk found stored at full status, whose new writes are merged into its region file. */
    public synchronized void markExisting(long pos) {
        existing.add(pos);
    }

    public synchronized void keepFinal(long pos, Final kept, int minSection) {
        finals.put(pos, new Kept(kept, minSection));
    }

    /** Keeps a copy of a chunk this run generated. */
    @SuppressWarnings("unchecked")
    public synchronized void keepFinal(long pos, ProtoChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        PalettedContainer<BlockState>[] states = new PalettedContainer[sections.length];
        for (int i = 0; i < sections.length; i++) {
            states[i] = sections[i].m_63019_().m_199931_();
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
            heightmaps.put(entry.getKey(), entry.getValue().m_64239_().clone());
        }
        finals.put(pos, new Kept(new Final(states, heightmaps, new ArrayList<>()), chunk.m_151560_()));
    }

    public synchronized Final finalOf(long pos) {
        Kept kept = finals.get(pos);
        return kept != null ? kept.chunk() : null;
    }

    /** Whether one of the eight chunks around is in the area and not handled yet. */
    public synchronized boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        int x = ChunkPos.m_45592_(pos);
        int z = ChunkPos.m_45602_(pos);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && plan.containsChunk(x + dx, z + dz)
                        && !handled.containsKey(ChunkPos.m_45589_(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops the kept chunks that no unhandled chunk of the area borders any more. */
    public synchronized void pruneFinals(ChunkBatchPlan plan) {
        finals.keySet().removeIf((long pos) -> !hasUnhandledNeighbor(pos, plan));
    }

    /** Adds the writes an earlier run left in a stored part-generated chunk to its pending writes. */
    public synchronized void importStored(long pos, List<Write> writes) {
        if (!writes.isEmpty()) {
            pending.computeIfAbsent(pos, key -> new ArrayList<>()).addAll(writes);
            importedWrites += writes.size();
        }
    }

    public synchronized void markStoredRead(long pos) {
        storedRead.add(pos);
    }

    public synchronized boolean storedWasRead(long pos) {
        return storedRead.contains(pos);
    }

    /**
     * Sends a tile's writes outside its own chunks on: writes into chunks the server holds are
     * left out; writes into chunks handled already or found existing are returned per chunk, to be
     * merged into their region files, and applied to their kept finals; the rest wait.
     */
    public synchronized Map<Long, List<Write>> route(Map<Long, List<Write>> haloWrites, ChunkBatchPlan plan, LongPredicate held) {
        area = plan;
        Map<Long, List<Write>> intoSaved = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : haloWrites.entrySet()) {
            long pos = entry.getKey();
            List<Write> writes = entry.getValue();
            if (held.test(pos)) {
                continue;
            }
            if (!handled.containsKey(pos) && !existing.contains(pos)) {
                pending.computeIfAbsent(pos, key -> new ArrayList<>()).addAll(writes);
                carriedForward += writes.size();
                continue;
            }
            intoSaved.put(pos, writes);
            mergedBack += writes.size();
            if (existing.contains(pos)) {
                joined.add(pos);
            }
            Kept kept = finals.get(pos);
            if (kept != null) {
                for (Write write : writes) {
                    kept.chunk().states()[(write.y() >> 4) - kept.minSection()]
                            .m_63091_(write.x() & 15, write.y() & 15, write.z() & 15, write.after());
                }
                kept.chunk().merged().addAll(writes);
            }
        }
        return intoSaved;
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
        return joined.size();
    }

    public synchronized long importedWrites() {
        return importedWrites;
    }

    public synchronized long borderChunksSaved() {
        return borderChunksSaved;
    }
}
