package com.example.skinscopeai.model

/**
 * Condition map over the skin region [box]. Each layer is a [cols]x[rows] grid of cells,
 * keyed by [HeatLayer].
 */
class SkinHeatmap(
    val box: DetectionBox,
    val cols: Int,
    val rows: Int,
    private val layers: Map<HeatLayer, FloatArray>
) {
    /**
     * getValue throws NoSuchElementException when kind has no layer, so every requested layer must
     * be supplied.
     */
    fun layer(kind: HeatLayer): FloatArray = layers.getValue(kind)
}
