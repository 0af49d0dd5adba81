/*
 * Stand-in of Minecraft's ProtoChunk (not the real game): a chunk being generated. A block with a
 * block entity is recorded as a pending "DUMMY" block entity tag until the chunk is finished.
 */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.f_62314_;
    private final List<CompoundTag> entities = Collections.synchronizedList(new ArrayList<>());
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();
    private volatile LevelLightEngine lightEngine;

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelHeightAccessor height, Registry<Biome> biomes, BlendingData blending) {
        this(pos, upgrade, null, height, biomes, blending);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelChunkSection[] sections, LevelHeightAccessor height, Registry<Biome> biomes, BlendingData blending) {
        super(pos, height, biomes, sections, blending);
    }

    @Override
    public ChunkStatus m_6415_() {
        return status;
    }

    public void m_7150_(ChunkStatus status) {
        this.status = status;
        m_8092_(true);
    }

    public void m_63209_(LevelLightEngine engine) {
        // The engine is only stored: setting a block here never asks it to recheck light, while
        // the game's proto chunk does so once its status is far enough along.
        this.lightEngine = engine;
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        EnumSet<Heightmap.Types> followed = status.m_62500_();
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : followed) {
            if (!hasPrimedHeightmap(type)) {
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) {
            Heightmap.m_64256_(this, missing);
        }
        BlockState previous = setInSection(pos, state, followed);
        if (state.m_155947_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("x", pos.m_123341_());
            tag.m_128405_("y", pos.m_123342_());
            tag.m_128405_("z", pos.m_123343_());
            tag.m_128359_("id", "DUMMY");
            m_5604_(tag);
        } else if (previous != null && previous.m_155947_()) {
            m_8114_(pos);
        }
        return previous;
    }

    public Map<BlockPos, BlockEntity> m_63292_() {
        return blockEntities;
    }

    public List<CompoundTag> m_63293_() {
        return entities;
    }

    public void addEntity(CompoundTag tag) {
        entities.add(tag);
    }

    public Map<BlockPos, CompoundTag> m_63294_() {
        return pendingBlockEntities;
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
