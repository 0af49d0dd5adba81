/* Stand-in of Minecraft's ScheduledTick (not the real game): a block or fluid update due at a game time. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick) {
}
