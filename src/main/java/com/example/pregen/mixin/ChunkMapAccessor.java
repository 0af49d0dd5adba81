/*
 * Mixin applies this interface to ChunkMap, so a ChunkMap cast to it, as findHeld does before
 * LoadedChunkRegeneration.holder, exposes two lookups by packed chunk position and the map of
 * holders pending unload.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Finds the server's holder of a chunk, including one queued for unloading. */
@Mixin(value = ChunkMap.class, remap = false)
public interface ChunkMapAccessor {

    /**
     * With remap = false, the target names are used exactly as written.
     */
    @Invoker(value = "m_140174_", remap = false)
    ChunkHolder pregen$getUpdatingChunk(long pos);

    @Invoker(value = "m_140327_", remap = false)
    ChunkHolder pregen$getVisibleChunk(long pos);

    @Accessor(value = "f_140131_", remap = false)
    Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads();
}
