package com.example.pregen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** The per-world record of the chunks this mod saved and of the last run; see the save-file work. */
public class PreGenSaveFile {

    public static PreGenSaveFile load(ServerLevel level) throws IOException {
        throw new UnsupportedOperationException("The save file is not written yet");
    }

    public static boolean delete(ServerLevel level) throws IOException {
        throw new UnsupportedOperationException("The save file is not written yet");
    }

    public boolean seedChanged() {
        throw new UnsupportedOperationException();
    }

    public Path file() {
        throw new UnsupportedOperationException();
    }

    public long doneChunks() {
        throw new UnsupportedOperationException();
    }

    public LongSet doneAmong(long[] positions) {
        throw new UnsupportedOperationException();
    }

    public boolean isDone(int chunkX, int chunkZ) {
        throw new UnsupportedOperationException();
    }

    public void markDone(List<ChunkPos> positions) {
        throw new UnsupportedOperationException();
    }

    public void setLastRun(int worldK, int centerX, int centerZ, boolean completed) {
        throw new UnsupportedOperationException();
    }

    public boolean hasLastRun() {
        throw new UnsupportedOperationException();
    }

    public boolean lastCompleted() {
        throw new UnsupportedOperationException();
    }

    public int lastWorldK() {
        throw new UnsupportedOperationException();
    }

    public int lastCenterX() {
        throw new UnsupportedOperationException();
    }

    public int lastCenterZ() {
        throw new UnsupportedOperationException();
    }

    public void save() throws IOException {
        throw new UnsupportedOperationException();
    }
}
