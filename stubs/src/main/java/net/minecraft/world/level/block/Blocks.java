/* Stand-in of Minecraft's Blocks (not the real game): the few blocks this world is made of. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block f_50016_ = register(new Block("minecraft:air", false, false, Shapes.empty()));
    public static final Block STONE = register(new Block("minecraft:stone", true, false, Shapes.m_83144_()));
    public static final Block DIRT = register(new Block("minecraft:dirt", true, false, Shapes.m_83144_()));
    public static final Block GRASS_BLOCK = register(new Block("minecraft:grass_block", true, false, Shapes.m_83144_()));
    public static final Block OAK_LOG = register(new Block("minecraft:oak_log", true, false, Shapes.m_83144_()));
    public static final Block OAK_LEAVES = register(new Block("minecraft:oak_leaves", true, true, Shapes.m_83144_()));
    public static final Block CHEST = register(new ChestBlock());

    private Blocks() {
    }

    private static Block register(Block block) {
        BuiltInRegistries.f_256975_.register(block.id().toString(), block);
        return block;
    }

    /** The block of an id; air for an unknown id. */
    public static Block byId(ResourceLocation id) {
        Holder<Block> holder = id == null ? null : BuiltInRegistries.f_256975_.getHolder(id);
        return holder != null ? holder.m_203334_() : f_50016_;
    }

    /**
     * This chest has one state, unlike Minecraft's, which has facing, type and waterlogged states.
     */
    private static final class ChestBlock extends Block implements EntityBlock {
        ChestBlock() {
            super("minecraft:chest", true, false, Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // A plain block entity stands in for Minecraft's ChestBlockEntity, which holds the
            // inventory.
            return new BlockEntity("minecraft:chest", pos, state);
        }
    }
}
