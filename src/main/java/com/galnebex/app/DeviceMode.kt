/*
 * Layout modes a device can run in, from a single screen to a two-device relay.
 */
package com.galnebex.app

enum class DeviceMode {
    SINGLE,
    DUAL_PANE_SAME_DEVICE,
    HALF_OPEN_DESK,
    DUAL_DISPLAY_SAME_DEVICE,
    DUAL_DEVICE_RELAY
}
