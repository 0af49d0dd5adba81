/*
 * Stand-in of Minecraft's ChunkStatus (not the real game): the steps a chunk is generated in, in
 * order. generate runs a step on the centre chunk of the square cache it is given, at once, and
 * marks the chunk with the step; the generator does the work of the steps that change blocks.
 */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ChunkStatus {
    /** What a step does to the centre chunk of its region. */
    private interface Task {
        void run(ServerLevel level, ChunkGenerator generator, ThreadedLevelLightEngine light, WorldGenRegion region, ChunkAccess chunk);
    }

    private static final EnumSet<Heightmap.Types> PRE_FEATURES = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    private static final EnumSet<Heightmap.Types> POST_FEATURES = EnumSet.of(Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    private static final List<ChunkStatus> STATUSES = new ArrayList<>();
    private static final Task NOTHING = (level, generator, light, region, chunk) -> { };

    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0, PRE_FEATURES, NOTHING);
    /**
     * Structure starts and references stay empty here; in Minecraft these steps place structures
     * and link nearby chunks to them.
     */
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts", 0, PRE_FEATURES, NOTHING);
    public static final ChunkStatus f_62316_ = new ChunkStatus("structure_references", 8, PRE_FEATURES, NOTHING);
    public static final ChunkStatus f_62317_ = new ChunkStatus("biomes", 0, PRE_FEATURES,
            (level, generator, light, region, chunk) -> generator.createBiomes(level, region, chunk));
    public static final ChunkStatus f_62318_ = new ChunkStatus("noise", 0, PRE_FEATURES,
            (level, generator, light, region, chunk) -> generator.fillFromNoise(level, region, chunk));
    public static final ChunkStatus f_62319_ = new ChunkStatus("surface", 0, PRE_FEATURES,
            (level, generator, light, region, chunk) -> generator.m_214194_(region, level.m_215010_().m_220468_(region),
                    level.m_7726_().m_214994_(), chunk));
    /**
     * Carvers cut nothing here; in Minecraft this step carves caves into the chunk.
     */
    public static final ChunkStatus f_62320_ = new ChunkStatus("carvers", 8, POST_FEATURES, NOTHING);
    public static final ChunkStatus f_62322_ = new ChunkStatus("features", 8, POST_FEATURES,
            (level, generator, light, region, chunk) -> {
                Heightmap.m_64256_(chunk, POST_FEATURES);
                generator.applyBiomeDecoration(region, chunk);
            });
    public static final ChunkStatus f_279614_ = new ChunkStatus("initialize_light", 0, POST_FEATURES,
            (level, generator, light, region, chunk) -> chunk.m_284190_());
    public static final ChunkStatus f_62323_ = new ChunkStatus("light", 1, POST_FEATURES,
            (level, generator, light, region, chunk) -> {
                light.lightChunk(chunk.m_7697_());
                chunk.m_8094_(true);
            });
    public static final ChunkStatus f_62324_ = new ChunkStatus("spawn", 0, POST_FEATURES,
            (level, generator, light, region, chunk) -> generator.spawnOriginalMobs(region));
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 0, POST_FEATURES, NOTHING);

    private final String name;
    private final int index;
    private final int range;
    private final EnumSet<Heightmap.Types> heightmapsAfter;
    private final Task task;

    private ChunkStatus(String name, int range, EnumSet<Heightmap.Types> heightmapsAfter, Task task) {
        this.name = name;
        this.index = STATUSES.size();
        this.range = range;
        this.heightmapsAfter = heightmapsAfter;
        this.task = task;
        STATUSES.add(this);
    }

    /** The status of a name such as "minecraft:full"; empty for an unknown name. */
    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : STATUSES) {
            if (name.equals("minecraft:" + status.name) || name.equals(status.name)) {
                return status;
            }
        }
        return f_62314_;
    }

    public boolean m_62427_(ChunkStatus other) {
        return index >= other.index;
    }

    public int m_62488_() {
        return range;
    }

    public EnumSet<Heightmap.Types> m_62500_() {
        return heightmapsAfter;
    }

    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_280308_(Executor executor, ServerLevel level,
            ChunkGenerator generator, StructureTemplateManager templates, ThreadedLevelLightEngine light,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> fullChunkGetter,
            List<ChunkAccess> cache) {
        ChunkAccess chunk = cache.get(cache.size() / 2);
        if (this == f_62326_) {
            return fullChunkGetter.apply(chunk);
        }
        task.run(level, generator, light, new WorldGenRegion(level, cache, this, -1), chunk);
        if (chunk instanceof ProtoChunk proto && !proto.m_6415_().m_62427_(this)) {
            proto.m_7150_(this);
        }
        return CompletableFuture.completedFuture(Either.left(chunk));
    }

    public String getName() {
        return "minecraft:" + name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
