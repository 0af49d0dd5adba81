/*
 * Writes chunks to a shared server's region files through the run's chunk IO and reads them back.
 * It checks what a second write keeps or replaces, how stored chunks are found per region and
 * counted full by status or by the save file, and how feature writes merge into a stored chunk's
 * blocks, block entities and heightmap. Each test uses chunk positions of its own, so the tests do
 * not meet in the shared world.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Region files as the run writes, reads and merges them. */
class WorldChunkIOTest {
    @TempDir
    static Path folder;
    private static TestServer server;
    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        server = new TestServer(folder);
        level = server.server.m_129880_(Level.f_46428_);
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.close();
    }

    /** A chunk at the status with one block set and one pig, framed as the run frames it. */
    static WorldChunkIO.EncodedChunk chunk(ServerLevel level, int x, int z, ChunkStatus status, BlockState block) throws IOException {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(x, z), UpgradeData.f_63320_, level, level.m_9598_().m_175515_(Registries.f_256952_), null);
        chunk.m_7150_(status);
        // The block goes to the chunk's corner column, x * 16 and z * 16, at y 64, where blockAt
        // reads it back later.
        chunk.m_6978_(new BlockPos(x * 16, 64, z * 16), block, false);
        // The NBT, with a pig added to its entities, goes through the region version's compressing
        // stream into the framed buffer, framed as the run writes chunks.
        FramedChunkBuffer framed = new FramedChunkBuffer(RegionFileVersion.f_63744_.m_63755_());
        CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
        ListTag entities = new ListTag();
        CompoundTag pig = new CompoundTag();
        pig.m_128359_("id", "minecraft:pig");
        entities.add(pig);
        tag.m_128365_("entities", entities);
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.f_63744_.m_63762_(framed))) {
            NbtIo.m_128941_(tag, out);
        }
        return new WorldChunkIO.EncodedChunk(chunk.m_7697_(), framed.frame());
    }

    private static BlockState blockAt(CompoundTag tag, int x, int y, int z) {
        // The section index is (y >> 4) + 4 because the lowest of the 24 sections is -4; y 64
        // gives 8, and x 640 is chunk 40 at local 0.
        return SeamWrites.finalFromStored(tag, -4, 24).states()[(y >> 4) + 4].m_63087_(x & 15, y & 15, z & 15);
    }

    @Test
    void writtenChunksReadBackAndAChunkStoredFullMeanwhileIsKept() throws Exception {
        WorldChunkIO io = WorldChunkIO.forLevel(level);
        // The first write passes true and stores both chunks, (40, 40) at one status and (41, 40)
        // at another.
        WorldChunkIO.WriteResult first = io.write(List.of(chunk(level, 40, 40, ChunkStatus.f_62326_, Blocks.STONE.m_49966_()),
                chunk(level, 41, 40, ChunkStatus.f_62320_, Blocks.STONE.m_49966_())), true).done().join();
        assertEquals(2, first.written);
        // The second passes false: (40, 40), already stored at that same status, is skipped and
        // keeps its stone, while (41, 40) is replaced with dirt.
        WorldChunkIO.WriteResult second = io.write(List.of(chunk(level, 40, 40, ChunkStatus.f_62326_, Blocks.DIRT.m_49966_()),
                chunk(level, 41, 40, ChunkStatus.f_62326_, Blocks.DIRT.m_49966_())), false).done().join();
        assertEquals(1, second.written);
        assertEquals(1, second.skippedExisting);
        assertEquals(Blocks.STONE.m_49966_(), blockAt(io.load(ChunkPos.m_45589_(40, 40)).join().orElseThrow(), 640, 64, 640));
        assertEquals(Blocks.DIRT.m_49966_(), blockAt(io.load(ChunkPos.m_45589_(41, 40)).join().orElseThrow(), 656, 64, 640));
        assertTrue(io.load(ChunkPos.m_45589_(42, 40)).join().isEmpty());
        // These positions are region coordinates: region (1, 1) spans chunks 32..63 on each axis
        // and holds both written chunks, region (9, 9) holds none; both chunks count as full once
        // the second write stored (41, 40) at the status of (40, 40).
        WorldChunkIO.StoredChunks stored = io.findStoredInRegions(LongSet.of(ChunkPos.m_45589_(1, 1), ChunkPos.m_45589_(9, 9)), null).join();
        assertEquals(LongSet.of(ChunkPos.m_45589_(40, 40), ChunkPos.m_45589_(41, 40)), stored.present());
        assertEquals(LongSet.of(ChunkPos.m_45589_(40, 40), ChunkPos.m_45589_(41, 40)), stored.full());
    }

    @Test
    void chunksTheSaveFileRecordsAreFullUnreadAndOthersGoByTheirStatus() throws Exception {
        WorldChunkIO io = WorldChunkIO.forLevel(level);
        io.write(List.of(chunk(level, -40, 70, ChunkStatus.f_62320_, Blocks.STONE.m_49966_()),
                chunk(level, -39, 70, ChunkStatus.f_62320_, Blocks.STONE.m_49966_()),
                chunk(level, -38, 70, ChunkStatus.f_62326_, Blocks.STONE.m_49966_())), true).done().join();
        PreGenSaveFile saveFile = PreGenSaveFile.load(level);
        // (-40, 70) is recorded as done though stored at the status of (-39, 70), and (-37, 70) is
        // recorded but never stored.
        saveFile.markDone(List.of(new ChunkPos(-40, 70), new ChunkPos(-37, 70)));
        WorldChunkIO.StoredChunks stored = io.findStoredInRegions(LongSet.of(ChunkPos.m_45589_(-2, 2)), saveFile).join();
        // Present comes from the region file alone, so (-37, 70) is missing; full takes (-40, 70)
        // from the save file and (-38, 70) from its stored status, but not (-39, 70).
        assertEquals(LongSet.of(ChunkPos.m_45589_(-40, 70), ChunkPos.m_45589_(-39, 70), ChunkPos.m_45589_(-38, 70)), stored.present());
        assertEquals(LongSet.of(ChunkPos.m_45589_(-40, 70), ChunkPos.m_45589_(-38, 70)), stored.full());
    }

    @Test
    void writesAreMergedIntoAStoredChunkWithTheirBlockEntityAndHeightmap() throws Exception {
        WorldChunkIO io = WorldChunkIO.forLevel(level);
        io.write(List.of(chunk(level, -70, 3, ChunkStatus.f_62326_, Blocks.STONE.m_49966_())), true).done().join();
        CompoundTag chest = new CompoundTag();
        chest.m_128359_("id", "minecraft:chest");
        chest.m_128405_("x", -1117);
        chest.m_128405_("y", 100);
        chest.m_128405_("z", 52);
        BlockState air = Blocks.f_50016_.m_49966_();
        // Both writes fall in chunk (-70, 3), since -1118 >> 4 and -1117 >> 4 are -70 and 53 >> 4
        // and 52 >> 4 are 3; the returned count is of chunks, so one.
        int merged = io.mergeIntoSaved(Map.of(ChunkPos.m_45589_(-70, 3), List.of(
                new SeamWrites.Write(-1118, 90, 53, air, Blocks.OAK_LEAVES.m_49966_(), null),
                new SeamWrites.Write(-1117, 100, 52, air, Blocks.CHEST.m_49966_(), chest)))).join();
        assertEquals(1, merged);
        CompoundTag tag = io.load(ChunkPos.m_45589_(-70, 3)).join().orElseThrow();
        assertEquals(Blocks.OAK_LEAVES.m_49966_(), blockAt(tag, -1118, 90, 53));
        assertEquals(Blocks.CHEST.m_49966_(), blockAt(tag, -1117, 100, 52));
        // The block set earlier at the chunk's corner, (-1120, 64, 48), survives the merge, and so
        // does the pig.
        assertEquals(Blocks.STONE.m_49966_(), blockAt(tag, -1120, 64, 48));
        assertEquals(chest, tag.m_128437_("block_entities", 10).m_128728_(0));
        assertEquals(1, tag.m_128437_("entities", 10).size());
        // The motion-blocking height of column (3, 4): 9 bits a column, 7 columns a long, above y = -64.
        long[] heights = tag.m_128469_("Heightmaps").m_128467_("MOTION_BLOCKING");
        // Block -1117 is local x 3 and 52 is local z 4, giving index 67, so the height sits in
        // long 9 at bit 36; the chest at y 100 makes it 101.
        int column = 3 + 4 * 16;
        assertEquals(101, (int) (heights[column / 7] >>> (column % 7 * 9) & 511) - 64);
    }
}
