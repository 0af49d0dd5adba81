/* Stand-in of Minecraft's Block (not the real game): a block type with one state, see Blocks. */
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** The block states' id map, which block-state palettes are made with. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    private final ResourceLocation id;
    private final BlockState defaultState;

    public Block(String id, boolean motionBlocking, boolean leaves, VoxelShape shape) {
        this.id = new ResourceLocation(id);
        this.defaultState = new BlockState(this, motionBlocking, leaves, shape);
    }

    public ResourceLocation id() {
        return id;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** Whether the shape fills the whole block. */
    public static boolean m_49916_(VoxelShape shape) {
        return !Shapes.m_83157_(Shapes.m_83144_(), shape, BooleanOp.f_82687_);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
