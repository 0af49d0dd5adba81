/* Stand-in of Minecraft's ThreadedLevelLightEngine (not the real game): drops the light data of chunks let go. */
package net.minecraft.server.level;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final Queue<Long> released = new ConcurrentLinkedQueue<>();

    protected void m_9330_(ChunkPos pos) {
        released.add(pos.m_45588_());
    }

    public void m_9409_() {
        for (Long pos = released.poll(); pos != null; pos = released.poll()) {
            litChunks.remove(pos);
        }
    }
}
