package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Grid workers answer the full-block shape test from their own cache, so they don't contend for the shared one. */
@Mixin(value = Block.class, remap = false)
public abstract class BlockMixin {

    @Inject(method = "m_49916_", at = @At("HEAD"), cancellable = true, remap = false)
    private static void pregen$workerCache(VoxelShape shape, CallbackInfoReturnable<Boolean> result) {
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread worker) {
            result.setReturnValue(worker.isShapeFullBlock(shape));
        }
    }
}
