/* Stand-in of Minecraft's Shapes (not the real game): block shapes and joining them. */
package net.minecraft.world.phys.shapes;

import java.util.TreeSet;

/**
 * Tests joins by checking the midpoint of every cell cut by the unit block's and both boxes'
 * faces; each shape here holds at most one box.
 */
public final class Shapes {
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);
    private static final VoxelShape EMPTY = new VoxelShape(null, null);

    private Shapes() {
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new double[] {minX, minY, minZ}, new double[] {maxX, maxY, maxZ});
    }

    /** Whether the op holds anywhere: tested in every cell that the two shapes' faces cut. */
    public static boolean m_83157_(VoxelShape first, VoxelShape second, BooleanOp op) {
        // Minecraft throws IllegalArgumentException when the op is true for two empty points; this
        // stub runs any op without that check.
        double[][] cuts = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Double> planes = new TreeSet<>();
            planes.add(0.0);
            planes.add(1.0);
            for (VoxelShape shape : new VoxelShape[] {first, second}) {
                if (shape.min != null) {
                    planes.add(shape.min[axis]);
                    planes.add(shape.max[axis]);
                }
            }
            cuts[axis] = planes.stream().mapToDouble(Double::doubleValue).toArray();
        }
        for (int i = 1; i < cuts[0].length; i++) {
            for (int j = 1; j < cuts[1].length; j++) {
                for (int k = 1; k < cuts[2].length; k++) {
                    double x = (cuts[0][i - 1] + cuts[0][i]) / 2;
                    double y = (cuts[1][j - 1] + cuts[1][j]) / 2;
                    double z = (cuts[2][k - 1] + cuts[2][k]) / 2;
                    if (op.apply(first.contains(x, y, z), second.contains(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
