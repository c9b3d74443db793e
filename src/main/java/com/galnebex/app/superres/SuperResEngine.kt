package com.galnebex.app.superres

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer

/**
 * 2x super-resolution with an ONNX model fetched through ModelFetcher (manifest key "superres").
 * The model takes "input" float32 NCHW [1,3,H,W], RGB in 0..1, and gives [1,3,2H,2W] in 0..1.
 * Photos of any size are run in overlapping tiles.
 */
class SuperResEngine(private val context: Context) {
    @Volatile var available = false
        private set
    @Volatile var initError: String? = null
        private set
    @Volatile var downloadProgress = 0f
        private set
    @Volatile private var cancelled = false

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    /** Fetches and loads the model; a failure is kept in [initError]. */
    @Synchronized
    fun init() {
        if (available) return
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, "superres", LOCAL_NAME, "", 0L)
            val r = ModelFetcher.ensure(context, LOCAL_NAME, meta) { p -> downloadProgress = p }
            val f = r.file ?: run { initError = r.error; return }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
            env = e
            session = e.createSession(f.absolutePath, opts)
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = "${t.javaClass.simpleName}: ${t.message}"
            available = false
        }
    }

    /** The 2x picture, or null when the model is not loaded or [cancel] was called. */
    fun upscale(src: Bitmap, onProgress: (Float) -> Unit): Bitmap? {
        if (!available) return null
        cancelled = false
        val w = src.width; val h = src.height
        val px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        val out = IntArray(4 * w * h)
        val tilesX = (w + TILE - 1) / TILE; val tilesY = (h + TILE - 1) / TILE
        for (ty in 0 until tilesY) for (tx in 0 until tilesX) {
            if (cancelled) return null
            val x0 = tx * TILE; val y0 = ty * TILE
            val x1 = minOf(w, x0 + TILE); val y1 = minOf(h, y0 + TILE)
            // The tile is run with a margin so its edges see their neighbours; only its core is kept.
            val ax = maxOf(0, x0 - PAD); val ay = maxOf(0, y0 - PAD)
            val bx = minOf(w, x1 + PAD); val by = minOf(h, y1 + PAD)
            val res = runTile(px, w, ax, ay, bx - ax, by - ay) ?: return null
            val rw = 2 * (bx - ax); val plane = rw * 2 * (by - ay)
            for (y in 2 * y0 until 2 * y1) for (x in 2 * x0 until 2 * x1) {
                val i = (y - 2 * ay) * rw + (x - 2 * ax)
                out[y * 2 * w + x] = (0xFF shl 24) or (toChannel(res[i]) shl 16) or (toChannel(res[plane + i]) shl 8) or toChannel(res[2 * plane + i])
            }
            onProgress((ty * tilesX + tx + 1).toFloat() / (tilesX * tilesY))
        }
        return Bitmap.createBitmap(out, 2 * w, 2 * h, Bitmap.Config.ARGB_8888)
    }

    private fun toChannel(v: Float) = (v * 255f + 0.5f).toInt().coerceIn(0, 255)

    @Synchronized
    private fun runTile(px: IntArray, stride: Int, x: Int, y: Int, tw: Int, th: Int): FloatArray? {
        val sess = session ?: return null
        val e = env ?: return null
        val n = tw * th
        val buf = FloatBuffer.allocate(3 * n)
        for (j in 0 until th) for (i in 0 until tw) {
            val p = px[(y + j) * stride + x + i]; val o = j * tw + i
            buf.put(o, ((p shr 16) and 0xFF) / 255f)
            buf.put(n + o, ((p shr 8) and 0xFF) / 255f)
            buf.put(2 * n + o, (p and 0xFF) / 255f)
        }
        OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, th.toLong(), tw.toLong())).use { t ->
            sess.run(mapOf("input" to t)).use { r ->
                val fb = (r.get(0) as OnnxTensor).floatBuffer
                return FloatArray(fb.remaining()).also { fb.get(it) }
            }
        }
    }

    /** Stops a running [upscale] after its current tile. */
    fun cancel() { cancelled = true }

    @Synchronized
    fun close() {
        session?.close(); session = null
        available = false
    }

    companion object {
        private const val LOCAL_NAME = "superres_x2.onnx"
        private const val TILE = 128
        private const val PAD = 8
    }
}
