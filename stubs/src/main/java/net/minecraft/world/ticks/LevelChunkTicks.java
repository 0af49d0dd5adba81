/* Stand-in of Minecraft's LevelChunkTicks (not the real game): the ticks scheduled in one chunk. */
package net.minecraft.world.ticks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new CopyOnWriteArrayList<>();

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    public Stream<ScheduledTick<T>> m_193196_() {
        return ticks.stream();
    }
}
