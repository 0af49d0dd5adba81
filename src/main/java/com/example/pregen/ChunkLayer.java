package com.example.pregen;

/** The grid-wide steps a tile is generated in, in order. */
public enum ChunkLayer {
    STRUCTURES,
    TERRAIN_PIPELINE,
    CARVERS,
    FEATURES,
    LIGHTING
}
