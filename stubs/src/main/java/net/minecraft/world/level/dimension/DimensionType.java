/* Stand-in of Minecraft's DimensionType (not the real game): where a dimension's files are kept. */
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionType {
    public static Path m_196975_(ResourceKey<Level> dimension, Path worldRoot) {
        if (dimension.equals(Level.f_46428_)) {
            return worldRoot;
        }
        if (dimension.equals(Level.f_46429_)) {
            return worldRoot.resolve("DIM-1");
        }
        if (dimension.equals(Level.f_46430_)) {
            return worldRoot.resolve("DIM1");
        }
        return worldRoot.resolve("dimensions").resolve(dimension.m_135782_().toString().replace(':', '/'));
    }
}
