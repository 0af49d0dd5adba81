/*
 * Mixin applies this interface to NoiseBasedChunkGenerator, and WorldgenCompat picks the fused
 * path only when the generator is also an instance of it, so the cast before these calls holds.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches the noise generator's private biome and noise steps, so the fused terrain path can call them directly. */
@Mixin(value = NoiseBasedChunkGenerator.class, remap = false)
public interface NoiseBasedChunkGeneratorInvoker {

    /**
     * The argument order differs from callDoFill's: here the random state comes before the
     * structure manager.
     */
    @Invoker(value = "m_224291_", remap = false)
    void callDoCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

    @Invoker(value = "m_224284_", remap = false)
    ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk, int minCellY, int cellCountY);
}
