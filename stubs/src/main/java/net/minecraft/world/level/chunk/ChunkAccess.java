/* Stand-in of Minecraft's ChunkAccess (not the real game): what a proto chunk and a level chunk share. */
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickContainerAccess;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Registry<Biome> biomeRegistry;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = Collections.synchronizedMap(new EnumMap<>(Heightmap.Types.class));
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new HashMap<>();
    protected final ShortList[] postProcessing;
    protected volatile long inhabitedTime;
    protected volatile BlendingData blendingData;
    private volatile boolean unsaved;
    private volatile boolean isLightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, Registry<Biome> biomes, LevelChunkSection[] sections, BlendingData blending) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.biomeRegistry = biomes;
        this.sections = new LevelChunkSection[height.m_151559_()];
        this.postProcessing = new ShortList[this.sections.length];
        this.blendingData = blending;
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null ? sections[i] : emptySection(biomes);
        }
    }

    public static LevelChunkSection emptySection(Registry<Biome> biomes) {
        return new LevelChunkSection(new PalettedContainer<>(Blocks.f_50016_.m_49966_()),
                new PalettedContainer<>(biomes.getHolder(Biome.PLAINS)));
    }

    public abstract ChunkStatus m_6415_();

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    public Registry<Biome> biomeRegistry() {
        return biomeRegistry;
    }

    public BlockState getBlockState(int x, int y, int z) {
        int index = m_151564_(y);
        return index < 0 || index >= sections.length ? Blocks.f_50016_.m_49966_()
                : sections[index].m_62982_(x & 15, y & 15, z & 15);
    }

    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moved);

    /** Sets the block in its section and moves the given heightmaps along. */
    protected BlockState setInSection(BlockPos pos, BlockState state, Set<Heightmap.Types> followed) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        BlockState previous = sections[index].m_62991_(x, pos.m_123342_() & 15, z, state, true);
        if (previous != state) {
            for (Heightmap.Types type : followed) {
                m_6005_(type).m_64249_(x, pos.m_123342_(), z, state);
            }
        }
        return previous;
    }

    public Heightmap m_6005_(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    public void m_6511_(Heightmap.Types type, long[] data) {
        m_6005_(type).setRawData(data);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> m_6890_() {
        return Collections.unmodifiableSet(heightmaps.entrySet());
    }

    public void m_142169_(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void m_5604_(CompoundTag tag) {
        pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag);
    }

    public void m_8114_(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    public Set<BlockPos> m_5928_() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public CompoundTag m_8051_(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null) {
            return blockEntity.saveWithFullMetadata();
        }
        CompoundTag pending = pendingBlockEntities.get(pos);
        return pending != null ? pending.copy() : null;
    }

    public Map<Structure, StructureStart> m_6633_() {
        return Collections.unmodifiableMap(structureStarts);
    }

    public void m_8040_(Map<Structure, StructureStart> starts) {
        structureStarts.clear();
        structureStarts.putAll(starts);
    }

    public Map<Structure, LongSet> m_62769_() {
        return Collections.unmodifiableMap(structuresRefences);
    }

    public void m_62737_(Map<Structure, LongSet> references) {
        structuresRefences.clear();
        structuresRefences.putAll(references);
    }

    public ShortList[] m_6720_() {
        return postProcessing;
    }

    public void markPosForPostprocessing(int sectionIndex, short packedPos) {
        if (postProcessing[sectionIndex] == null) {
            postProcessing[sectionIndex] = new ShortArrayList();
        }
        postProcessing[sectionIndex].add(packedPos);
    }

    public void m_6141_(long time) {
        inhabitedTime = time;
    }

    public boolean m_6332_() {
        return isLightCorrect;
    }

    /**
     * Only the flag changes; Minecraft's version also marks the chunk unsaved.
     */
    public void m_8094_(boolean correct) {
        isLightCorrect = correct;
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public LevelHeightAccessor m_183618_() {
        return this;
    }

    public abstract TickContainerAccess<Block> m_183531_();

    public abstract TickContainerAccess<Fluid> m_183526_();

    public void m_183400_(BlendingData data) {
        blendingData = data;
    }

    public BlendingData getBlendingData() {
        return blendingData;
    }

    /** Prepares the chunk for lighting; light itself is not computed here. */
    public void m_284190_() {
    }

    @Override
    public int m_141928_() {
        return levelHeightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }
}
