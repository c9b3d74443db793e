/*
 * Compares a person's pose keypoints with a reference skeleton and turns the difference into a
 * score and one spoken-style hint. Both skeletons are normalized by shoulder width and midpoint.
 * analyzeCoords then measures per-joint distances, averages them per bone, scores the mean error
 * and picks the worst bone above BAD_THRESHOLD. buildInstruction takes the worse endpoint of that
 * bone and turns its offset into a directional hint.
 */
package com.galnebex.app

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 姿势“框”对齐：把【你的关键点】和【参考骨架】都按肩距归一化后，
 * 逐关节算距离（越小越像），按骨段给出可执行的调整建议。
 */
object SkeletonAlign {

    /**
     * Localized display names used only in hint text; a joint key missing here falls back to a
     * generic body label.
     */
    private val JOINT_CN = mapOf(
        "nose" to L10n.t("头"), "l_shoulder" to L10n.t("左肩"), "r_shoulder" to L10n.t("右肩"),
        "l_elbow" to L10n.t("左肘"), "r_elbow" to L10n.t("右肘"),
        "l_wrist" to L10n.t("左手"), "r_wrist" to L10n.t("右手"),
        "l_hip" to L10n.t("左胯"), "r_hip" to L10n.t("右胯"),
        "l_knee" to L10n.t("左膝"), "r_knee" to L10n.t("右膝"),
        "l_ankle" to L10n.t("左脚"), "r_ankle" to L10n.t("右脚"))

    /**
     * Measured in normalized units, so 0.13 means 13% of the shoulder distance when both shoulders
     * are present.
     */
    const val BAD_THRESHOLD = 0.13f   // 单骨段对齐误差超过此值算“差”

    /**
     * Normalized coordinates, with -1 left in slots whose input joint was missing.
     */
    private data class Norm(val xs: FloatArray, val ys: FloatArray, val valid: BooleanArray)

    // 两者都按【肩距】归一
    private fun normalizeCoords(xs0: FloatArray, ys0: FloatArray): Norm {
        val n = xs0.size
        val xs = FloatArray(n) { -1f }; val ys = FloatArray(n) { -1f }
        /**
         * Any coordinate outside [0,1] marks the joint missing; it is then skipped by every later
         * distance.
         */
        val valid = BooleanArray(n) { i -> xs0[i] in 0f..1f && ys0[i] in 0f..1f }
        val ls = 1; val rs = 2; var scale: Float; var cx: Float; var cy: Float
        if (ls < n && rs < n && valid[ls] && valid[rs]) {
            val dx = xs0[ls] - xs0[rs]; val dy = ys0[ls] - ys0[rs]
            // The clamp avoids division blow-up when the shoulders coincide. Example: shoulders at
            // (0.4,0.5) and (0.6,0.5) give scale 0.2 and centre (0.5,0.5), so a point at (0.5,0.9)
            // becomes (0,2).
            scale = sqrt(dx * dx + dy * dy).coerceAtLeast(0.01f)
            cx = (xs0[ls] + xs0[rs]) / 2f; cy = (ys0[ls] + ys0[rs]) / 2f
        } else {                                          // 肩膀缺失 → 退化：以有效点的重心为中心、固定尺度
            var sx = 0f; var sy = 0f; var cnt = 0
            for (i in 0 until n) if (valid[i]) { sx += xs0[i]; sy += ys0[i]; cnt++ }
            // With no valid joints at all, every slot stays -1 and is marked invalid.
            if (cnt == 0) return Norm(xs, ys, valid)
            cx = sx / cnt; cy = sy / cnt; scale = 0.3f
        }
        for (i in 0 until n) if (valid[i]) { xs[i] = (xs0[i] - cx) / scale; ys[i] = (ys0[i] - cy) / scale }
        return Norm(xs, ys, valid)
    }

    private fun distXY(ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = ax - bx; val dy = ay - by; return sqrt(dx * dx + dy * dy)
    }

    /**
     * @param userNorm 你的骨架坐标（x,y∈[0,1]，范围外视为缺失）
     * @param ref      参考骨架
     * @param bones    要检查的骨段
     */
    fun analyze(userNorm: List<PointF>, ref: RefPose, bones: List<Pair<String, String>>): AlignResult {
        return analyze(userNorm, refPoints(ref), bones)
    }

    fun analyze(userNorm: List<PointF>, refPts: List<PointF>, bones: List<Pair<String, String>>): AlignResult {
        return analyzeCoords(
            userNorm.map { it.x }.toFloatArray(), userNorm.map { it.y }.toFloatArray(),
            refPts.map { it.x }.toFloatArray(), refPts.map { it.y }.toFloatArray(), bones)
    }

