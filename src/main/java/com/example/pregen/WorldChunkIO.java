package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Reads and writes a level's region files in Minecraft's format, so the game reads what the run
 * writes: r.&lt;x&gt;.&lt;z&gt;.mca files of 32x32 chunks, an 8 KiB header (a sector offset and
 * count per chunk, then a timestamp per chunk) and 4 KiB sectors, each chunk stored as its frame.
 * All disk work runs on one thread of its own, in the order it was asked for.
 */
public class WorldChunkIO {
    private static final int SECTOR = 4096;
    private static final int HEADER = 2 * SECTOR;

    /** One chunk's region-file frame. */
    public record EncodedChunk(ChunkPos pos, byte[] frame) {
    }

    /** The chunks stored in the region files read: those with data, and those stored at full status. */
    public record StoredChunks(LongSet present, LongSet full) {
        public static final StoredChunks NONE = new StoredChunks(LongSets.EMPTY_SET, LongSets.EMPTY_SET);
    }

    /** Counts of one write, updated while it runs. */
    public static final class WriteResult {
        public volatile int written;
        public volatile int skippedExisting;
        public final int total;
        public final int regions;
        public volatile int regionsDone;
        public volatile long ioNanos;

        WriteResult(int total, int regions) {
            this.total = total;
            this.regions = regions;
        }

        public int processed() {
            return written + skippedExisting;
        }
    }

    /** A write in progress: its live counts and its completion. */
    public record PendingWrite(WriteResult progress, CompletableFuture<WriteResult> done) {
    }

