/* Stand-in of Minecraft's BlockState (not the real game): the one state of a block. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final boolean motionBlocking;
    private final boolean leaves;
    private final VoxelShape shape;

    public BlockState(Block block, boolean motionBlocking, boolean leaves, VoxelShape shape) {
        this.block = block;
        this.motionBlocking = motionBlocking;
        this.leaves = leaves;
        this.shape = shape;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    /**
     * Any state neither blocking motion nor leaves counts as air here; in Minecraft only air
     * blocks do.
     */
    public boolean isAir() {
        return !motionBlocking && !leaves;
    }

    public boolean blocksMotion() {
        return motionBlocking;
    }

    public boolean isLeaves() {
        return leaves;
    }

    public VoxelShape getShape() {
        return shape;
    }

    @Override
    public String toString() {
        return block.id().toString();
    }
}
