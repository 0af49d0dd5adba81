/*
 * Stand-in of Minecraft's Blender (not the real game): before terrain is built it asks the region
 * whether old chunks lie within the blending range; this world never has any to blend with.
 */
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;

public class Blender {
    /** The radius, in chunks, around a chunk whose old neighbours its terrain blends with. */
    public static final int HEIGHT_BLENDING_RANGE_CHUNKS = 7;
    private static final Blender EMPTY = new Blender();

    public static Blender m_190153_() {
        return EMPTY;
    }

    public static Blender m_190202_(WorldGenRegion region) {
        if (region == null) {
            return EMPTY;
        }
        ChunkPos center = region.m_143488_();
        return region.m_215159_(center, HEIGHT_BLENDING_RANGE_CHUNKS) ? new Blender() : EMPTY;
    }
}
