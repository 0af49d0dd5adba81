/*
 * Injects at the head of the cache's chunk getter and, when InMemoryChunkGrid.chunkForWorker
 * returns a chunk for this cache's level, coordinates and status, cancels the call with that chunk
 * as its result.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A grid worker asking the level for a chunk the grid holds gets it at once, without waiting on the server thread. */
@Mixin(value = ServerChunkCache.class, remap = false)
public abstract class ServerChunkCacheMixin {
    /**
     * This is a shadow of the cache's own level, passed on so that a grid knows which level is
     * asking.
     */
    @Shadow
    @Final
    public ServerLevel f_8329_;

    @Inject(method = "m_7587_", at = @At("HEAD"), cancellable = true, remap = false)
    private void pregen$gridChunk(int x, int z, ChunkStatus status, boolean load, CallbackInfoReturnable<ChunkAccess> result) {
        ChunkAccess chunk = InMemoryChunkGrid.chunkForWorker(f_8329_, x, z, status);
        // A null answer leaves the callback untouched, so the cache's own lookup runs as usual.
        if (chunk != null) {
            result.setReturnValue(chunk);
        }
    }
}
