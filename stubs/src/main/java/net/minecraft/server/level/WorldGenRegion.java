/*
 * Stand-in of Minecraft's WorldGenRegion (not the real game): the square of chunks a generation
 * step reads and writes, centred on the chunk it generates. A chunk outside it is an error.
 */
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

public class WorldGenRegion {
    private final List<ChunkAccess> f_9475_;
    private final ServerLevel f_9479_;
    private final ChunkPos center;
    private final ChunkPos firstPos;
    private final ChunkPos lastPos;
    private final int size;

    public WorldGenRegion(ServerLevel level, List<ChunkAccess> cache, ChunkStatus status, int writeRadiusCutoff) {
        this.size = (int) Math.floor(Math.sqrt(cache.size()));
        if (size * size != cache.size()) {
            throw new IllegalStateException("Cache size is not a square.");
        }
        this.f_9475_ = cache;
        this.f_9479_ = level;
        this.center = cache.get(cache.size() / 2).m_7697_();
        this.firstPos = cache.get(0).m_7697_();
        this.lastPos = cache.get(cache.size() - 1).m_7697_();
    }

    public ServerLevel getLevel() {
        return f_9479_;
    }

    public ChunkPos m_143488_() {
        return center;
    }

    public boolean m_7232_(int x, int z) {
        return x >= firstPos.f_45578_ && x <= lastPos.f_45578_ && z >= firstPos.f_45579_ && z <= lastPos.f_45579_;
    }

    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) {
        ChunkAccess chunk = m_7232_(x, z) ? f_9475_.get(x - firstPos.f_45578_ + (z - firstPos.f_45579_) * size) : null;
        if (chunk != null && chunk.m_6415_().m_62427_(status)) {
            return chunk;
        }
        if (!require) {
            return null;
        }
        throw new IllegalStateException("Requested chunk [" + x + ", " + z + "] at " + status
                + " is outside the region around " + center);
    }

    /** Whether old chunks that the new terrain must blend with lie around; it asks the disk. */
    public boolean m_215159_(ChunkPos pos, int radius) {
        return f_9479_.m_7726_().f_8325_.isOldChunkAround(pos, radius);
    }

    public BlockState m_8055_(BlockPos pos) {
        return m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62314_, true).m_8055_(pos);
    }

    /**
     * Any chunk in the square is written and true is always returned, ignoring the flags and the
     * write radius cutoff given to the constructor; the game refuses writes beyond that radius and
     * also handles block entities and post-processing.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62314_, true).m_6978_(pos, state, false);
        return true;
    }
}