    private final ServerLevel level;
    private final Path regionFolder;
    /** One thread, which ends when it has had no work for a while and starts again with the next. */
    private final ThreadPoolExecutor disk = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "PreGen-IO");
        thread.setDaemon(true);
        return thread;
    });

    private WorldChunkIO(ServerLevel level) {
        disk.allowCoreThreadTimeOut(true);
        this.level = level;
        this.regionFolder = DimensionType.m_196975_(level.m_46472_(),
                level.m_7654_().m_129843_(LevelResource.f_78182_)).resolve("region");
    }

    public static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(level);
    }

    public static boolean isStored(LongSet set, long pos) {
        return set.contains(pos);
    }

    public static boolean isFull(ChunkAccess chunk) {
        return chunk != null && chunk.m_6415_().m_62427_(ChunkStatus.f_62326_);
    }

    private Path regionFile(int regionX, int regionZ) {
        return regionFolder.resolve("r." + regionX + "." + regionZ + ".mca");
    }

    private static int index(long pos) {
        return (ChunkPos.m_45592_(pos) & 31) + (ChunkPos.m_45602_(pos) & 31) * 32;
    }

    /**
     * Reads the headers of the region files that exist among the given packed region positions. A
     * stored chunk that the save file records was saved full by this mod and is not read; any other
     * stored chunk is decoded for its Status. The save file may be null: nothing is recorded.
     */
    public CompletableFuture<StoredChunks> findStoredInRegions(LongSet regions, PreGenSaveFile saveFile) {
        return CompletableFuture.supplyAsync(() -> {
            LongSet present = new LongOpenHashSet();
            LongSet full = new LongOpenHashSet();
            LongIterator iterator = regions.iterator();
            while (iterator.hasNext()) {
                long region = iterator.nextLong();
                Path file = regionFile(ChunkPos.m_45592_(region), ChunkPos.m_45602_(region));
                if (!Files.exists(file)) {
                    continue;
                }
                try (RandomAccessFile data = new RandomAccessFile(file.toFile(), "r")) {
                    ByteBuffer header = readHeader(data);
                    for (int i = 0; i < 1024 && header != null; i++) {
                        int location = header.getInt(4 * i);
                        int x = ChunkPos.m_45592_(region) * 32 + (i & 31);
                        int z = ChunkPos.m_45602_(region) * 32 + (i >> 5);
                        boolean recorded = location != 0 && saveFile != null && saveFile.isDone(x, z);
                        byte[] frame = location == 0 || recorded ? null : readFrame(data, location);
                        if (recorded || frame != null) {
                            present.add(ChunkPos.m_45589_(x, z));
                        }
                        if (recorded || frame != null && isFullFrame(frame)) {
                            full.add(ChunkPos.m_45589_(x, z));
                        }
                    }
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }
            return new StoredChunks(present, full);
        }, disk);
    }

    /** The region file's header of chunk locations and timestamps; null when the file is shorter than that. */
    private static ByteBuffer readHeader(RandomAccessFile region) throws IOException {
        if (region.length() < HEADER) {
            return null;
        }
        ByteBuffer header = ByteBuffer.allocate(HEADER);
        region.seek(0);
        region.readFully(header.array());
        return header;
    }

    /** The frame a header location points at; null when it points past the file's end or at an empty frame. */
    private static byte[] readFrame(RandomAccessFile region, int location) throws IOException {
        long offset = (long) (location >>> 8) * SECTOR;
        if (offset + 5 > region.length()) {
            return null;
        }
        int length = readInt(region, offset);
        if (length < 1 || offset + 4 + length > region.length()) {
            return null;
        }
        byte[] frame = new byte[4 + length];
        region.seek(offset);
        region.readFully(frame);
        return frame;
    }

    /** One stored chunk's NBT; empty when the chunk is not stored. */
    public CompletableFuture<Optional<CompoundTag>> load(long pos) {
        return CompletableFuture.supplyAsync(() -> {
            Path file = regionFile(ChunkPos.m_45592_(pos) >> 5, ChunkPos.m_45602_(pos) >> 5);
            if (!Files.exists(file)) {
                return Optional.empty();
            }
            try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "r")) {
                int location = region.length() < HEADER ? 0 : readInt(region, 4L * index(pos));
                byte[] frame = location == 0 ? null : readFrame(region, location);
                return frame == null ? Optional.empty() : Optional.of(decode(frame));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }, disk);
    }

    /**
     * Writes the chunks region by region. Without {@code overwrite}, a chunk that is stored at full
     * status when its region is written is kept and counted in skippedExisting.
     */
    public PendingWrite write(List<EncodedChunk> chunks, boolean overwrite) {
        Map<Long, List<EncodedChunk>> byRegion = byRegion(chunks);
        WriteResult result = new WriteResult(chunks.size(), byRegion.size());
        return new PendingWrite(result, CompletableFuture.supplyAsync(() -> writeRegions(byRegion, overwrite, result), disk));
    }

    private static Map<Long, List<EncodedChunk>> byRegion(List<EncodedChunk> chunks) {
        Map<Long, List<EncodedChunk>> byRegion = new TreeMap<>();
        for (EncodedChunk chunk : chunks) {
            byRegion.computeIfAbsent(ChunkPos.m_45589_(chunk.pos().f_45578_ >> 5, chunk.pos().f_45579_ >> 5),
                    key -> new ArrayList<>()).add(chunk);
        }
        return byRegion;
    }

    /** On the disk thread: puts the chunks into their region files, counting into the result. */
    private WriteResult writeRegions(Map<Long, List<EncodedChunk>> byRegion, boolean overwrite, WriteResult result) {
        for (Map.Entry<Long, List<EncodedChunk>> region : byRegion.entrySet()) {
            long started = System.nanoTime();
            int regionX = ChunkPos.m_45592_(region.getKey());
            int regionZ = ChunkPos.m_45602_(region.getKey());
            int[] stamps = new int[1024];
            byte[][] frames = readFrames(regionX, regionZ, stamps);
            int now = (int) (System.currentTimeMillis() / 1000L);
            for (EncodedChunk chunk : region.getValue()) {
                int index = index(chunk.pos().m_45588_());
                if (!overwrite && frames[index] != null && isFullFrame(frames[index])) {
                    result.skippedExisting++;
                    continue;
                }
                frames[index] = chunk.frame();
                stamps[index] = now;
                result.written++;
            }
            writeRegion(regionFile(regionX, regionZ), frames, stamps);
            result.regionsDone++;
            result.ioNanos += System.nanoTime() - started;
        }
        return result;
    }

    /** Reads every chunk frame of a region file (nulls when the file or a chunk is missing), and its timestamps. */
    private byte[][] readFrames(int regionX, int regionZ, int[] stamps) {
        byte[][] frames = new byte[1024][];
        Path file = regionFile(regionX, regionZ);
        if (!Files.exists(file)) {
            return frames;
        }
        try (RandomAccessFile region = new RandomAccessFile(file.toFile(), "r")) {
            ByteBuffer header = readHeader(region);
            for (int i = 0; i < 1024 && header != null; i++) {
                int location = header.getInt(4 * i);
                frames[i] = location == 0 ? null : readFrame(region, location);
                if (stamps != null && frames[i] != null) {
                    stamps[i] = header.getInt(SECTOR + 4 * i);
                }
            }
            return frames;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static int readInt(RandomAccessFile file, long position) throws IOException {
        file.seek(position);
        return file.readInt();
    }

    /** Writes the frames as a new region file beside the old one, then moves it over, so a crash never leaves half a file. */
    private static void writeRegion(Path file, byte[][] frames, int[] stamps) {
        int sectors = 2;
        for (byte[] frame : frames) {
            sectors += frame == null ? 0 : (frame.length + SECTOR - 1) / SECTOR;
        }
        ByteBuffer data = ByteBuffer.allocate(sectors * SECTOR);
        int sector = 2;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == null) {
                continue;
            }
            int count = (frames[i].length + SECTOR - 1) / SECTOR;
            if (count > 255) {
                throw new IllegalStateException("A chunk of " + frames[i].length + " bytes does not fit a region file");
            }
            data.putInt(4 * i, sector << 8 | count);
            data.putInt(SECTOR + 4 * i, stamps[i]);
            data.put(sector * SECTOR, frames[i]);
            sector += count;
        }
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temporary, data.array());
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static CompoundTag decode(byte[] frame) {
        RegionFileVersion version = RegionFileVersion.m_63756_(frame[4]);
        if (version == null) {
            throw new IllegalStateException("Unknown chunk compression " + frame[4]);
        }
        try (DataInputStream in = new DataInputStream(version.m_63760_(new ByteArrayInputStream(frame, 5, frame.length - 5)))) {
            return NbtIo.m_128928_(in);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static boolean isFullFrame(byte[] frame) {
        return "minecraft:full".equals(decode(frame).m_128461_("Status"));
    }

    /** On the server thread: which of the positions the server holds a chunk at. */
    public static CompletableFuture<LongSet> findHeldByServer(ServerLevel level, LongCollection positions) {
        return findHeld(level, positions, false);
    }

    /** On the server thread: which of the positions the server holds a full chunk at. */
    public static CompletableFuture<LongSet> findHeldFullByServer(ServerLevel level, LongCollection positions) {
        return findHeld(level, positions, true);
    }

    private static CompletableFuture<LongSet> findHeld(ServerLevel level, LongCollection positions, boolean fullOnly) {
        return level.m_7654_().m_18691_(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.m_7726_().f_8325_;
            LongSet held = new LongOpenHashSet();
            LongIterator iterator = positions.iterator();
            while (iterator.hasNext()) {
                long pos = iterator.nextLong();
                ChunkHolder holder = LoadedChunkRegeneration.holder(chunkMap, pos);
                ChunkAccess chunk = holder == null ? null : holder.m_140089_();
                if (chunk != null && (!fullOnly || isFull(chunk))) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /**
     * Reads each named chunk from its region file, applies its writes (blocks, block entities and
     * the heightmaps that follow them) and writes it back; completes with the number of chunks
     * merged. It runs on the disk thread after the writes asked for before it.
     */
    public CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes) {
        return CompletableFuture.supplyAsync(() -> {
            List<EncodedChunk> merged = new ArrayList<>();
            Map<Long, byte[][]> regions = new HashMap<>();
            for (Map.Entry<Long, List<SeamWrites.Write>> entry : writes.entrySet()) {
                long pos = entry.getKey();
                int x = ChunkPos.m_45592_(pos);
                int z = ChunkPos.m_45602_(pos);
                byte[] frame = regions.computeIfAbsent(ChunkPos.m_45589_(x >> 5, z >> 5),
                        region -> readFrames(x >> 5, z >> 5, null))[index(pos)];
                if (frame == null) {
                    continue;
                }
                CompoundTag stored = decode(frame);
                ProtoChunk chunk = ChunkSerializer.m_188230_(level, level.m_8904_(), new ChunkPos(x, z), stored);
                SeamWrites.applyToGenerating(chunk, entry.getValue());
                CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
                // A chunk written at full status leaves its entities out, so the stored ones are kept.
                if (stored.m_128425_("entities", 9)) {
                    tag.m_128365_("entities", stored.m_128437_("entities", 10));
                }
                RegionFileVersion version = RegionFileVersion.f_63744_;
                FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
                try (DataOutputStream stream = new DataOutputStream(version.m_63762_(framed))) {
                    NbtIo.m_128941_(tag, stream);
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
                merged.add(new EncodedChunk(chunk.m_7697_(), framed.frame()));
            }
            writeRegions(byRegion(merged), true, new WriteResult(merged.size(), 0));
            return merged.size();
        }, disk);
    }
}
