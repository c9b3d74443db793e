/*
 * Asks the device at runtime which CameraX extension modes its default back and front cameras
 * support, and keeps one Result for the whole process. probe blocks on two futures, the camera
 * provider and then the extensions manager, each with a 5 s limit. It then checks five candidate
 * modes on each camera and collects the labels in the order they are first found. Any failure
 * becomes an unavailable Result whose detail is the exception class and message. cachedResult
 * never probes and returns null until a probe has finished.
 */
package com.galnebex.app.scan

import android.content.Context
import android.util.Log

import androidx.camera.core.CameraSelector
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider

import com.galnebex.app.L10n

import java.util.concurrent.TimeUnit

/**
 * 探测设备厂商是否提供相机原机算法（Camera Extensions）。
 *
 * 不做硬编码设备白名单——运行时 ExtensionsManager.isExtensionAvailable 动态问设备。
 * 全程 try/catch 防爆。结果进程内缓存（仅首次探测）。
 */
object CameraExtProbe {

    data class Result(val available: Boolean, val modes: List<String>, val detail: String) {
        /**
         * When available, the labels are joined with spaces; for example, modes ["HDR","NIGHT"]
         * give the prefix followed by "HDR NIGHT".
         */
        val summary: String get() = if (!available)
            L10n.t("原机算法：不支持（用端侧补画质）")
        else "原机算法：" + modes.joinToString(" ")
    }

    @Volatile private var cached: Result? = null

    fun cachedResult(): Result? = cached

    /** 探测并缓存结果；阻塞调用，宜在后台线程执行。 */
    fun probe(context: Context): Result {
        // Failed results are cached too, so a failed probe is not retried for the rest of the
        // process.
        cached?.let { return it }
        val r = try {
            // A timeout throws here and falls through to the outer catch.
            val cameraProvider = ProcessCameraProvider.getInstance(context).get(5, TimeUnit.SECONDS)
            val extMgr = ExtensionsManager.getInstanceAsync(context, cameraProvider)
                .get(5, TimeUnit.SECONDS)

            val out = mutableListOf<String>()
            val candidates = listOf(
                "AUTO" to ExtensionMode.AUTO,
                "HDR" to ExtensionMode.HDR,
                "NIGHT" to ExtensionMode.NIGHT,
                "BOKEH" to ExtensionMode.BOKEH,
                L10n.t("人像美颜") to ExtensionMode.FACE_RETOUCH
            )
            val cameras = listOf(CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA)
            for (sel in cameras) {
                for ((label, mode) in candidates) {
                    // The per-mode catch means one mode whose check throws does not drop the modes
                    // found before or after it.
                    try {
                        // A label found on both cameras is added only once; HDR on the back and
                        // front cameras still appears once.
                        if (extMgr.isExtensionAvailable(sel, mode) && !out.contains(label)) {
                            out.add(label)
                        }
                    } catch (_: Throwable) {
                        // 不支持该模式：跳过
                    }
                }
            }

            Result(
                available = out.isNotEmpty(),
                modes = out,
                detail = if (out.isEmpty()) L10n.t("厂商未提供 Extensions vendor library") else "可用模式: " + out.joinToString(",")
            )
        } catch (t: Throwable) {
            Log.w("CameraExtProbe", "probe failed", t)
            // A null exception message becomes an empty string after the colon.
            Result(false, emptyList(), t.javaClass.simpleName + ": " + (t.message ?: ""))
        }
        cached = r
        return r
    }
}
