package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a region built over a grid's chunks reach the grid: the fused terrain path builds regions
 * of radius 0, and structure and blending code asks for chunks around them.
 */
@Mixin(value = WorldGenRegion.class, remap = false)
public abstract class WorldGenRegionMixin {
    @Shadow
    @Final
    private List<ChunkAccess> f_9475_;

    @Shadow
    @Final
    private ServerLevel f_9479_;

    @Shadow
    public abstract boolean m_7232_(int x, int z);

    /** A position outside the region is answered with the grid's chunk, or a fallback beyond the grid, instead of failing. */
    @Inject(method = "m_6522_", at = @At("HEAD"), cancellable = true, remap = false)
    private void pregen$gridChunk(int x, int z, ChunkStatus status, boolean require, CallbackInfoReturnable<ChunkAccess> result) {
        if (!m_7232_(x, z)) {
            InMemoryChunkGrid grid = InMemoryChunkGrid.owning(f_9479_, f_9475_);
            if (grid != null) {
                result.setReturnValue(grid.getChunkOrFallback(x, z));
            }
        }
    }

    /** No old chunk needs blending when the whole neighbourhood is fresh in the grid, so the disk is not asked. */
    @Inject(method = "m_215159_", at = @At("HEAD"), cancellable = true, remap = false)
    private void pregen$freshNeighbourhood(ChunkPos center, int radius, CallbackInfoReturnable<Boolean> result) {
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(f_9479_, f_9475_);
        if (grid != null && grid.canSkipBlendingScan(f_9475_, center, radius)) {
            result.setReturnValue(false);
        }
    }
}
