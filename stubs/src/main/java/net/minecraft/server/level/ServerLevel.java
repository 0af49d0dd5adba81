/*
 * Stand-in of Minecraft's ServerLevel (not the real game): one dimension of the server, with its
 * chunk source, ticks and seed. On start it holds the 3x3 spawn chunks around chunk 0, 0 as
 * finished chunks, loaded from its region files or generated, and it saves them when it stops.
 */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final int minY;
    private final int height;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final StructureManager structureManager = new StructureManager();
    private final PoiManager poiManager = new PoiManager();
    private volatile long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height, long seed,
            ChunkGenerator generator, Path regionFolder) {
        super(dimension);
        this.server = server;
        this.minY = minY;
        this.height = height;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, new ChunkMap(this, regionFolder), generator, new RandomState(seed));
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public long m_46467_() {
        return gameTime;
    }

    /**
     * Only game time advances; the game's level tick also runs block and fluid ticks, entities,
     * weather and chunk ticking.
     */
    public void tick() {
        gameTime++;
    }

    public long m_7328_() {
        return seed;
    }

    public RegistryAccess m_9598_() {
        return server.registryAccess();
    }

    public LevelTicks<Block> m_183326_() {
        return blockTicks;
    }

    public LevelTicks<Fluid> m_183324_() {
        return fluidTicks;
    }

    public StructureManager m_215010_() {
        return structureManager;
    }

    public StructureTemplateManager m_215082_() {
        return server.templateManager();
    }

    public PoiManager m_8904_() {
        return poiManager;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    /** Holds the 3x3 spawn chunks: stored ones are loaded, the rest generated with their neighbours. */
    public void holdSpawnChunks() {
        ChunkMap chunkMap = chunkSource.f_8325_;
        Map<Long, ProtoChunk> chunks = new HashMap<>();
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                chunks.put(ChunkPos.m_45589_(dx, dz), new ProtoChunk(new ChunkPos(dx, dz), UpgradeData.f_63320_, this,
                        m_9598_().m_175515_(Registries.f_256952_), null));
            }
        }
        boolean[] stored = new boolean[9];
        for (int i = 0; i < 9; i++) {
            ChunkPos pos = new ChunkPos(i % 3 - 1, i / 3 - 1);
            try {
                CompoundTag tag = chunkMap.read(pos);
                if (tag != null && ChunkStatus.byName(tag.m_128461_("Status")) == ChunkStatus.f_62326_) {
                    chunkMap.hold(new LevelChunk(this, ChunkSerializer.m_188230_(this, poiManager, pos, tag), null));
                    stored[i] = true;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (IntStream.range(0, 9).allMatch(i -> stored[i])) {
            return;
        }
        run(chunks, 3, 0, ChunkStatus.f_62315_, ChunkStatus.f_62316_, ChunkStatus.f_62317_, ChunkStatus.f_62318_,
                ChunkStatus.f_62319_, ChunkStatus.f_62320_);
        run(chunks, 2, 1, ChunkStatus.f_62322_);
        run(chunks, 1, 0, ChunkStatus.f_279614_, ChunkStatus.f_62323_, ChunkStatus.f_62324_);
        for (int i = 0; i < 9; i++) {
            if (!stored[i]) {
                LevelChunk chunk = new LevelChunk(this, chunks.get(ChunkPos.m_45589_(i % 3 - 1, i / 3 - 1)), null);
                chunk.m_156369_();
                chunk.m_8092_(true);
                chunkMap.hold(chunk);
            }
        }
    }

    /** Runs the statuses on every chunk within the reach of 0, 0, each with a cache of the radius. */
    private void run(Map<Long, ProtoChunk> chunks, int reach, int radius, ChunkStatus... statuses) {
        for (ChunkStatus status : statuses) {
            for (int z = -reach; z <= reach; z++) {
                for (int x = -reach; x <= reach; x++) {
                    List<ChunkAccess> cache = new ArrayList<>();
                    for (int cz = z - radius; cz <= z + radius; cz++) {
                        for (int cx = x - radius; cx <= x + radius; cx++) {
                            cache.add(chunks.get(ChunkPos.m_45589_(cx, cz)));
                        }
                    }
                    // Each step runs at once on the calling thread through Runnable::run, and the
                    // function passed back to the step hands the chunk back unchanged; the game
                    // runs steps on its world-generation executor and uses that function to turn
                    // the chunk into a full level chunk.
                    status.m_280308_(Runnable::run, this, chunkSource.m_8481_(), server.templateManager(), chunkSource.m_7827_(),
                            chunk -> CompletableFuture.completedFuture(Either.left(chunk)), cache).join();
                }
            }
        }
    }

    /** Saves the held chunks that changed since they were loaded or saved. */
    public void save() throws IOException {
        for (ChunkHolder holder : chunkSource.f_8325_.holders()) {
            ChunkAccess chunk = holder.m_140089_();
            if (chunk.isUnsaved()) {
                chunkSource.f_8325_.write(chunk.m_7697_(), ChunkSerializer.m_63454_(this, chunk));
                chunk.m_8092_(false);
            }
        }
    }
}
