package com.example.pregen.terrain;

/**
 * Marks the current thread as running the fused terrain steps, so hooks can tell those calls from
 * the game's own. Entries nest; each returned context ends its own entry once.
 */
public final class TerrainGenerationContext implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private boolean closed;

    private TerrainGenerationContext() {
    }

    public static TerrainGenerationContext enter() {
        DEPTH.get()[0]++;
        return new TerrainGenerationContext();
    }

    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            DEPTH.get()[0]--;
        }
    }
}
