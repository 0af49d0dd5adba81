/* Stand-in of Minecraft's BooleanOp (not the real game): how two shapes are joined. */
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp f_82687_ = (first, second) -> first && !second;

    boolean apply(boolean first, boolean second);
}
