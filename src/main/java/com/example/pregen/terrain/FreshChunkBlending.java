package com.example.pregen.terrain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Tells when new terrain has no old chunk to blend with: every chunk around it is one this run
 * holds in memory, so none was read from disk.
 */
public final class FreshChunkBlending {

    /** The run's chunk at a position, or null when it holds none; it never reads the disk. */
    @FunctionalInterface
    public interface ChunkLookup {
        ChunkAccess get(int chunkX, int chunkZ);
    }

    private FreshChunkBlending() {
    }

    public static boolean canSkip(List<ChunkAccess> regionCache, ChunkPos center, int radius, ChunkLookup lookup) {
        Set<Long> cached = new HashSet<>();
        for (ChunkAccess chunk : regionCache) {
            cached.add(chunk.m_7697_().m_45588_());
        }
        for (int z = center.f_45579_ - radius; z <= center.f_45579_ + radius; z++) {
            for (int x = center.f_45578_ - radius; x <= center.f_45578_ + radius; x++) {
                if (!cached.contains(ChunkPos.m_45589_(x, z)) && lookup.get(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
