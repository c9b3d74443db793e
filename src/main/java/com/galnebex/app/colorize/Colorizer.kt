package com.galnebex.app.colorize

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer
import kotlin.math.pow

class Colorizer(private val context: Context) {
    private var session: OrtSession? = null
    private var env: OrtEnvironment? = null
    /**
     * Volatile so other threads can poll status; colorize also overwrites initError when inference
     * fails.
     */
    @Volatile var available = false
        private set
    @Volatile var initError: String? = null; private set
    @Volatile var downloadProgress: Float = 0f; private set

    fun init() {
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, MANIFEST_KEY, LOCAL_NAME, FALLBACK_SHA, FALLBACK_SIZE)
            // A null file means fetching or checking the model failed; r.error explains why, and
            // available stays false.
            val r = ModelFetcher.ensure(context, LOCAL_NAME, meta) { downloadProgress = it }
            val f = r.file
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

    fun colorize(src: Bitmap): Bitmap? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            val w = src.width; val h = src.height
            val src32 = IntArray(w * h)
            src.getPixels(src32, 0, w, 0, 0, w, h)
            // Extract L channel at SZxSZ
            val lArr = FloatArray(SZ * SZ)
            for (y in 0 until SZ) {
                // Nearest-neighbour sampling: for h = 1024, grid row 100 reads source row 100 *
                // 1024 / 512 = 200, and coerceIn keeps indices inside the image.
                val sy = (y.toFloat() * h / SZ).toInt().coerceIn(0, h - 1)
                for (x in 0 until SZ) {
                    val sx = (x.toFloat() * w / SZ).toInt().coerceIn(0, w - 1)
                    // Dividing by 100 maps L* into 0..1, so white gives 1.0 and black 0.0.
                    lArr[y * SZ + x] = rgbToL(src32[sy * w + sx]) / 100f
                }
            }
            // Model expects 3 channels — tile L to all 3
            val buf = FloatBuffer.allocate(3 * SZ * SZ)
            // The L plane is written three times in a row, giving the channel-major layout that
            // the 1×3×SZ×SZ shape expects.
            for (c in 0 until 3) { for (v in lArr) buf.put(v) }
            buf.rewind()
            val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, SZ.toLong(), SZ.toLong()))
            // Takes the first array-valued output, drops a leading batch dimension of size 1, and
            // casts the rest to channel × row × column; use closes both the tensor and the
            // results.
            @Suppress("UNCHECKED_CAST")
            val resArr = input.use { sess.run(mapOf("input" to input)).use { out ->
                val raw = out.firstNotNullOfOrNull { it.value.value as? Array<*> } ?: error("no ddcolor output")
                (if (raw.size == 1) raw[0] else raw) as Array<Array<FloatArray>>
            } }
            // Build output RGB
            val out32 = IntArray(w * h)
            for (y in 0 until h) {
                // Reverse mapping: for h = 1024, output row 200 reads grid row 100. Only a and b
                // come from the grid, while L is recomputed from each source pixel so detail stays
                // at full resolution.
                val sy = (y * SZ.toFloat() / h).toInt().coerceIn(0, SZ - 1)
                for (x in 0 until w) {
                    val sx = (x * SZ.toFloat() / w).toInt().coerceIn(0, SZ - 1)
                    val l = rgbToL(src32[y * w + x])
                    val a = resArr[0][sy][sx]
                    val b = resArr[1][sy][sx]
                    out32[y * w + x] = labToRgb(l, a, b)
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(out32, 0, w, 0, 0, w, h) }
        } catch (t: Throwable) {
            initError = t.javaClass.simpleName + ": " + t.message
            null
        }
    }

    // sRGB to CIE L*
    private fun rgbToL(c: Int): Float {
        val r = srgbToLinear((c shr 16 and 0xFF) / 255f)
        val g = srgbToLinear((c shr 8 and 0xFF) / 255f)
        val b = srgbToLinear((c and 0xFF) / 255f)
        val y = 0.2126f * r + 0.7152f * g + 0.0722f * b
        // A white pixel gives Y = 1 and L* = 116 − 16 = 100; below 0.008856 the linear segment
        // replaces the cube root.
        return if (y <= 0.008856f) 903.3f * y else 116f * y.pow(1f / 3f) - 16f
    }

    private fun srgbToLinear(c: Float): Float = if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)

    private fun linearToSrgb(c: Float): Float = if (c <= 0.0031308f) 12.92f * c else 1.055f * c.pow(1f / 2.4f) - 0.055f

    // D65 white point LAB→sRGB
    private fun labToRgb(l: Float, a: Float, b: Float): Int {
        // For L = 100 and a = b = 0, all three f values are 1, giving D65 XYZ (0.95047, 1,
        // 1.08883), which the matrix below maps to linear RGB of about 1 each, i.e. white.
        val fy = (l + 16f) / 116f
        val fx = a / 500f + fy
        val fz = fy - b / 200f
        val x = labFInverse(fx) * 0.95047f
        val y = labFInverse(fy) * 1.00000f
        val z = labFInverse(fz) * 1.08883f
        // XYZ to linear sRGB. Out-of-gamut results fall outside 0..1, so they are clamped before
        // linearToSrgb.
        val rf = 3.2406f * x - 1.5372f * y - 0.4986f * z
        val gf = -0.9689f * x + 1.8758f * y + 0.0415f * z
        val bf = 0.0557f * x - 0.2040f * y + 1.0570f * z
        val r = (linearToSrgb(rf.coerceIn(0f, 1f)) * 255f).toInt().coerceIn(0, 255)
        val g = (linearToSrgb(gf.coerceIn(0f, 1f)) * 255f).toInt().coerceIn(0, 255)
        val bb = (linearToSrgb(bf.coerceIn(0f, 1f)) * 255f).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, bb)
    }

    private fun labFInverse(t: Float): Float {
        val t3 = t * t * t
        return if (t3 > 0.008856f) t3 else (t - 16f / 116f) / 7.787f
    }

    /**
     * Errors from closing are ignored; clearing session and available makes colorize return null
     * until init runs again.
     */
    fun close() { runCatching { session?.close() }; session = null; available = false }

    companion object {
        private const val MANIFEST_KEY = "colorize"
        private const val LOCAL_NAME = "ddcolor_int8.onnx"
        private const val FALLBACK_SIZE = 56_619_279L
        private const val FALLBACK_SHA = "29f3a5f5f794959faebaf034a142c34712833623f9ce672f6ef8f0a8ae8e5f5a"
        private const val SZ = 512
    }
}
