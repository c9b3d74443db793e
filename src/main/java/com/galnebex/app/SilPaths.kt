/*
 * Converts each Sil kind's SilShapes primitives into Android Paths on first request and caches
 * them, keeping fills and width-paired strokes in separate maps.
 */
package com.galnebex.app

import android.graphics.Path

// 轮廓路径按姿态懒建并缓存(免重复解析)
object SilPaths {
    private val fillCache = HashMap<Sil, List<Path>>()
    private val strokeCache = HashMap<Sil, List<Pair<Path, Float>>>()

    fun fills(kind: Sil): List<Path> = fillCache.getOrPut(kind) {
        SilShapes.prims(kind).filterIsInstance<SilPrim.Fill>().map { Path().apply { parseSilPath(it.d, this) } }
    }

    /**
     * Each stroke Path is paired with its primitive's width, keeping the primitives' order.
     */
    fun strokes(kind: Sil): List<Pair<Path, Float>> = strokeCache.getOrPut(kind) {
        SilShapes.prims(kind).filterIsInstance<SilPrim.Stroke>().map {
            Path().apply { parseSilPath(it.d, this) } to it.width
        }
    }
}
