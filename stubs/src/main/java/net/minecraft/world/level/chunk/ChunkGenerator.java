/* Stand-in of Minecraft's ChunkGenerator (not the real game): the work of the generation steps. */
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /**
     * Runs at once, returning nothing; Minecraft's biome and noise steps return futures.
     */
    public abstract void createBiomes(ServerLevel level, WorldGenRegion region, ChunkAccess chunk);

    public abstract void fillFromNoise(ServerLevel level, WorldGenRegion region, ChunkAccess chunk);

    public abstract void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);

    public abstract void applyBiomeDecoration(WorldGenRegion region, ChunkAccess chunk);

    public abstract void spawnOriginalMobs(WorldGenRegion region);
}
