/* Stand-in of Minecraft's Biome (not the real game): a registered biome with no settings. */
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceLocation;

public class Biome {
    /** The one biome of this world. */
    public static final ResourceLocation PLAINS = new ResourceLocation("minecraft:plains");
}
