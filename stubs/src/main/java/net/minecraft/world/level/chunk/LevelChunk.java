/* Stand-in of Minecraft's LevelChunk (not the real game): a finished chunk that the server holds. */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

public class LevelChunk extends ChunkAccess {
    /** Runs once the chunk is part of the level. */
    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }

    private final ServerLevel level;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
        super(proto.m_7697_(), level, proto.biomeRegistry(), proto.m_7103_(), proto.getBlendingData());
        this.level = level;
        for (Map.Entry<Heightmap.Types, Heightmap> entry : proto.m_6890_()) {
            if (ChunkStatus.f_62326_.m_62500_().contains(entry.getKey())) {
                m_6511_(entry.getKey(), entry.getValue().m_64239_());
            }
        }
        proto.m_63292_().values().forEach(this::m_142169_);
        pendingBlockEntities.putAll(proto.m_63294_());
        for (int i = 0; i < postProcessing.length; i++) {
            postProcessing[i] = proto.m_6720_()[i];
        }
        m_8040_(proto.m_6633_());
        m_62737_(proto.m_62769_());
        m_8094_(proto.m_6332_());
        ((LevelChunkTicks<Block>) proto.m_183531_()).m_193196_().forEach(blockTicks::m_183393_);
        ((LevelChunkTicks<Fluid>) proto.m_183526_()).m_193196_().forEach(fluidTicks::m_183393_);
        // Runs the post-load step now; Minecraft keeps it and runs it once the chunk joins the
        // level.
        if (postLoad != null) {
            postLoad.run(this);
        }
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        // Gives the old state even when unchanged; Minecraft's level chunk returns null then.
        BlockState previous = setInSection(pos, state, heightmaps.keySet());
        if (previous != null && previous != state) {
            if (previous.m_155947_()) {
                m_8114_(pos);
            }
            if (state.m_60734_() instanceof EntityBlock block) {
                m_142169_(block.m_142194_(pos, state));
            }
            m_8092_(true);
        }
        return previous;
    }

    public void m_187957_() {
        // Minecraft also marks each block entity removed before clearing.
        blockEntities.clear();
    }

    /** Turns saved ticks into scheduled ones; the stand-in keeps them scheduled all along. */
    public void m_187985_(long gameTime) {
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    /** Turns the pending block entity tags into block entities. */
    public void m_156369_() {
        for (Map.Entry<BlockPos, net.minecraft.nbt.CompoundTag> pending : Map.copyOf(pendingBlockEntities).entrySet()) {
            BlockState state = m_8055_(pending.getKey());
            if (state.m_60734_() instanceof EntityBlock block) {
                pendingBlockEntities.remove(pending.getKey());
                // The saved tag's data is ignored; Minecraft loads the block entity from the tag.
                m_142169_(block.m_142194_(pending.getKey(), state));
            }
        }
    }

    /** Runs the updates generation left for later; here it clears them. */
    public void m_62812_() {
        Arrays.fill(postProcessing, null);
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public TickContainerAccess<Block> m_183531_() {
        return blockTicks;
    }

    @Override
    public TickContainerAccess<Fluid> m_183526_() {
        return fluidTicks;
    }
}
