package com.galnebex.app

/** A photo's measurements and sub-scores, as PhotoReview computes them. */
data class Measures(
    val mean: Float, val darkRatio: Float, val blowRatio: Float, val saturation: Float,
    val contrast: Float, val blurVar: Float, val backlitGap: Float, val backlit: Boolean,
    val offCenter: Float, val nearThird: Boolean,
    val expoScore: Float, val sharpScore: Float, val contrastScore: Float, val compScore: Float, val colorScore: Float
)
