/* Stand-in of Minecraft's BlockEntity (not the real game): a block's extra data, saved as a tag. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final String type;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEntity(String type, BlockPos pos, BlockState state) {
        this.type = type;
        this.pos = pos.m_7949_();
        this.state = state;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return state;
    }

    /** The tag with id and position, as the game saves it. */
    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", type);
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
    }
}
