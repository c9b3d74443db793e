/*
 * Removes masked regions of a bitmap with an ONNX inpainting model at a fixed 512×512 input. init
 * resolves the model through ModelFetcher and opens the session, and inpaint returns null until
 * that succeeds. inpaint letterboxes image and mask into a black 512 square at the same scale,
 * zeroes RGB under the mask and runs the model. It then crops the letterboxed area back out,
 * scales it to the source size and blends it over the original with the mask as a per-pixel
 * weight.
 */
package com.galnebex.app.inpaint

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer
import kotlin.math.max

/**
 * LaMa 512×512 ONNX inference engine.
 * Input: 4-channel NCHW float32 (RGB + mask).
 * Mask convention: WHITE pixels (255) = remove, BLACK pixels (0) = keep.
 * Output: inpainted RGB image.
 */
class InpaintEngine(private val context: Context) {
    private var session: OrtSession? = null
    private var env: OrtEnvironment? = null
    /**
     * Volatile so other threads can poll status; inpaint also overwrites initError on failure.
     */
    @Volatile var available = false
        private set
    @Volatile var initError: String? = null; private set
    @Volatile var downloadProgress: Float = 0f; private set

    fun init() {
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, MANIFEST_KEY, LOCAL_NAME, FALLBACK_SHA, FALLBACK_SIZE)
            val r = ModelFetcher.ensure(context, LOCAL_NAME, meta) { downloadProgress = it }
            val f = r.file
            // A null file means fetching or checking the model failed; available stays false and
            // r.error holds the reason.
            if (f == null) { initError = r.error; return }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(2)
            }
            env = e
            session = opts.use { e.createSession(f.absolutePath, it) }
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = t.javaClass.simpleName + ": " + t.message
            available = false
        }
    }

    /**
     * Runs LaMa inpainting.
     * @param src  The source bitmap (the full image)
     * @param mask Mask bitmap: WHITE (255) = area to remove, BLACK = keep
     * @return Inpainted bitmap or null on failure
     */
    fun inpaint(src: Bitmap, mask: Bitmap): Bitmap? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            val w = src.width; val h = src.height
            // Scale factors
            val scale = minOf(SZ.toFloat() / w, SZ.toFloat() / h)
            val nw = max(1, (w * scale).toInt())
            val nh = max(1, (h * scale).toInt())
            val offX = (SZ - nw) / 2; val offY = (SZ - nh) / 2
            // Fitted image
            val fitted = Bitmap.createBitmap(SZ, SZ, Bitmap.Config.ARGB_8888)
            Canvas(fitted).apply { drawColor(Color.BLACK); drawBitmap(Bitmap.createScaledBitmap(src, nw, nh, true), offX.toFloat(), offY.toFloat(), null) }
            // Fitted mask
            val maskFitted = Bitmap.createBitmap(SZ, SZ, Bitmap.Config.ARGB_8888)
            // The mask gets the same scale and offsets as the image so masked pixels line up; its
            // black padding counts as keep.
            Canvas(maskFitted).apply { drawColor(Color.BLACK); drawBitmap(Bitmap.createScaledBitmap(mask, nw, nh, true), offX.toFloat(), offY.toFloat(), null) }
            // Build 4-channel NCHW
            val imgPx = IntArray(SZ * SZ)
            fitted.getPixels(imgPx, 0, SZ, 0, 0, SZ, SZ)
            val maskPx = IntArray(SZ * SZ)
            maskFitted.getPixels(maskPx, 0, SZ, 0, 0, SZ, SZ)
            val buf = FloatBuffer.allocate(SZ * SZ * 4)
            // Channel 0: R (zero where masked)
            for (i in imgPx.indices) buf.put(if ((maskPx[i] and 0xFF) / 255f > 0.5f) 0f else (imgPx[i] shr 16 and 0xFF) / 255f)
            // Channel 1: G
            for (i in imgPx.indices) buf.put(if ((maskPx[i] and 0xFF) / 255f > 0.5f) 0f else (imgPx[i] shr 8 and 0xFF) / 255f)
            // Channel 2: B
            for (i in imgPx.indices) buf.put(if ((maskPx[i] and 0xFF) / 255f > 0.5f) 0f else (imgPx[i] and 0xFF) / 255f)
            // Channel 3: mask — WHITE (255) = remove, BLACK (0) = keep
            for (i in maskPx.indices) buf.put(if ((maskPx[i] and 0xFF) > 127) 1f else 0f)
            buf.rewind()
            val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, 4, SZ.toLong(), SZ.toLong()))
            @Suppress("UNCHECKED_CAST")
            val out = input.use { sess.run(mapOf("input" to input)).use { results ->
                val raw = results.firstNotNullOfOrNull { it.value.value as? Array<*> } ?: error("no lama output")
                (if (raw.size == 1) raw[0] else raw) as Array<Array<FloatArray>>
            } }
            // Convert back to bitmap
            val outBmp = Bitmap.createBitmap(SZ, SZ, Bitmap.Config.ARGB_8888)
            val opx = IntArray(SZ * SZ)
            for (y in 0 until SZ) for (x in 0 until SZ) {
                val i = y * SZ + x
                // Output is treated as 0..1, scaled to 0..255 and clamped for values outside that
                // range.
                val r = (out[0][y][x] * 255f).toInt().coerceIn(0, 255)
                val g = (out[1][y][x] * 255f).toInt().coerceIn(0, 255)
                val b = (out[2][y][x] * 255f).toInt().coerceIn(0, 255)
                opx[i] = Color.rgb(r, g, b)
            }
            outBmp.setPixels(opx, 0, SZ, 0, 0, SZ, SZ)
            // Crop back to source dimensions
            val cropped = Bitmap.createBitmap(outBmp, offX, offY, nw, nh)
            val restored = Bitmap.createScaledBitmap(cropped, w, h, true)
            // Blend: keep background from original, replace masked area
            val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            result.setPixels(pixelsOf(src), 0, w, 0, 0, w, h)
            val mScaled = Bitmap.createScaledBitmap(mask, w, h, true)
            val rpx = IntArray(w * h); val spx = IntArray(w * h); val mpx = IntArray(w * h)
            restored.getPixels(rpx, 0, w, 0, 0, w, h)
            src.getPixels(spx, 0, w, 0, 0, w, h)
            mScaled.getPixels(mpx, 0, w, 0, 0, w, h)
            val blend = IntArray(w * h)
            for (i in rpx.indices) {
                // White mask = remove, use inpainted
                val a = (mpx[i] and 0xFF) / 255f
                // A weight of 0 copies the source pixel exactly, so such pixels are unaffected by
                // the model output.
                if (a <= 0f) { blend[i] = spx[i] }
                else {
                    val r = lerp(spx[i] shr 16 and 0xFF, rpx[i] shr 16 and 0xFF, a)
                    val g = lerp(spx[i] shr 8 and 0xFF, rpx[i] shr 8 and 0xFF, a)
                    val b = lerp(spx[i] and 0xFF, rpx[i] and 0xFF, a)
                    blend[i] = Color.rgb(r, g, b)
                }
            }
            result.setPixels(blend, 0, w, 0, 0, w, h)
            // Intermediate bitmaps are recycled to free their pixel memory; only result is
            // returned.
            fitted.recycle(); maskFitted.recycle(); outBmp.recycle()
            cropped.recycle(); restored.recycle(); mScaled.recycle()
            result
        } catch (t: Throwable) {
            initError = t.javaClass.simpleName + ": " + t.message
            null
        }
    }

    private fun pixelsOf(bitmap: Bitmap): IntArray {
        val arr = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(arr, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return arr
    }

    /**
     * Interpolates, truncates toward zero, then clamps to a valid channel value.
     */
    private fun lerp(a: Int, b: Int, t: Float): Int = (a + (b - a) * t).toInt().coerceIn(0, 255)

    /**
     * Errors from closing are ignored; clearing session and available makes inpaint return null
     * until init runs again.
     */
    fun close() { runCatching { session?.close() }; session = null; available = false }

    companion object {
        private const val MANIFEST_KEY = "inpaint"
        private const val LOCAL_NAME = "lama_512_int8.onnx"
        private const val FALLBACK_SIZE = 62_074_990L
        private const val FALLBACK_SHA = "cab19978adc306622fe37ef60d4a52103b99c98141d499c2a2366a7ed1255dbe"
        private const val SZ = 512
    }
}
