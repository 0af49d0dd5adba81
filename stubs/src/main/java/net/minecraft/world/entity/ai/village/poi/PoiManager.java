/* Stand-in of Minecraft's PoiManager (not the real game): this world has no points of interest. */
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class PoiManager {
    public void m_280570_(SectionPos pos, LevelChunkSection section) {
    }
}
