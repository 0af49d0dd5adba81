/* Stand-in of Minecraft's ChunkHolder (not the real game): the server's handle on one held chunk. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkHolder {
    /** Why a chunk could not be had. */
    public interface ChunkLoadingFailure {
    }

    private final ChunkAccess chunk;

    public ChunkHolder(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public ChunkAccess m_140089_() {
        return chunk;
    }

    /** Completes when the chunk's pending save is done; the stand-in saves at once. */
    public CompletableFuture<ChunkAccess> m_140090_() {
        return CompletableFuture.completedFuture(chunk);
    }
}
