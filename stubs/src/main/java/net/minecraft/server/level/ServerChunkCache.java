/* Stand-in of Minecraft's ServerChunkCache (not the real game): a level's held chunks, generator and light. */
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ServerLevel f_8329_;
    public final ChunkMap f_8325_;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    ServerChunkCache(ServerLevel level, ChunkMap chunkMap, ChunkGenerator generator, RandomState randomState) {
        this.f_8329_ = level;
        this.f_8325_ = chunkMap;
        this.generator = generator;
        this.randomState = randomState;
    }

    /** The held chunk, if it is a finished one. */
    public LevelChunk m_7131_(int x, int z) {
        ChunkHolder holder = f_8325_.m_140327_(ChunkPos.m_45589_(x, z));
        return holder != null && holder.m_140089_() instanceof LevelChunk chunk ? chunk : null;
    }

    /**
     * The held chunk at the status or past it, asked on the server thread as the game does; null
     * when the server holds none (the stand-in loads and generates only its spawn chunks).
     */
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return f_8329_.m_7654_().m_18691_(() -> {
            ChunkHolder holder = f_8325_.m_140327_(ChunkPos.m_45589_(x, z));
            ChunkAccess chunk = holder != null ? holder.m_140089_() : null;
            return chunk != null && chunk.m_6415_().m_62427_(status) ? chunk : null;
        }).join();
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public RandomState m_214994_() {
        return randomState;
    }

    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }
}
