/*
 * Reports whether the battery is at or above 40 °C by reading the sticky battery-changed broadcast
 * without registering a receiver; a missing reading or any exception gives false.
 */
package com.galnebex.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object ThermalMonitor {

    private const val HOT_TEMP_C = 40.0

    fun isHot(context: Context): Boolean {
        return try {
            val intent = context.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            // 电池温度以 0.1°C 为单位
            val temp = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
            (temp / 10.0) >= HOT_TEMP_C
        } catch (_: Exception) {
            false
        }
    }
}
