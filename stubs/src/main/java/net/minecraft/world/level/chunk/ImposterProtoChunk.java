/* Stand-in of Minecraft's ImposterProtoChunk (not the real game): a level chunk seen as a proto chunk. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.m_7697_(), UpgradeData.f_63320_, wrapped.m_7103_(), wrapped, wrapped.biomeRegistry(), null);
        this.wrapped = wrapped;
    }

    public LevelChunk m_62768_() {
        return wrapped;
    }

    @Override
    public ChunkStatus m_6415_() {
        return wrapped.m_6415_();
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        return wrapped.m_6978_(pos, state, moved);
    }
}
