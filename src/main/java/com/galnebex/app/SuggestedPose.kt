/*
 * Bundles a pose's title, tip, posture, skeleton points, Sil and title key.
 */
package com.galnebex.app

import android.graphics.PointF

data class SuggestedPose(
    val title: String,
    val tip: String,
    val posture: Posture,
    val skeleton: List<PointF>,
    val sil: Sil,
    val titleKey: String
)
