/* Stand-in of Minecraft's Mth (not the real game). */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int m_14042_(int dividend, int divisor) {
        return Math.floorDiv(dividend, divisor);
    }
}
