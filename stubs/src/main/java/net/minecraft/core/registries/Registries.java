/* Stand-in of Minecraft's Registries (not the real game): registry keys. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Keeps only the biome and dimension keys, of the game's many.
 */
public final class Registries {
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome"));
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(new ResourceLocation("dimension"));

    private Registries() {
    }
}
