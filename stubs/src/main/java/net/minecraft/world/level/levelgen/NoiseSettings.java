/* Stand-in of Minecraft's NoiseSettings (not the real game): the height range terrain is built in, and its cell size. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int f_158688_, int f_64508_, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int m_189212_() {
        return noiseSizeVertical * 4;
    }

    public NoiseSettings m_224530_(LevelHeightAccessor height) {
        int minY = Math.max(f_158688_, height.m_141937_());
        int maxY = Math.min(f_158688_ + f_64508_, height.m_151558_());
        return new NoiseSettings(minY, maxY - minY, noiseSizeHorizontal, noiseSizeVertical);
    }
}
