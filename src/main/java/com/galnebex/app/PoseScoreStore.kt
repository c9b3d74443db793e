package com.galnebex.app

import android.content.Context

/**
 * Per-key history of pose scores (posture + scene + pose): an EWMA of the totals and how many
 * there were, kept in SharedPreferences. trim() keeps only the most recently scored keys.
 */
class PoseScoreStore(ctx: Context) {
    data class Entry(val ewma: Float, val count: Int, val at: Long)

    private val sp = ctx.getSharedPreferences("pose_scores", Context.MODE_PRIVATE)

    fun key(posture: String, scene: String, poseId: String) = "$posture|$scene|$poseId"

    fun get(key: String): Entry? {
        val p = (sp.all[key] as? String)?.split(',') ?: return null
        return runCatching { Entry(p[0].toFloat(), p[1].toInt(), p[2].toLong()) }.getOrNull()
    }

    /** The first score starts the average; each later one moves it by [ALPHA] of the difference. */
    fun record(key: String, total: Float) {
        val e = get(key)
        val ewma = if (e == null) total else e.ewma + ALPHA * (total - e.ewma)
        sp.edit().putString(key, "$ewma,${(e?.count ?: 0) + 1},${System.currentTimeMillis()}").apply()
    }

    fun trim() {
        val keys = sp.all.keys.mapNotNull { k -> get(k)?.let { k to it.at } }
        if (keys.size <= MAX_KEYS) return
        val ed = sp.edit()
        keys.sortedByDescending { it.second }.drop(MAX_KEYS).forEach { ed.remove(it.first) }
        ed.apply()
    }

    companion object {
        private const val ALPHA = 0.3f
        private const val MAX_KEYS = 200
    }
}
