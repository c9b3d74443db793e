/*
 * Turns one frame's signals into a scene guess and a short list of coaching hints, with no stored
 * state. detectScene adds fixed weights per candidate scene and keeps the top score only if it
 * clears a threshold. coach checks light and blur, then framing, then scene advice, and keeps the
 * first three hints.
 */
package com.galnebex.app

import kotlin.math.abs

/**
 * Scene detection + composition/light coaching.
 * A rule engine over simple frame signals, not a model-based classifier.
 */
object FrameAnalyzer {

    fun detectScene(s: FrameSignals): Scene {
        // Example: brightness 0.2 and darkRatio 0.6 give 0.55 + 0.30 = 0.85, enough for NIGHT if
        // no other score is higher.
        val night = (if (s.brightness < 0.22f) 0.55f else if (s.brightness < 0.32f) 0.30f else 0f) +
            s.darkRatio * 0.5f + (if (s.backlit) 0.05f else 0f)
        val food = (if (!s.hasPerson) 0.25f else 0f) + s.warmRatio * 0.45f +
            (if (s.pitchDeg > 25f) 0.35f else if (s.pitchDeg > 12f) 0.15f else 0f) +
            (if (s.saturation > 0.32f) 0.15f else 0f)
        // With a person, portrait scores 0.85 when brightness is in range and 0.70 otherwise; 0.70
        // is below the 0.72 cutoff, so a person in poor light falls back to GENERAL.
        val portrait = (if (s.hasPerson) 0.5f else 0f) + 0.2f +
            (if (s.brightness in 0.3f..0.85f) 0.15f else 0f)
        val landscape = (if (!s.hasPerson) 0.35f else 0f) +
            (if (s.brightness > 0.5f) 0.18f else 0f) +
            (if (abs(s.pitchDeg) < 12f) 0.12f else 0f) +
            (if (abs(s.tiltDeg) < 6f) 0.08f else 0f)
        val plant = (if (!s.hasPerson) 0.30f else 0f) +
            (if (s.saturation > 0.30f) 0.35f else 0f) +
            (if (s.pitchDeg > 8f) 0.20f else 0f) +
            (if (s.brightness > 0.4f) 0.12f else 0f)

        val scored = listOf(
            Scene.NIGHT to night, Scene.FOOD to food, Scene.PORTRAIT to portrait,
            Scene.LANDSCAPE to landscape, Scene.PLANT to plant
        )
        // The list is never empty, so the GENERAL fallback here is not reached; on a tie,
        // maxByOrNull keeps the earlier entry in the list.
        val top = scored.maxByOrNull { it.second } ?: return Scene.GENERAL
        // FOOD wins with a lower threshold than the other scenes
        if (top.first == Scene.FOOD) {
            return if (top.second >= 0.62f) Scene.FOOD else Scene.GENERAL
        }
        return if (top.second < 0.72f) Scene.GENERAL else top.first
    }

    fun coach(s: FrameSignals, scene: Scene): List<String> {
        val out = mutableListOf<String>()
        // problems first (light/blur/shake)
        if (s.blurVar < 45f) out.add(L10n.t("画面发虚，稳住手机或擦一下镜头"))
        if (s.brightness < 0.22f || s.darkRatio > 0.55f) out.add(L10n.t("太暗了，靠近光源或开补光"))
        else if (s.blowRatio > 0.30f || s.brightness > 0.86f) out.add(L10n.t("过曝了，避开直射光或降点亮度"))
        if (s.backlit) out.add(L10n.t("逆光：转个方向让光从侧后来，或补个光"))
        if (s.shake > 0.5f) out.add(L10n.t("手在抖，两臂夹紧身体或靠墙"))

        // composition
        when {
            s.subjectRatio > 0.78f -> out.add(L10n.t("离太近了，后退一点避免脸贴边变形"))
            // The 0.001 lower bound means a ratio of 0, the default with no subject, gets no
            // distance hint.
            s.subjectRatio in 0.001f..0.08f -> out.add(L10n.t("离太远了，靠近点让主体占画面约 1/3"))
            s.subjectCut -> out.add(L10n.t("身体贴边了，稍微拉开一点距离"))
        }
        if (abs(s.tiltDeg) > 8f)
            out.add("手机歪了 ${abs(s.tiltDeg).toInt()}°，把手机摆正")

        // scene specifics
        when (scene) {
            Scene.FOOD -> if (s.pitchDeg < 20f)
                out.add(L10n.t("美食抬高点，约 45° 俯拍更出片"))
            Scene.SELFIE -> if (s.pitchDeg < -5f)
                out.add(L10n.t("自拍把手机举到略高于眼睛"))
            Scene.PORTRAIT -> if (abs(s.pitchDeg) > 25f)
                out.add(L10n.t("人像用平视微俯，别大角度俯拍"))
            Scene.NIGHT -> if (s.shake > 0.2f)
                out.add(L10n.t("夜景快门慢，靠墙或找支撑再拍"))
            else -> {}
        }
        // Light, blur and shake hints come first, so scene advice is dropped when three earlier
        // hints already apply.
        return out.take(3)
    }
}
