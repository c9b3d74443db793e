package com.galnebex.app

/** Signals taken from one analyzed frame. */
data class FrameSignals(
    val brightness: Float = 0.5f,      // 0..1
    val darkRatio: Float = 0f,         // fraction of dark pixels
    val blowRatio: Float = 0f,         // fraction of blown-out pixels
    val backlit: Boolean = false,
    val blurVar: Float = 60f,          // sharpness measure (higher = sharper)
    val warmRatio: Float = 0f,         // fraction with warm hue
    val saturation: Float = 0f,
    val hasPerson: Boolean = false,
    val subjectRatio: Float = 0f,      // subject area / frame area
    val subjectCut: Boolean = false,   // subject touches the frame edge
    val pitchDeg: Float = 0f,
    val tiltDeg: Float = 0f,           // roll in degrees (0 = level)
    val shake: Float = 0f,
    val frontCamera: Boolean = true,   // currently using the front (selfie) camera
    val alignment: Float = 0f
)
