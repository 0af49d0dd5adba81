package com.example.pregen;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Checks what other mods change in world generation. Mixin marks each method it merges into a
 * class with {@link MixinMerged}, so the declared methods of a class name the mixins it carries.
 */
public final class WorldgenCompat {

    /** Whether biomes, noise and surface are built by the fused path, and why. */
    public record TerrainChoice(boolean fused, String reason) {
    }

    /** The package of this mod's own mixins, which are left out. */
    private static final String OWN_MIXINS = "com.example.pregen.";

    private WorldgenCompat() {
    }

    public static TerrainChoice chooseTerrainPath(ChunkGenerator generator, PreGenConfig.TerrainPipeline pipeline) {
        if (pipeline == PreGenConfig.TerrainPipeline.VANILLA) {
            return new TerrainChoice(false, "terrain_pipeline=vanilla");
        }
        if (!(generator instanceof NoiseBasedChunkGenerator) || !(generator instanceof NoiseBasedChunkGeneratorInvoker)) {
            return new TerrainChoice(false, "the world's generator is not Minecraft's noise generator");
        }
        if (pipeline == PreGenConfig.TerrainPipeline.FUSED) {
            return new TerrainChoice(true, "terrain_pipeline=fused");
        }
        List<String> others = mergedMixins(NoiseBasedChunkGenerator.class);
        return others.isEmpty()
                ? new TerrainChoice(true, "auto: no other mod changes the noise generator")
                : new TerrainChoice(false, "auto: other mods change the noise generator " + others);
    }

    /** Other mods' mixins in the classes that place features; empty when there are none. */
    public static List<String> featurePlacementMixins() {
        return mergedMixins(ChunkGenerator.class, WorldGenRegion.class);
    }

    /** Whether no other mod's mixin changes the noise fill. */
    public static boolean fastNoiseFillAllowed() {
        List<String> others = mergedMixins(NoiseBasedChunkGenerator.class);
        try {
            others.addAll(mergedMixins(Class.forName("net.minecraft.world.level.levelgen.NoiseChunk")));
        } catch (ClassNotFoundException absent) {
            // Without the class there is nothing that could be changed in it.
        }
        return others.isEmpty();
    }

    private static List<String> mergedMixins(Class<?>... targets) {
        List<String> mixins = new ArrayList<>();
        for (Class<?> target : targets) {
            for (Method method : target.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null && !merged.mixin().startsWith(OWN_MIXINS) && !mixins.contains(merged.mixin())) {
                    mixins.add(merged.mixin());
                }
            }
        }
        return mixins;
    }
}
