package com.galnebex.app.scan

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer
import kotlin.math.abs

/**
 * UVDoc page unwarping via per-pixel remapping.
 *
 * Input: [1,3,720,496] NCHW RGB 0..1.
 * Output: [1,2,45,31] — a 45×31 grid of (x,y) source sample points, normalized
 * to [-1,1]. The grid is bilinear-upsampled to the output size, then source
 * pixels are remapped with bicubic sampling.
 */
class UVDocUnwarper(private val context: Context) {

    companion object {
        private const val MANIFEST_KEY = "uvdoc"
        private const val LOCAL_NAME = "uvdoc_grid.onnx"
        private const val FALLBACK_SIZE = 0L
        private const val FALLBACK_SHA = ""
        private const val IN_W = 496
        private const val IN_H = 720
        private const val GRID_W = 31
        private const val GRID_H = 45
    }

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    @Volatile
    var available: Boolean = false
        private set

    /** Last download progress reported while fetching the model. */
    @Volatile
    var downloadProgress: Float = 0f
        private set

    @Volatile
    var initError: String? = null
        private set

    /**
     * No early return here: each call fetches the model and creates a new session.
     */
    fun init() {
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(
                manifest, MANIFEST_KEY, LOCAL_NAME, FALLBACK_SHA, FALLBACK_SIZE
            )
            val res = ModelFetcher.ensure(
                context, LOCAL_NAME, meta,
                { downloadProgress = it },
            )
            val file = res.file ?: run { initError = res.error; return }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(2)
            }
            env = e
            session = e.createSession(file.absolutePath, opts)
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = "${t.javaClass.simpleName}: ${t.message}"
            available = false
        }
    }

    /** Unwarped image (same size as src), or null when the page is already flat
     *  or the model fails. */
    fun unwarp(src: Bitmap): Bitmap? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            // 1. Resize to [1,3,720,496] NCHW RGB float 0..1
            val resized = Bitmap.createScaledBitmap(src, IN_W, IN_H, true)
            val px = IntArray(IN_W * IN_H)
            resized.getPixels(px, 0, IN_W, 0, 0, IN_W, IN_H)
            if (resized !== src) resized.recycle()
            // Planar NCHW layout: all R values, then all G, then all B, each IN_H·IN_W long.
            val buf = FloatBuffer.allocate(3 * IN_H * IN_W)
            for (p in px) buf.put(((p shr 16) and 0xFF) / 255f) // R
            for (p in px) buf.put(((p shr 8) and 0xFF) / 255f)  // G
            for (p in px) buf.put((p and 0xFF) / 255f)          // B
            // Moves the position back to 0 so the tensor reads all 3·720·496 values rather than
            // none.
            buf.rewind()
            val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, IN_H.toLong(), IN_W.toLong()))

            // 2. Run — output [1,2,45,31] nested: (out[0] = x plane, out[1] = y plane)
            val grid = sess.run(mapOf("image" to input)).use { res ->
                val out = res.asSequence().map { it.value.value }.filterIsInstance<Array<*>>().firstOrNull()
                    ?: error("no uvdoc output")
                // out is Array<1> of Array<2> of Array<45> of FloatArray(31)
                val plane0 = if (out.size == 1) out[0] else out
                @Suppress("UNCHECKED_CAST")
                plane0 as? Array<Array<FloatArray>> ?: error("uvdoc grid type mismatch")
            }
            input.close()

            // 3. Sanity: mean deviation of the model grid from the identity grid.
            //    A near-zero deviation means the page is already flat -> keep
            //    the source image.
            var dev = 0f
            var n = 0
            for (j in 0 until GRID_H) {
                for (i in 0 until GRID_W) {
                    // The identity grid spans -1..1. Example: i = 0 gives -1, i = 15 gives 0, i =
                    // 30 gives 1.
                    val bx = i * 2f / (GRID_W - 1) - 1f
                    val by = j * 2f / (GRID_H - 1) - 1f
                    dev += abs(grid[0][j][i] - bx) + abs(grid[1][j][i] - by)
                    n++
                }
            }
            // dev sums two axes per node, so halving gives the mean per-axis deviation. 0.02 is 1%
            // of the 2-wide range, about 5 px on a 496-wide input. Clearing initError marks a flat
            // page, not a failure.
            if ((dev / maxOf(1, n)) / 2f < 0.02f) {
                initError = null
                return null
            }

            // 4. Upsample the grid bilinearly into a dense map, then remap the
            //    source pixels with bicubic sampling.
            val w = src.width
            val h = src.height
            val sp = IntArray(w * h)
            src.getPixels(sp, 0, w, 0, 0, w, h)
            val outPx = IntArray(w * h)
            val gx = grid[0]
            val gy = grid[1]
            for (y in 0 until h) {
                // Maps y = 0 to grid row 0 and y = h−1 to row 44. maxOf avoids dividing by zero
                // when h = 1.
                val fy = y * (GRID_H - 1).toFloat() / maxOf(1, h - 1)
                // The cap at GRID_H−2 keeps y0g+1 in range. On the last row, y0g = 43 and ty = 1.
                val y0g = fy.toInt().coerceIn(0, GRID_H - 2)
                val ty = fy - y0g
                for (x in 0 until w) {
                    val fx = x * (GRID_W - 1).toFloat() / maxOf(1, w - 1)
                    val x0g = fx.toInt().coerceIn(0, GRID_W - 2)
                    val tx = fx - x0g
                    // Blend targets linearly between the four grid nodes
                    val nx = ((1 - tx) * gx[y0g][x0g] + gx[y0g][x0g + 1] * tx) * (1 - ty) +
                             ((1 - tx) * gx[y0g + 1][x0g] + gx[y0g + 1][x0g + 1] * tx) * ty
                    val ny = ((1 - tx) * gy[y0g][x0g] + gy[y0g][x0g + 1] * tx) * (1 - ty) +
                             ((1 - tx) * gy[y0g + 1][x0g] + gy[y0g + 1][x0g + 1] * tx) * ty
                    // Normalized −1..1 maps to pixels 0..w−1. Values outside that range are
                    // clamped by the sampler.
                    val sx = (nx + 1f) * 0.5f * (w - 1)
                    val sy = (ny + 1f) * 0.5f * (h - 1)
                    outPx[y * w + x] = bicubicSample(sp, w, h, sx, sy)
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                it.setPixels(outPx, 0, w, 0, 0, w, h)
            }
        } catch (t: Throwable) {
            initError = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /** 4×4 Catmull-Rom bicubic sampling with edge clamping. */
    private fun bicubicSample(px: IntArray, w: Int, h: Int, x: Float, y: Float): Int {
        // Clamping keeps the fractions tx and ty within 0..1.
        val cx = x.coerceIn(0f, (w - 1).toFloat())
        val cy = y.coerceIn(0f, (h - 1).toFloat())
        val xi = cx.toInt()
        val yi = cy.toInt()
        val tx = cx - xi
        val ty = cy - yi
        // Neighbour indices are clamped, so edge pixels repeat instead of reading outside the
        // image.
        val xs = intArrayOf((xi - 1).coerceAtLeast(0), xi, (xi + 1).coerceAtMost(w - 1), (xi + 2).coerceAtMost(w - 1))
        val ys = intArrayOf((yi - 1).coerceAtLeast(0), yi, (yi + 1).coerceAtMost(h - 1), (yi + 2).coerceAtMost(h - 1))
        var rAcc = 0f; var gAcc = 0f; var bAcc = 0f
        for (j in 0..3) {
            val wy = catmull(ty, j)
            // At t = 0 the weights are 0, 1, 0, 0, so only the centre pixel is read.
            if (wy == 0f) continue
            for (i in 0..3) {
                val wx = catmull(tx, i)
                if (wx == 0f) continue
                val wgt = wx * wy
                val c = px[ys[j] * w + xs[i]]
                rAcc += ((c shr 16) and 0xFF) * wgt
                gAcc += ((c shr 8) and 0xFF) * wgt
                bAcc += (c and 0xFF) * wgt
            }
        }
        // Catmull-Rom weights can be negative and overshoot, hence the clamp. Color.rgb also makes
        // every output pixel opaque.
        return Color.rgb(rAcc.toInt().coerceIn(0, 255), gAcc.toInt().coerceIn(0, 255), bAcc.toInt().coerceIn(0, 255))
    }

    /** Catmull-Rom spline weight for neighbour offset i∈{0..3} at fractional t. */
    private fun catmull(t: Float, i: Int): Float = when (i) {
        // The four weights always sum to 1. Example: t = 0.5 gives −0.0625, 0.5625, 0.5625,
        // −0.0625.
        0 -> -0.5f * t * t * t + t * t - 0.5f * t
        1 -> 1.5f * t * t * t - 2.5f * t * t + 1f
        2 -> -1.5f * t * t * t + 2f * t * t + 0.5f * t
        3 -> 0.5f * t * t * t - 0.5f * t * t
        else -> 0f
    }

    /**
     * After close, unwarp returns null until init runs again. env is not cleared.
     */
    fun close() {
        try { session?.close() } catch (_: Throwable) {}
        session = null
        available = false
    }
}
