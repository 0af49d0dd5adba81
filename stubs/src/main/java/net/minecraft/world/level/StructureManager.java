/* Stand-in of Minecraft's StructureManager (not the real game): this world has no structures. */
package net.minecraft.world.level;

import net.minecraft.server.level.WorldGenRegion;

public class StructureManager {
    public StructureManager m_220468_(WorldGenRegion region) {
        return new StructureManager();
    }
}
