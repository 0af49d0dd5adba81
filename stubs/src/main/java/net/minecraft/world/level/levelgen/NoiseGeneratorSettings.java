/* Stand-in of Minecraft's NoiseGeneratorSettings (not the real game). */
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseSettings f_64439_) {
}
