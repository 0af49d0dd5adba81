package com.example.pregen;

/**
 * The area of one run: the whole chunks that cover a square of {@code worldSizeBlocks} blocks
 * around the centre, cut into square tiles of {@code batchSizeBlocks / 16} chunks. The last row
 * and column of tiles hold what is left, so the tiles' chunks add up to the area's.
 */
public class ChunkBatchPlan {

    /** One tile: its chunk-aligned corner and its size in chunks. */
    public record Tile(int minBlockX, int minBlockZ, int chunksX, int chunksZ) {
        public int totalChunks() {
            return chunksX * chunksZ;
        }
    }

    private final int minBlockX;
    private final int minBlockZ;
    private final int minChunkX;
    private final int minChunkZ;
    private final int chunksX;
    private final int chunksZ;
    private final int tileChunks;
    private final int tilesPerAxis;

    public ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks, int centerX, int centerZ) {
        // An odd size puts the extra block on the positive side.
        this.minBlockX = centerX - worldSizeBlocks / 2;
        this.minBlockZ = centerZ - worldSizeBlocks / 2;
        this.minChunkX = Math.floorDiv(minBlockX, 16);
        this.minChunkZ = Math.floorDiv(minBlockZ, 16);
        this.chunksX = Math.floorDiv(minBlockX + worldSizeBlocks - 1, 16) - minChunkX + 1;
        this.chunksZ = Math.floorDiv(minBlockZ + worldSizeBlocks - 1, 16) - minChunkZ + 1;
        this.tileChunks = Math.max(1, batchSizeBlocks / 16);
        this.tilesPerAxis = (Math.max(chunksX, chunksZ) + tileChunks - 1) / tileChunks;
    }

    public int minBlockX() {
        return minBlockX;
    }

    public int minBlockZ() {
        return minBlockZ;
    }

    public int chunksX() {
        return chunksX;
    }

    public int chunksZ() {
        return chunksZ;
    }

    public int tilesPerAxis() {
        return tilesPerAxis;
    }

    public int totalBatches() {
        return tilesPerAxis * tilesPerAxis;
    }

    public int totalChunks() {
        return chunksX * chunksZ;
    }

    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= minChunkX && chunkX < minChunkX + chunksX && chunkZ >= minChunkZ && chunkZ < minChunkZ + chunksZ;
    }

    /** The tile in column {@code tx} and row {@code tz}; a tile past a shorter axis holds no chunks. */
    public Tile tile(int tx, int tz) {
        int offsetX = tx * tileChunks;
        int offsetZ = tz * tileChunks;
        return new Tile((minChunkX + offsetX) * 16, (minChunkZ + offsetZ) * 16,
                Math.max(0, Math.min(tileChunks, chunksX - offsetX)),
                Math.max(0, Math.min(tileChunks, chunksZ - offsetZ)));
    }
}
