/* Stand-in of Minecraft's PalettedContainerRO (not the real game): a section's values, read-only. */
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T m_63087_(int x, int y, int z);
}
