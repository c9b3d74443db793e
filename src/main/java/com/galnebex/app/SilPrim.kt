package com.galnebex.app

/** A drawable vector primitive in the silhouette's 200×340 viewBox. */
sealed class SilPrim {
    /**
     * Path data d must use only the commands parseSilPath reads.
     */
    data class Fill(val d: String) : SilPrim()
    /**
     * width is in viewBox units and scales with the figure.
     */
    data class Stroke(val d: String, val width: Float) : SilPrim()
    /** A circle; [stroke]=true draws an outlined (optionally [dash]ed) ring, else a solid fill. */
    data class Circle(val cx: Float, val cy: Float, val r: Float, val stroke: Boolean = false, val dash: Boolean = false) : SilPrim()
    /** A dashed horizontal/vertical line (horizon, baselines). */
    data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val width: Float) : SilPrim()
}
