/* Stand-in of Minecraft's NbtUtils (not the real game): a block state from its saved form. */
package net.minecraft.nbt;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) {
            return Blocks.f_50016_.m_49966_();
        }
        return blocks.get(new ResourceLocation(tag.m_128461_("Name"))).map(Holder::m_203334_)
                .orElse(Blocks.f_50016_).m_49966_();
    }
}
