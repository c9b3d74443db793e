/*
 * Turns window, display and model signals into a DeviceProfile. resolve picks a DeviceMode, then a
 * localized reason and a short label for that mode, and bundles them with the raw inputs. The
 * model list gives a name-based foldable hint that can be passed to resolve as modelHintFoldable.
 */
package com.galnebex.app

import android.graphics.Rect

object DeviceModePolicy {
    private val FOLDABLE_HINTS = listOf(
        "Mate X", "Mate XT", "Pura X",
        "Pocket", "Magic V", "Magic Vs", "Find N",
        "X Fold", "MIX Fold", "MIX Flip", "Galaxy Z Fold", "Galaxy Z Flip",
        "Galaxy W", "razr", "Surface Duo", "FlexPai", "Royole", "Nubia Flip",
        "Honor V Purse", "Tecno Phantom V"
    )

    /**
     * This is a case-insensitive substring match, so any model string containing a listed name
     * matches, whatever its case.
     */
    fun looksFoldableByModel(model: String): Boolean =
        FOLDABLE_HINTS.any { model.contains(it, ignoreCase = true) }

    fun resolve(
        hasFoldingFeature: Boolean,
        posture: String,
        hinge: Rect?,
        isSeparating: Boolean,
        smallestWidthDp: Int,
        displayCount: Int,
        modelHintFoldable: Boolean,
        relayPeerOnline: Boolean = false
    ): DeviceProfile {
        // A smallest width of 600dp or more counts as fold-capable even without a fold signal;
        // this only changes the SINGLE reason and label.
        val supportsFolding = hasFoldingFeature || modelHintFoldable || smallestWidthDp >= 600
        val hasSecondary = displayCount > 1
        // There are two regions only when a fold feature separates the window.
        val regions = if (hasFoldingFeature && isSeparating) 2 else 1
        // The checks run in order, so a second display wins over posture: displayCount 2 with
        // HALF_OPENED still gives DUAL_DISPLAY_SAME_DEVICE. Relay is chosen only when no local
        // dual layout applies.
        val mode = when {
            hasSecondary -> DeviceMode.DUAL_DISPLAY_SAME_DEVICE
            posture == "HALF_OPENED" -> DeviceMode.HALF_OPEN_DESK
            // Posture is matched as exact strings, and FLAT needs either a separating fold or a
            // width of at least 600dp.
            hasFoldingFeature && posture == "FLAT" && (isSeparating || smallestWidthDp >= 600) ->
                DeviceMode.DUAL_PANE_SAME_DEVICE
            relayPeerOnline -> DeviceMode.DUAL_DEVICE_RELAY
            else -> DeviceMode.SINGLE
        }
        val reason = when (mode) {
            DeviceMode.DUAL_DISPLAY_SAME_DEVICE ->
                L10n.t("检测到第 2 块 Display，把姿势引导投到副屏给被拍者看，主屏继续取景")
            DeviceMode.HALF_OPEN_DESK ->
                L10n.t("半折叠桌面模式：上半屏取景，下半屏给被拍者看引导，无需口头沟通")
            DeviceMode.DUAL_PANE_SAME_DEVICE ->
                L10n.t("折叠屏已展开：同机分两个区，一侧取景一侧显示参考姿势与对齐指令")
            DeviceMode.DUAL_DEVICE_RELAY ->
                L10n.t("局域网已发现同伴设备，自动升级为双机联动（拍摄端 + 被拍端）")
            else -> if (supportsFolding) {
                L10n.t("折叠屏处于折叠态（外屏）：先给单端拍摄；展开后会自动切成引导双端")
            } else {
                L10n.t("直板单屏：默认单端拍摄；可点「邀请另一台设备」升级为双机联动")
            }
        }
        val label = when (mode) {
            DeviceMode.DUAL_DEVICE_RELAY -> L10n.t("两端 · 双机联动")
            DeviceMode.DUAL_PANE_SAME_DEVICE -> L10n.t("两端 · 同机双区")
            DeviceMode.HALF_OPEN_DESK -> L10n.t("两端 · 桌面模式")
            DeviceMode.DUAL_DISPLAY_SAME_DEVICE -> L10n.t("两端 · 副屏引导")
            else -> if (supportsFolding) L10n.t("单端 · 展开可升级") else L10n.t("单端 · 可邀请")
        }
        // The arguments are positional, so their order must match DeviceProfile's parameter list.
        return DeviceProfile(
            supportsFolding, posture, hinge, smallestWidthDp, displayCount,
            hasSecondary, regions, mode, reason, label
        )
    }
}
