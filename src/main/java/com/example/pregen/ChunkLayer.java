package com.example.pregen;

/** The layers a grid runs: structures and terrain with executeLayer, lighting and features with executePhased. */
public enum ChunkLayer {
    STRUCTURES,
    TERRAIN_PIPELINE,
    LIGHTING,
    FEATURES
}
