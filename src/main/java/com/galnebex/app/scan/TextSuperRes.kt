package com.galnebex.app.scan

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Text super-resolution (x3): a small ONNX model that upscales and sharpens text.
 *
 * Input: [1,1,H,W] single channel 0..255; output: [1,1,3H,3W] ~0..1.
 */
object TextSuperRes {

    /**
     * SHA and SIZE are passed to readMeta together with the fetched manifest.
     */
    private const val LOCAL_NAME = "text_sr_x3.onnx"
    private const val SHA = "a3c966b21ddf94a81d38d3311fa5e3e0cbed98c7821c49954d349eed3c81863b"
    private const val SIZE = 11300L

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    @Volatile
    var available: Boolean = false
        private set
    @Volatile
    var initError: String? = null
        private set

    @Synchronized
    fun init(context: Context) {
        // @Synchronized together with this early return means only one session is created, however
        // many threads call init. A failed init leaves available false, so a later call tries the
        // fetch again.
        if (available) return
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, "text_sr", LOCAL_NAME, SHA, SIZE)
            val res = ModelFetcher.ensure(context, LOCAL_NAME, meta)
            // A failed fetch records its error and returns without throwing, so available stays
            // false.
            val file = res.file ?: run { initError = res.error; return }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
            env = e
            session = e.createSession(file.absolutePath, opts)
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = "${t.javaClass.simpleName}: ${t.message}"
            available = false
        }
    }

    // Caps the output's long side and the upscale factor.
    private const val TARGET_LONG = 2200
    private const val MAX_SCALE = 2.0f

    /** Enhances [src]; returns the upscaled bitmap, or null if unavailable/failed. */
    fun enhance(src: Bitmap): Bitmap? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            val w = src.width
            val h = src.height
            // Example: 1000×800 gives min(2.0, 2200/1000 = 2.2) = 2.0. A long side of 2100 gives
            // 1.047, which is at most 1.05, so null is returned.
            val scale = min(MAX_SCALE, TARGET_LONG.toFloat() / max(w, h))
            if (scale <= 1.05f) return null // already big enough

            // Run the model on a copy shrunk by `scale`; its x3 output is then
            // resampled to the target size.
            val smallW = max(16, (w / scale).toInt())
            val smallH = max(16, (h / scale).toInt())
            val small = scaledTo(src, smallW, smallH)
            val pix = IntArray(smallW * smallH)
            small.getPixels(pix, 0, smallW, 0, 0, smallW, smallH)
            val arr = FloatArray(smallW * smallH)
            // The luminance (Rec. 601 weights) fills the model's single channel, unscaled 0..255 as
            // the input expects.
            for (i in arr.indices) arr[i] = Color.red(pix[i]) * 0.299f + Color.green(pix[i]) * 0.587f + Color.blue(pix[i]) * 0.114f
            val buf = FloatBuffer.wrap(arr)
            val shape = longArrayOf(1L, 1L, smallH.toLong(), smallW.toLong())
            val input = OnnxTensor.createTensor(e, buf, shape)
            val out = sess.run(mapOf("image" to input)).use { res ->
                val first = res.asSequence().map { it.value.value }.filterIsInstance<Array<*>>().firstOrNull()
                    ?: error("no output")
                @Suppress("UNCHECKED_CAST")
                val plane = (first[0] as Array<*>)[0] as Array<FloatArray>
                plane
            }
            input.close()
            val outW = (w * scale).toInt()
            val outH = (h * scale).toInt()

            // The model output is grayscale, so keep hue and saturation from
            // the bicubic upscale and take the value from the sharpened gray.
            // 1) build the sharpened-gray bitmap
            val sharpGray = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val gp = IntArray(outW * outH)
            val ow = out[0].size
            val oh = out.size
            for (y in 0 until outH) {
                // Nearest-neighbour row mapping. Example: oh = 1500, outH = 1600, y = 1599 gives
                // 1499.06, so row 1499. The clamp keeps float rounding inside the array.
                val sy = (y.toFloat() * oh / outH).toInt().coerceIn(0, oh - 1)
                for (x in 0 until outW) {
                    val sx = (x.toFloat() * ow / outW).toInt().coerceIn(0, ow - 1)
                    // Model output is about 0..1 and may overshoot, so it is clamped after scaling
                    // to 0..255.
                    val v = (out[sy][sx] * 255f).toInt().coerceIn(0, 255)
                    gp[y * outW + x] = Color.rgb(v, v, v)
                }
            }
            sharpGray.setPixels(gp, 0, outW, 0, 0, outW, outH)
            // 2) merge: chroma from bicubic, luminance from sharpened gray
            val r = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val rp = IntArray(outW * outH)
            val bic = Bitmap.createScaledBitmap(src, outW, outH, true)
            val bp = IntArray(outW * outH)
            bic.getPixels(bp, 0, outW, 0, 0, outW, outH)
            val hsv = FloatArray(3)
            for (i in rp.indices) {
                val val01 = Color.red(gp[i]) / 255f
                val c = bp[i]
                Color.colorToHSV(c, hsv)
                // HSV value is max(r,g,b), so the model gray becomes the brightest channel. Pixels
                // with zero saturation come out as plain gray.
                hsv[2] = val01
                rp[i] = Color.HSVToColor(hsv)
            }
            r.setPixels(rp, 0, outW, 0, 0, outW, outH)
            bic.recycle()
            if (small !== src) small.recycle()
            sharpGray.recycle()
            r
        } catch (t: Throwable) {
            // Failures here are recorded in initError while available stays true, so later calls
            // still try the model.
            initError = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /** Scales [src] to w×h as a new bitmap, returning the source itself when already that size. */
    private fun scaledTo(src: Bitmap, w: Int, h: Int): Bitmap {
        val scaled = if (w == src.width && h == src.height) src
            else Bitmap.createScaledBitmap(src, w, h, true)
        if (scaled === src) return src
        val px = IntArray(w * h)
        scaled.getPixels(px, 0, w, 0, 0, w, h)
        // scaled is a fresh copy here, never src, so recycling it leaves the caller's bitmap
        // untouched.
        scaled.recycle()
        // Copying into a new bitmap gives ARGB_8888 whatever the config of src.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            it.setPixels(px, 0, w, 0, 0, w, h)
        }
    }
}
