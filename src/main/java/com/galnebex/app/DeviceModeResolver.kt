/*
 * Works out which DeviceProfile the app runs under from fold, smallest-width, display-count and
 * device-model signals, all combined by DeviceModePolicy.resolve. observe reports a profile at
 * once, then passes each WindowLayoutInfo from WindowInfoTracker through emit while the activity
 * is started. The volatile last field is the shared state: emit, detectOnce and both force methods
 * read it, and observe, emit and the force methods store their result there, so a mode forced by
 * forceRelayMode carries into later resolutions. hingeRatio and secondaryDisplay are standalone
 * layout helpers.
 */
package com.galnebex.app

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.launch

/**
 * 监听系统折叠状态，解析当前设备模式。
 */
object DeviceModeResolver {

    /**
     * Written on the activity's coroutine and by the force methods; volatile makes each write
     * visible to other threads.
     */
    @Volatile
    var last: DeviceProfile? = null
        private set

    fun observe(
        activity: AppCompatActivity,
        onChange: (DeviceProfile) -> Unit,
    ) {
        // Delivered before any window-layout data arrives, so the caller always starts with a
        // profile; later emits fire onChange only when the result differs.
        val profile = detectOnce(activity)
        last = profile
        onChange(profile)
        activity.lifecycleScope.launch {
            // Collection starts each time the activity reaches STARTED, is cancelled when it drops
            // below, and restarts on the next start.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    WindowInfoTracker.getOrCreate(activity)
                        .windowLayoutInfo(activity)
                        .collect { info ->
                            emit(activity, info, onChange)
                        }
                } catch (e: Throwable) {
                    // The collection's cancellation when the activity stops is no failure.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    // Any other failure ends collection until the next restart, and this fallback
                    // is reported even when it equals last.
                    val fallback = detectOnce(activity)
                    last = fallback
                    onChange(fallback)
                }
            }
        }
    }

    private fun emit(
        activity: Activity,
        info: WindowLayoutInfo,
        onChange: (DeviceProfile) -> Unit,
    ) {
        // Only the first folding feature counts; a fold that is neither FLAT nor HALF_OPENED
        // becomes CLOSED, and no fold gives NONE.
        val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        val posture = when {
            fold?.state == FoldingFeature.State.FLAT -> "FLAT"
            fold?.state == FoldingFeature.State.HALF_OPENED -> "HALF_OPENED"
            fold != null -> "CLOSED"
            else -> "NONE"
        }
        val foldable = fold != null
        val hinge = fold?.bounds
        val separating = fold?.isSeparating == true
        val swdp = smallestWidthDp(activity)
        val displays = displayCount(activity)
        val modelHint = DeviceModePolicy.looksFoldableByModel(Build.MODEL)
        // Feeds a mode forced by forceRelayMode back into resolve as an online peer.
        val hadRelay = last?.mode == DeviceMode.DUAL_DEVICE_RELAY

        val profile = DeviceModePolicy.resolve(
            hasFoldingFeature = foldable,
            posture = posture,
            hinge = hinge,
            isSeparating = separating,
            smallestWidthDp = swdp,
            displayCount = displays,
            modelHintFoldable = modelHint,
            relayPeerOnline = hadRelay,
        )

        // Data-class equality compares every field, hinge Rect included, so layout events
        // resolving to the same profile are dropped.
        if (profile != last) {
            last = profile
            onChange(profile)
        }
    }

    /**
     * Resolves as if no fold were present and does not store its result in last.
     */
    fun detectOnce(activity: Activity): DeviceProfile {
        val hint = DeviceModePolicy.looksFoldableByModel(Build.MODEL)
        return DeviceModePolicy.resolve(
            hasFoldingFeature = false,
            posture = "NONE",
            hinge = null,
            isSeparating = false,
            smallestWidthDp = smallestWidthDp(activity),
            displayCount = displayCount(activity),
            modelHintFoldable = hint,
            relayPeerOnline = last?.mode == DeviceMode.DUAL_DEVICE_RELAY,
        )
    }

    /**
     * Keeps every measured field of the current profile and replaces only mode and the two labels,
     * without consulting the policy.
     */
    fun forceRelayMode(activity: Activity): DeviceProfile {
        val base = last ?: detectOnce(activity)
        val relay = base.copy(
            mode = DeviceMode.DUAL_DEVICE_RELAY,
            reason = L10n.t("同一 WiFi 两台设备经局域网 relay 联动，被拍端独立看引导与成片"),
            serviceLabel = L10n.t("两端 · 双机联动"),
        )
        last = relay
        return relay
    }

    fun forceSingleMode(activity: Activity): DeviceProfile {
        val base = last ?: detectOnce(activity)
        // No relayPeerOnline is passed, so its parameter default applies, and base.foldable is
        // reused as the model hint.
        val single = DeviceModePolicy.resolve(
            hasFoldingFeature = false,
            posture = "NONE",
            hinge = null,
            isSeparating = false,
            smallestWidthDp = base.smallestWidthDp,
            displayCount = base.displayCount,
            modelHintFoldable = base.foldable,
        )
        last = single
        return single
    }

    fun smallestWidthDp(activity: Activity): Int =
        activity.resources.configuration.smallestScreenWidthDp

    fun displayCount(context: Context): Int {
        return try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.displays.size
        } catch (_: Throwable) {
            // One display is assumed when the service lookup or cast throws.
            1
        }
    }

    fun secondaryDisplay(context: Context): Display? {
        return try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Gives the hinge centre as a fraction of the view along the split axis, clamped to 0.25–0.75:
     * centerX 600 in a 1000-wide view gives 0.6, centerX 100 gives 0.25, and no hinge or a zero
     * size gives 0.5.
     */
    fun hingeRatio(profile: DeviceProfile, viewW: Int, viewH: Int, verticalHinge: Boolean): Float {
        val h = profile.hinge ?: return 0.5f
        return if (verticalHinge) {
            if (viewW > 0) (h.centerX().toFloat() / viewW).coerceIn(0.25f, 0.75f) else 0.5f
        } else {
            if (viewH > 0) (h.centerY().toFloat() / viewH).coerceIn(0.25f, 0.75f) else 0.5f
        }
    }

    private fun metrics(activity: Activity): DisplayMetrics = activity.resources.displayMetrics
}
