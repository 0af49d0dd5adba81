/* Stand-in of Minecraft's RandomState (not the real game): the level seed the terrain is built from. */
package net.minecraft.world.level.levelgen;

public record RandomState(long seed) {
    /** A well mixed number from the seed and up to three values, the same for the same input. */
    public long hash(long a, long b, long c) {
        long h = seed ^ 0x9E3779B97F4A7C15L;
        for (long value : new long[] {a, b, c}) {
            h = (h ^ value) * 0xBF58476D1CE4E5B9L;
            h ^= h >>> 31;
        }
        return h;
    }
}
