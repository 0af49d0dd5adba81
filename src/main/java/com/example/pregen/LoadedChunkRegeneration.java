/*
 * Overwrites chunks the server already holds with chunks taken from an InMemoryChunkGrid, so
 * loaded copies match freshly generated content. apply first drops excluded core positions, then
 * submits one task through server.m_18691_ that gathers each holder's m_140090_ future, and waits
 * for all of them on the calling thread. It then submits the positions in slices of SLICE,
 * stopping between slices once server.m_130010_() is false. For each held chunk it calls replace,
 * which copies sections, heightmaps and other data into that same object. LevelChunk targets also
 * get tick, section and client updates; other targets are finished as ProtoChunk.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

/** Replaces the content of already-loaded chunks under a freshly generated region. */
final class LoadedChunkRegeneration {
    /**
     * Positions handled per submitted task; 40 positions run as slices [0,16), [16,32) and
     * [32,40), each awaited before the next is sent.
     */
    private static final int SLICE = 16;
    /**
     * Upper bound on each wait in await; past it the whole apply call fails with
     * IllegalStateException.
     */
    private static final long TIMEOUT_SECONDS = 120L;

    private LoadedChunkRegeneration() {
    }

    /**
     * Convenience form that excludes nothing and overwrites every held chunk, complete or not.
     */
    static void apply(ServerLevel level, InMemoryChunkGrid grid) {
        apply(level, grid, LongSets.EMPTY_SET, false);
    }

    static void apply(ServerLevel level, InMemoryChunkGrid grid, LongSet excluded, boolean preserveCompleteChunks) {
        MinecraftServer server = level.m_7654_();
        // Excluded positions are dropped once here, so the wait step and the replacement loop work
        // on the same list.
        long[] loadedCorePositions = Arrays.stream(grid.getCorePositions())
                .filter(pos -> !excluded.contains(pos))
                .toArray();

        // The submitted task only gathers futures and returns their allOf combination; this await
        // yields that combined future rather than blocking inside the task.
        CompletableFuture<Void> chunkSaves = await(server.m_18691_(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.m_7726_().f_8325_;
            List<CompletableFuture<ChunkAccess>> saves = new ArrayList<>();
            for (long pos : loadedCorePositions) {
                ChunkHolder holder = holder(chunkMap, pos);
                if (holder != null) {
                    // Positions with no holder add no future; an empty list makes allOf return an
                    // already completed future.
                    saves.add(holder.m_140090_());
                }
            }
            return CompletableFuture.allOf(saves.toArray(new CompletableFuture[0]));
        }), "server chunk list");
        // Waited on the calling thread, outside the submitted work, so the submitted task never
        // sits blocked on these futures.
        await(chunkSaves, "pending chunk saves");

