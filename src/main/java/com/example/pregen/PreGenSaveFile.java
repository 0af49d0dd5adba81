package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The record of one level, kept in the level's own folder: the seed it was written under, the
 * chunks this mod saved there (a bit per chunk, grouped by region) and the last run's size,
 * centre and whether it completed. A record written under another seed counts as empty.
 */
public class PreGenSaveFile {
    static final String FILE_NAME = "pregen_progress.dat";
    private static final int MAGIC = 0x50475346;
    private static final int VERSION = 1;

    private final Path file;
    private final long seed;
    private final boolean seedChanged;
    /** The done chunks: per packed region position, 1024 bits, one per chunk of the region. */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    private boolean hasLastRun;
    private int lastWorldK;
    private int lastCenterX;
    private int lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file;
        this.seed = seed;
        this.seedChanged = seedChanged;
    }

    private static Path fileOf(ServerLevel level) {
        return DimensionType.m_196975_(level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_)).resolve(FILE_NAME);
    }

    /** The level's record; an empty one when there is none. */
    public static PreGenSaveFile load(ServerLevel level) throws IOException {
        Path file = fileOf(level);
        long seed = level.m_7328_();
        if (!Files.exists(file)) {
            return new PreGenSaveFile(file, seed, false);
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException(file + " is not a save file of this mod");
            }
            if (in.readLong() != seed) {
                return new PreGenSaveFile(file, seed, true);
            }
            PreGenSaveFile record = new PreGenSaveFile(file, seed, false);
            record.hasLastRun = in.readBoolean();
            record.lastWorldK = in.readInt();
            record.lastCenterX = in.readInt();
            record.lastCenterZ = in.readInt();
            record.lastCompleted = in.readBoolean();
            for (int count = in.readInt(); count > 0; count--) {
                long region = in.readLong();
                long[] bits = new long[16];
                for (int i = 0; i < bits.length; i++) {
                    bits[i] = in.readLong();
                }
                record.regions.put(region, bits);
            }
            return record;
        }
    }

    /** Deletes the level's record; true when there was one. */
    public static boolean delete(ServerLevel level) throws IOException {
        return Files.deleteIfExists(fileOf(level));
    }

    /** Writes the whole record beside the file, then moves it over, so a crash never leaves half a file. */
    public synchronized void save() throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(seed);
            out.writeBoolean(hasLastRun);
            out.writeInt(lastWorldK);
            out.writeInt(lastCenterX);
            out.writeInt(lastCenterZ);
            out.writeBoolean(lastCompleted);
            out.writeInt(regions.size());
            for (Long2ObjectMap.Entry<long[]> region : regions.long2ObjectEntrySet()) {
                out.writeLong(region.getLongKey());
                for (long bits : region.getValue()) {
                    out.writeLong(bits);
                }
            }
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Whether the file was written under another seed than the level's; it then counts as empty. */
    public boolean seedChanged() {
        return seedChanged;
    }

    public Path file() {
        return file;
    }

    public synchronized long doneChunks() {
        long count = 0;
        for (long[] bits : regions.values()) {
            for (long word : bits) {
                count += Long.bitCount(word);
            }
        }
        return count;
    }

    public synchronized boolean isDone(int chunkX, int chunkZ) {
        long[] bits = regions.get(ChunkPos.m_45589_(chunkX >> 5, chunkZ >> 5));
        int index = (chunkX & 31) + (chunkZ & 31) * 32;
        return bits != null && (bits[index >> 6] & 1L << index) != 0;
    }

    /** A new set of the given packed positions that are recorded. */
    public synchronized LongSet doneAmong(long[] positions) {
        LongSet done = new LongOpenHashSet();
        for (long pos : positions) {
            if (isDone(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos))) {
                done.add(pos);
            }
        }
        return done;
    }

    public synchronized void markDone(List<ChunkPos> positions) {
        for (ChunkPos pos : positions) {
            long[] bits = regions.computeIfAbsent(ChunkPos.m_45589_(pos.f_45578_ >> 5, pos.f_45579_ >> 5), region -> new long[16]);
            int index = (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
            bits[index >> 6] |= 1L << index;
        }
    }

    public synchronized void setLastRun(int worldK, int centerX, int centerZ, boolean completed) {
        hasLastRun = true;
        lastWorldK = worldK;
        lastCenterX = centerX;
        lastCenterZ = centerZ;
        lastCompleted = completed;
    }

    public synchronized boolean hasLastRun() {
        return hasLastRun;
    }

    public synchronized boolean lastCompleted() {
        return lastCompleted;
    }

    public synchronized int lastWorldK() {
        return lastWorldK;
    }

    public synchronized int lastCenterX() {
        return lastCenterX;
    }

    public synchronized int lastCenterZ() {
        return lastCenterZ;
    }
}
