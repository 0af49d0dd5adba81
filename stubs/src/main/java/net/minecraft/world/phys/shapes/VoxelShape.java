/* Stand-in of Minecraft's VoxelShape (not the real game): one box within a block, or nothing. */
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    final double[] min;
    final double[] max;

    VoxelShape(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    boolean contains(double x, double y, double z) {
        return min != null && x > min[0] && x < max[0] && y > min[1] && y < max[1] && z > min[2] && z < max[2];
    }
}