    fun analyzeCoords(ux0: FloatArray, uy0: FloatArray, rx0: FloatArray, ry0: FloatArray,
                      bones: List<Pair<String, String>>): AlignResult {
        val u = normalizeCoords(ux0, uy0)
        val r = normalizeCoords(rx0, ry0)
        val ux = u.xs; val uy = u.ys; val uv = u.valid
        val rx = r.xs; val ry = r.ys; val rv = r.valid

        // 每关节 = 你和参考之间的距离，任一方缺失记 -1
        val perJoint = JOINT_ORDER.indices.map { i ->
            if (i < ux.size && i < rx.size && uv[i] && rv[i]) distXY(ux[i], uy[i], rx[i], ry[i]) else -1f
        }
        // Averages only the endpoint errors that exist; a bone name absent from JOINT_ORDER gives
        // index -1, which getOrElse treats as missing. Example: errors 0.10 and missing give 0.10.
        val perBone = bones.map { (a, b) ->
            val ea = perJoint.getOrElse(JOINT_ORDER.indexOf(a)) { -1f }
            val eb = perJoint.getOrElse(JOINT_ORDER.indexOf(b)) { -1f }
            val s = listOf(ea, eb).filter { it >= 0f }
            if (s.isEmpty()) -1f else s.average().toFloat()
        }
        // Bones whose value is -1 can never exceed the threshold, so they are not flagged.
        val incorrect = perBone.indices.filter { perBone[it] > BAD_THRESHOLD }.toSet()

        val valid = perJoint.filter { it >= 0f }
        // With no comparable joint the error is taken as 1, which clamps the score to 0.
        val avgErr = if (valid.isEmpty()) 1f else valid.average().toFloat()
        // 平均误差 0 → 1，0.35 → 0
        val score = (1f - avgErr / 0.35f).coerceIn(0f, 1f)

        // 误差最大且超过阈值的骨段，没有则为 -1
        var worst = -1
        // Starting at the threshold means only bones strictly above it qualify, and on ties the
        // earlier bone is kept.
        var worstErr = BAD_THRESHOLD
        perBone.forEachIndexed { i, e ->
            if (e > worstErr) { worstErr = e; worst = i }
        }
        val instr = if (worst < 0)
            L10n.t("骨架对齐了，按快门 ✨")
        else buildInstruction(bones[worst], ux, uy, rx, ry, uv, rv, worstErr)
        return AlignResult(score, perJoint, perBone, incorrect, worst, instr)
    }

    private fun buildInstruction(
        b: Pair<String, String>, ux: FloatArray, uy: FloatArray, rx: FloatArray, ry: FloatArray,
        uv: BooleanArray, rv: BooleanArray, err: Float,
    ): String {
        // Endpoint errors are recomputed from the normalized arrays rather than read from perBone.
        val i1 = JOINT_ORDER.indexOf(b.first); val i2 = JOINT_ORDER.indexOf(b.second)
        val e1 = if (i1 in ux.indices && i1 in rx.indices && uv[i1] && rv[i1]) distXY(ux[i1], uy[i1], rx[i1], ry[i1]) else -1f
        val e2 = if (i2 in ux.indices && i2 in rx.indices && uv[i2] && rv[i2]) distXY(ux[i2], uy[i2], rx[i2], ry[i2]) else -1f
        // On equal errors, or when the second endpoint is missing (-1), the first endpoint is
        // chosen.
        val offIdx = if (e2 > e1) i2 else i1
        if (offIdx !in JOINT_ORDER.indices) return L10n.t("照着白色轮廓把姿势摆到位")
        val offName = JOINT_CN[JOINT_ORDER[offIdx]] ?: L10n.t("身体")

        // 该端点在归一化帧里的二维偏差（x 右正；y 下正）
        if (offIdx !in ux.indices || offIdx !in rx.indices || !uv[offIdx] || !rv[offIdx])
            // Reached when the chosen endpoint is missing on either side, so the hint asks for it
            // to be visible.
            return String.format(L10n.t("让%s 出现在画面里，再对齐白色轮廓"), offName)

        val dx = ux[offIdx] - rx[offIdx]; val dy = uy[offIdx] - ry[offIdx]
        val sugDeg = (abs(if (abs(dx) > abs(dy)) dx else dy) * 90f).toInt().coerceIn(5, 45)

        // 偏差较大的方向决定提示；纵向严格更大时才提示抬/放
        return if (abs(dy) > abs(dx)) {
            // Image y grows downward, so dy > 0 means the joint sits below the reference. Example:
            // dx=0.05, dy=-0.2 takes this vertical branch with the downward hint.
            if (dy > 0) String.format(L10n.t("请把手和%s 往上抬一点"), offName)
            else String.format(L10n.t("请把手和%s 往下放一点"), offName)
        } else {
            // Also reached when |dx| equals |dy|; dx > 0 means the joint lies right of the
            // reference in image coordinates.
            if (dx > 0) String.format(L10n.t("往你的左边挪一点%s"), offName)
            else String.format(L10n.t("往你的右边挪一点%s"), offName)
        }
    }
}
