/*
 * Stand-in of Minecraft's NoiseBasedChunkGenerator (not the real game). Plain but real terrain:
 * stone from the bottom up to a height that varies with x, z and the seed, grass over three dirt,
 * one small tree a chunk (logs and a crown of leaves that reaches into neighbouring chunks), a
 * chest in some chunks and one animal in some. Logs and chests take the place of leaves, leaves
 * only fill air, so trees that meet give the same blocks in whatever order they are planted.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final BlockState STONE = Blocks.STONE.m_49966_();
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings) {
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> m_224341_() {
        return settings;
    }

    /** The terrain height of a column: the y above its top block. */
    public static int height(RandomState random, int x, int z) {
        long seed = random.seed();
        // The height is three waves over x, z and the seed, not the game's noise; with a seed of 0
        // at x = z = 0 it is floor(64 + 0 + 5 + 0) = 69.
        double h = 64 + 6 * Math.sin((x + (seed & 255)) / 19.0) + 5 * Math.cos((z - (seed >> 8 & 255)) / 23.0)
                + 3 * Math.sin((x + z) / 11.0);
        return (int) Math.floor(h);
    }

    @Override
    public void createBiomes(ServerLevel level, WorldGenRegion region, ChunkAccess chunk) {
        m_224291_(Blender.m_190202_(region), level.m_7726_().m_214994_(), level.m_215010_().m_220468_(region), chunk);
    }

    private void m_224291_(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        Holder<Biome> plains = chunk.biomeRegistry().getHolder(Biome.PLAINS);
        LevelChunkSection[] sections = chunk.m_7103_();
        // Every section gets plains, whatever biome the game's biome source would pick.
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(sections[i].m_63019_(), new PalettedContainer<>(plains));
        }
    }

    @Override
    public void fillFromNoise(ServerLevel level, WorldGenRegion region, ChunkAccess chunk) {
        NoiseSettings noise = settings.m_203334_().f_64439_().m_224530_(chunk.m_183618_());
        m_224284_(Blender.m_190202_(region), level.m_215010_().m_220468_(region), level.m_7726_().m_214994_(), chunk,
                Math.floorDiv(noise.f_158688_(), noise.m_189212_()), Math.floorDiv(noise.f_64508_(), noise.m_189212_()));
    }

    private ChunkAccess m_224284_(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk, int minCellY, int cellCountY) {
        int cellHeight = settings.m_203334_().f_64439_().m_189212_();
        int bottom = minCellY * cellHeight;
        int top = (minCellY + cellCountY) * cellHeight;
        ChunkPos pos = chunk.m_7697_();
        int[] heights = new int[256];
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            heights[i] = Math.min(top, height(random, pos.m_45604_() + (i & 15), pos.m_45605_() + (i >> 4)));
            lowest = Math.min(lowest, heights[i]);
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int index = 0; index < sections.length; index++) {
            int sectionBottom = chunk.m_151568_(index) << 4;
            if (sectionBottom + 16 <= lowest && sectionBottom >= bottom) {
                sections[index] = new LevelChunkSection(new PalettedContainer<>(STONE), sections[index].m_187996_());
                continue;
            }
            for (int i = 0; i < 256; i++) {
                for (int y = Math.max(sectionBottom, bottom); y < Math.min(sectionBottom + 16, heights[i]); y++) {
                    sections[index].m_62991_(i & 15, y & 15, i >> 4, STONE, false);
                }
            }
        }
        for (int i = 0; i < 256; i++) {
            chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG).m_64249_(i & 15, heights[i] - 1, i >> 4, STONE);
            chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG).m_64249_(i & 15, heights[i] - 1, i >> 4, STONE);
        }
        return chunk;
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        for (int i = 0; i < 256; i++) {
            int x = pos.m_45604_() + (i & 15);
            int z = pos.m_45605_() + (i >> 4);
            int top = height(random, x, z) - 1;
            for (int y = top - 3; y < top; y++) {
                // The surface is always three dirt under one grass, with none of the game's
                // surface rules.
                chunk.m_6978_(new BlockPos(x, y, z), Blocks.DIRT.m_49966_(), false);
            }
            chunk.m_6978_(new BlockPos(x, top, z), Blocks.GRASS_BLOCK.m_49966_(), false);
        }
    }

    @Override
    public void applyBiomeDecoration(WorldGenRegion region, ChunkAccess chunk) {
        RandomState random = region.getLevel().m_7726_().m_214994_();
        ChunkPos pos = chunk.m_7697_();
        long roll = random.hash(pos.f_45578_, pos.f_45579_, 1);
        int treeX = pos.m_45604_() + 1 + (int) Math.floorMod(roll, 14L);
        int treeZ = pos.m_45605_() + 1 + (int) Math.floorMod(roll >> 8, 14L);
        int ground = height(random, treeX, treeZ);
        BlockState leaves = Blocks.OAK_LEAVES.m_49966_();
        // Decoration is one fixed oak shape and sometimes a chest, not the features of the biome
        // as in the game.
        for (int dy = 3; dy <= 5; dy++) {
            int reach = dy == 5 ? 1 : 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos leaf = new BlockPos(treeX + dx, ground + dy, treeZ + dz);
                    if (region.m_8055_(leaf).isAir()) {
                        region.m_7731_(leaf, leaves, 3);
                    }
                }
            }
        }
        for (int dy = 0; dy < 5; dy++) {
            region.m_7731_(new BlockPos(treeX, ground + dy, treeZ), Blocks.OAK_LOG.m_49966_(), 3);
        }
        if (Math.floorMod(roll >> 16, 4L) == 0) {
            int chestX = treeX + (treeX - pos.m_45604_() < 8 ? 4 : -4);
            region.m_7731_(new BlockPos(chestX, height(random, chestX, treeZ), treeZ), Blocks.CHEST.m_49966_(), 3);
        }
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        RandomState random = region.getLevel().m_7726_().m_214994_();
        ChunkPos pos = region.m_143488_();
        if (!(region.m_6522_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62314_, true) instanceof ProtoChunk chunk)
                || Math.floorMod(random.hash(pos.f_45578_, pos.f_45579_, 2), 3L) != 0) {
            return;
        }
        int x = pos.m_45604_() + 8;
        int z = pos.m_45605_() + 8;
        ListTag position = new ListTag();
        position.add(new DoubleTag(x + 0.5));
        position.add(new DoubleTag(height(random, x, z)));
        position.add(new DoubleTag(z + 0.5));
        CompoundTag sheep = new CompoundTag();
        // The sheep is kept as a pending tag with only id and Pos, whereas the game spawns the
        // biome's creatures through its natural spawner.
        sheep.m_128359_("id", "minecraft:sheep");
        sheep.m_128365_("Pos", position);
        chunk.addEntity(sheep);
    }
}
