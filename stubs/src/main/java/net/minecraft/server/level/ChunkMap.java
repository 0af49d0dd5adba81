/*
 * Stand-in of Minecraft's ChunkMap (not the real game): the chunks the server holds, and its
 * chunk storage: the level's region files, read when a chunk is loaded and written when saved.
 */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.RegionFile;

public class ChunkMap {
    /** The view distance of the one player, who stands at chunk 0, 0. */
    private static final int VIEW_DISTANCE = 2;
    private final ServerLevel level;
    private final Path regionFolder;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> f_140131_ = new Long2ObjectLinkedOpenHashMap<>();
    /** How often generation asked the disk about old chunks to blend with. */
    public final AtomicLong blendingDiskQueries = new AtomicLong();

    ChunkMap(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.regionFolder = regionFolder;
    }

    protected synchronized ChunkHolder m_140174_(long pos) {
        return updatingChunkMap.get(pos);
    }

    protected synchronized ChunkHolder m_140327_(long pos) {
        return visibleChunkMap.get(pos);
    }

    synchronized void hold(ChunkAccess chunk) {
        ChunkHolder holder = new ChunkHolder(chunk);
        updatingChunkMap.put(chunk.m_7697_().m_45588_(), holder);
        visibleChunkMap.put(chunk.m_7697_().m_45588_(), holder);
    }

    synchronized List<ChunkHolder> holders() {
        return List.copyOf(visibleChunkMap.values());
    }

    /** The players that see a chunk: those near it, within the server's view distance. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        return level.m_7654_().m_6846_().m_11314_().stream()
                .filter(player -> Math.abs(pos.f_45578_) <= VIEW_DISTANCE && Math.abs(pos.f_45579_) <= VIEW_DISTANCE)
                .toList();
    }

    /** Asks the disk whether a chunk stored by an older game version lies around; there are none. */
    public boolean isOldChunkAround(ChunkPos pos, int radius) {
        blendingDiskQueries.incrementAndGet();
        return false;
    }

    /** The stored chunk's tag, or null. */
    public CompoundTag read(ChunkPos pos) throws IOException {
        try (RegionFile region = new RegionFile(regionFolder, pos); DataInputStream in = region.read(pos)) {
            return in == null ? null : NbtIo.m_128928_(in);
        }
    }

    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        try (RegionFile region = new RegionFile(regionFolder, pos)) {
            region.write(pos, tag);
        }
    }
}
