package com.galnebex.app

/**
 * 智能姿势库：按姿态、场景和背景从 Catalog 里挑出推荐姿势。
 */
object SmartPosePicker {

    /**
     * @param weights 可选的权重表，原样交给 Catalog。
     */
    fun pick(posture: Posture, scene: Scene, backdrop: Backdrop, weights: Map<String, Float> = emptyMap()): List<SuggestedPose> =
        Catalog.pick(scene, posture, backdrop, weights)
}