        for (int start = 0; start < loadedCorePositions.length; start += SLICE) {
            // Checked before each slice; once false, apply returns and the remaining positions
            // keep their current content.
            if (!server.m_130010_()) {
                return;
            }
            // Copied into effectively final locals because the lambda captures them while the loop
            // variable start keeps changing.
            int from = start;
            int to = Math.min(loadedCorePositions.length, start + SLICE);
            await(server.m_18691_(() -> {
                ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.m_7726_().f_8325_;
                for (int index = from; index < to; index++) {
                    long pos = loadedCorePositions[index];
                    ChunkHolder holder = holder(chunkMap, pos);
                    // A missing holder gives null, and null skips the replacement below.
                    ChunkAccess loaded = holder == null ? null : holder.m_140089_();
                    // With preserveCompleteChunks, a chunk that WorldChunkIO.isFull accepts is
                    // left untouched.
                    if (preserveCompleteChunks && WorldChunkIO.isFull(loaded)) {
                        continue;
                    }
                    // The wrapper is swapped for the chunk its m_62768_ returns, so replace writes
                    // into that object and takes the LevelChunk path when it is one.
                    if (loaded instanceof ImposterProtoChunk imposter) {
                        loaded = imposter.m_62768_();
                    }
                    if (loaded != null) {
                        // The packed position is split with ChunkPos.m_45592_ and m_45602_ into
                        // the two coordinates grid.getChunk takes.
                        ProtoChunk generated = grid.getChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos));
                        replace(level, loaded, generated);
                    }
                }
                return null;
            }), "loaded chunk replacement");
        }
    }

    /**
     * Every failure becomes an IllegalStateException naming what was awaited; an
     * ExecutionException is unwrapped to its cause, and an interrupt restores the thread's
     * interrupt flag before throwing.
     */
    private static <T> T await(CompletableFuture<T> future, String what) {
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException timeout) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", timeout);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, interrupted);
        } catch (ExecutionException failure) {
            throw new IllegalStateException(what + " failed", failure.getCause());
        }
    }

    /**
     * Looks in three maps in a fixed order (updating, then visible, then pending unloads) and
     * returns the first hit, or null when none has the position.
     */
    static ChunkHolder holder(ChunkMapAccessor chunkMap, long pos) {
        ChunkHolder holder = chunkMap.pregen$getUpdatingChunk(pos);
        if (holder == null) {
            holder = chunkMap.pregen$getVisibleChunk(pos);
        }
        return holder != null ? holder : chunkMap.pregen$getPendingUnloads().get(pos);
    }

    /**
     * True only when all eight surrounding chunks return non-null from m_7131_; the centre chunk
     * itself is not checked.
     */
    private static boolean neighborsLoaded(ServerLevel level, ChunkPos pos) {
        ServerChunkCache chunks = level.m_7726_();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && chunks.m_7131_(pos.f_45578_ + dx, pos.f_45579_ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies generated into held in place, so every existing reference to held sees the new
     * content; generated is only read.
     */
    private static void replace(ServerLevel level, ChunkAccess held, ProtoChunk generated) {
        LevelChunk live = held instanceof LevelChunk chunk ? chunk : null;
        // Iterates a snapshot because m_8114_ is called for each entry of the same collection.
        for (BlockPos pos : List.copyOf(held.m_5928_())) {
            held.m_8114_(pos);
        }
        if (live != null) {
            live.m_187957_();
        }

        // Copies held's number of sections, so generated must have at least as many or arraycopy
        // throws.
        System.arraycopy(generated.m_7103_(), 0, held.m_7103_(), 0, held.m_7103_().length);
        for (Map.Entry<Heightmap.Types, Heightmap> entry : generated.m_6890_()) {
            // A proto target takes every heightmap type; a live one only the types in
            // ChunkStatus.f_62326_.m_62500_().
            if (live == null || ChunkStatus.f_62326_.m_62500_().contains(entry.getKey())) {
                held.m_6511_(entry.getKey(), entry.getValue().m_64239_());
            }
        }
        held.m_8040_(generated.m_6633_());
        held.m_62737_(generated.m_62769_());
        held.m_183400_(null);
        held.m_6141_(0L);
        System.arraycopy(generated.m_6720_(), 0, held.m_6720_(), 0, held.m_6720_().length);
        held.m_284190_();
        held.m_8094_(generated.m_6332_());

        if (live != null) {
            // fresh is built from generated only to supply LevelChunk-form data that is moved into
            // live below; it is not kept afterwards.
            LevelChunk fresh = new LevelChunk(level, generated, null);
            // Both chunks get the same level.m_46467_() value before anything moves from fresh to
            // live.
            fresh.m_187985_(level.m_46467_());
            live.m_187985_(level.m_46467_());

            ChunkPos pos = live.m_7697_();
            // Covers the whole column, from level.m_141937_() up to one below level.m_151558_().
            BoundingBox bounds = new BoundingBox(
                    pos.m_45604_(), level.m_141937_(), pos.m_45605_(),
                    pos.m_45608_(), level.m_151558_() - 1, pos.m_45609_());
            // Both level-wide tick containers drop entries inside this column before fresh's ticks
            // are added, so the old content's ticks do not survive next to the new ones.
            level.m_183326_().m_193234_(bounds);
            level.m_183324_().m_193234_(bounds);
            fresh.m_62954_().values().forEach(live::m_142169_);
            generated.m_63294_().values().forEach(live::m_5604_);
            ((LevelChunkTicks<Block>) fresh.m_183531_()).m_193196_().forEach(live.m_183531_()::m_183393_);
            ((LevelChunkTicks<Fluid>) fresh.m_183526_()).m_193196_().forEach(live.m_183526_()::m_183393_);
            live.m_156369_();
            // Each section index becomes a SectionPos through live.m_151568_ and is passed with
            // its section to level.m_8904_().
            for (int section = 0; section < live.m_7103_().length; section++) {
                level.m_8904_().m_280570_(SectionPos.m_123196_(pos, live.m_151568_(section)), live.m_7103_()[section]);
            }
            // m_62812_ runs only when all eight neighbours are present; otherwise this call skips
            // it.
            if (neighborsLoaded(level, pos)) {
                live.m_62812_();
            }

            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    live, level.m_7726_().m_7827_(), null, null);
            // The packet is built after every change so it carries the new content, and it goes to
            // each player that m_183262_(pos, false) returns.
            level.m_7726_().f_8325_.m_183262_(pos, false)
                    .forEach(player -> player.f_8906_.m_9829_(packet));
        } else {
            // A target that is not a LevelChunk must be a ProtoChunk, or the casts below throw
            // ClassCastException; its status ends at ChunkStatus.f_62326_, the same status whose
            // heightmap types filter live targets.
            generated.m_63292_().values().forEach(held::m_142169_);
            generated.m_63294_().values().forEach(held::m_5604_);
            ((ProtoChunk) held).m_63209_(level.m_7726_().m_7827_());
            ((ProtoChunk) held).m_7150_(ChunkStatus.f_62326_);
        }

        // Applied on both paths as the last step.
        held.m_8092_(true);
    }
}
