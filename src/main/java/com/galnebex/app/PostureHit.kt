/*
 * Holds one classification result: posture, backdrop, confidence and reason text.
 */
package com.galnebex.app

/**
 * PostureAnalyzer.detectCoords sets confidence between 0.55 and 0.86.
 */
data class PostureHit(
    val posture: Posture,
    val backdrop: Backdrop,
    val confidence: Float,
    val reason: String
)
