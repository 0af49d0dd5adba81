/* Stand-in of Minecraft's TickContainerAccess (not the real game): a chunk's scheduled ticks. */
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> {
    void m_183393_(ScheduledTick<T> tick);
}
