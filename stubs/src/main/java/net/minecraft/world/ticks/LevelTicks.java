/* Stand-in of Minecraft's LevelTicks (not the real game): a level's scheduled ticks. */
package net.minecraft.world.ticks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> {
    private final List<ScheduledTick<T>> ticks = new CopyOnWriteArrayList<>();

    public void schedule(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    public void m_193234_(BoundingBox area) {
        ticks.removeIf(tick -> area.isInside(tick.pos()));
    }

    public int count() {
        return ticks.size();
    }
}
