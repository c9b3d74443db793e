/*
 * Immutable snapshot of device signals and the chosen mode, compared field by field when deciding
 * whether to notify listeners.
 */
package com.galnebex.app

import android.graphics.Rect

data class DeviceProfile(
    val foldable: Boolean,
    val posture: String,
    val hinge: Rect?,
    val smallestWidthDp: Int,
    val displayCount: Int,
    val hasSecondaryDisplay: Boolean,
    val windowSegments: Int,
    val mode: DeviceMode,
    val reason: String,
    val serviceLabel: String,
) {
    val isTwoEnded: Boolean get() = mode != DeviceMode.SINGLE
}
