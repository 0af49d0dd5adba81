/* Stand-in of Minecraft's LevelLightEngine (not the real game): which chunks hold light data. */
package net.minecraft.world.level.lighting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;

public class LevelLightEngine {
    protected final Set<Long> litChunks = ConcurrentHashMap.newKeySet();

    /** Computes a chunk's light; here it only records that the chunk has light data. */
    public void lightChunk(ChunkPos pos) {
        litChunks.add(pos.m_45588_());
    }

    public boolean hasLightData(ChunkPos pos) {
        return litChunks.contains(pos.m_45588_());
    }
}
