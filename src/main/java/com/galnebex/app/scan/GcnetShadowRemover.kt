package com.galnebex.app.scan

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer

/**
 * Shadow removal with the GC_Net ONNX model. The model predicts a per-pixel
 * (3-channel) illumination field; dividing the image by it yields a
 * shadow-free image. The model file is fetched and SHA-256 checked through
 * [ModelFetcher].
 *
 * Pipeline: downscale to a STRIDE-aligned grid → run net → per-channel
 * illumination map clamped to 0.001..1 → 3x3 median → full-res
 * corrected = input / illumination, per channel. Any load/run failure →
 * [remove] returns null and records [initError].
 */
object GcnetShadowRemover {

    private const val LOCAL_NAME = "gcnet.onnx"
    // Expected SHA-256 of the model file.
    private const val SHA256 =
        "2eb69a0aa882069f9f6d874511f019428d814d5f3edfa4881dbd6ca7d5c068f9"
    private const val SIZE_BYTES = 6_078_861L

    @Volatile var available = false
        private set
    @Volatile var initError: String? = null
        private set

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    /** Fetch (verified, cached) + create the session. Background thread only. */
    @Synchronized fun init(context: Context) {
        // Repeat calls are no-ops once loaded. @Synchronized stops two threads from creating
        // sessions at once.
        if (available) return
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, "gcnet", LOCAL_NAME, SHA256, SIZE_BYTES)
            val r = ModelFetcher.ensure(context, LOCAL_NAME, meta)
            // On fetch or verify failure, available stays false and remove returns null.
            val file = r.file ?: run { initError = r.error; return }
            val e = OrtEnvironment.getEnvironment()
            // 2 intra-op threads, full graph optimization.
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(2)
            }
            env = e
            session = e.createSession(file.absolutePath, opts)
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = t.javaClass.simpleName + ": " + t.message
            available = false
        }
    }

    private const val TARGET = 1024   // long side for inference
    private const val STRIDE = 32     // net input dims are multiples of this

    fun remove(src: Bitmap): Bitmap? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            val fw = src.width
            val fh = src.height
            // Inference at up to TARGET on the long side, dims rounded down to STRIDE.
            val s = minOf(1f, TARGET.toFloat() / maxOf(fw, fh))
            // Worked example: 4000x3000 gives s = 0.256, so lw = 32*32 = 1024 and lh = 24*32 =
            // 768. A side that would round to 0 is raised to STRIDE, which upscales tiny images.
            val lw = maxOf(STRIDE, ((fw * s / STRIDE).toInt()) * STRIDE)
            val lh = maxOf(STRIDE, ((fh * s / STRIDE).toInt()) * STRIDE)
            // Scaling is skipped only when src already has aligned dims of at most TARGET, so
            // recycling below must never touch src.
            val low = if (lw == fw && lh == fh) src
                      else Bitmap.createScaledBitmap(src, lw, lh, true)
            val lpix = IntArray(lw * lh)
            low.getPixels(lpix, 0, lw, 0, 0, lw, lh)
            // CHW BGR 0..1
            val fb = FloatBuffer.allocate(3 * lw * lh)
            // Packed ARGB ints hold blue in the low byte, so the planes are written blue, green,
            // red, each as one full lw*lh plane (CHW), scaled to 0..1.
            for (p in lpix) fb.put(((p and 0xFF) / 255f))
            for (p in lpix) fb.put((((p shr 8) and 0xFF) / 255f))
            for (p in lpix) fb.put((((p shr 16) and 0xFF) / 255f))
            fb.rewind()

            val tensor = OnnxTensor.createTensor(e, fb, longArrayOf(1, 3, lh.toLong(), lw.toLong()))
            val out = sess.run(mapOf("input" to tensor)).use { r ->
                @Suppress("UNCHECKED_CAST")
                val raw = r.firstNotNullOfOrNull { it.value.value as? Array<*> }
                    ?: error("no gcnet output")
                // shape (1,3,H,W) or squeeze to (3,H,W)
                (if (raw.size == 1) raw[0] else raw) as Array<Array<FloatArray>> // [C][H][W]
            }
            tensor.close()

            // Per-channel illumination map (BGR order), clamped away from zero.
            val gr = FloatArray(lw * lh); val gg = FloatArray(lw * lh); val gb = FloatArray(lw * lh)
            for (y in 0 until lh) for (x in 0 until lw) {
                val i = y * lw + x
                // Output channel 0 is read as blue to match the input plane order.
                gb[i] = out[0][y][x].coerceIn(0.001f, 1f)
                gg[i] = out[1][y][x].coerceIn(0.001f, 1f)
                gr[i] = out[2][y][x].coerceIn(0.001f, 1f)
            }
            // Smooth the light field with a 3x3 median before dividing it out.
            val lr = medianBlur3(gr, lw, lh); val lg = medianBlur3(gg, lw, lh); val lb = medianBlur3(gb, lw, lh)
            // Per-channel division at full res, nearest-neighbour lookup into the light map.
            val fpix = IntArray(fw * fh); src.getPixels(fpix, 0, fw, 0, 0, fw, fh)
            val outPix = IntArray(fw * fh)
            for (y in 0 until fh) {
                // The full-res pixel maps proportionally onto the light grid. The clamp keeps
                // float rounding inside the grid.
                val ly = (y.toFloat() * lh / fh).toInt().coerceIn(0, lh - 1)
                for (x in 0 until fw) {
                    val lx = (x.toFloat() * lw / fw).toInt().coerceIn(0, lw - 1)
                    val li = ly * lw + lx
                    val p = fpix[y * fw + x]
                    // Illumination is at most 1, so channels never get darker. The 0.001 floor
                    // bounds the quotient before the clamp to 255. Color.rgb makes the output
                    // fully opaque.
                    val nr = (Color.red(p) / lr[li]).toInt().coerceIn(0, 255)
                    val ng = (Color.green(p) / lg[li]).toInt().coerceIn(0, 255)
                    val nb = (Color.blue(p) / lb[li]).toInt().coerceIn(0, 255)
                    outPix[y * fw + x] = Color.rgb(nr, ng, nb)
                }
            }
            Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888).also { it.setPixels(outPix, 0, fw, 0, 0, fw, fh) }
                .also { if (low !== src) low.recycle() }
        } catch (t: Throwable) {
            // A run failure records the error but leaves available true, so later calls still try
            // the model.
            initError = t.javaClass.simpleName + ": " + t.message
            null
        }
    }

    /** 3x3 median (edge-replicating) — kills impulses in a float light map. */
    private fun medianBlur3(src: FloatArray, w: Int, h: Int): FloatArray {
        val out = FloatArray(src.size)
        val win = FloatArray(9)
        for (y in 0 until h) for (x in 0 until w) {
            var k = 0
            for (dy in -1..1) {
                // Out-of-range neighbours are clamped to the edge, so every window always has 9
                // samples.
                val yy = (y + dy).coerceIn(0, h - 1)
                for (dx in -1..1) {
                    val xx = (x + dx).coerceIn(0, w - 1)
                    win[k++] = src[yy * w + xx]
                }
            }
            // insertion-sort the 9, take middle
            for (a in 1 until 9) {
                val v = win[a]; var b = a - 1
                while (b >= 0 && win[b] > v) { win[b + 1] = win[b]; b-- }
                win[b + 1] = v
            }
            // Index 4 of the sorted 9 is the median.
            out[y * w + x] = win[4]
        }
        return out
    }
}
