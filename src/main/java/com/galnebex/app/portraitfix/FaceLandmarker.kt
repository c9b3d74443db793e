/*
 * Finds one face in a bitmap with an ONNX landmark model and returns a square face box, an
 * eye-distance estimate and 68 landmark positions, all in the caller's bitmap coordinates. init
 * obtains the model file through ModelFetcher, reporting progress along the way, and opens the
 * session. detect returns null until init has succeeded. It scales the image or crop to 256×256,
 * feeds it as planar RGB, and reads rows of grid x, grid y and confidence back from the model. It
 * rejects weak results, then pads and squares the point bounds before mapping them back. Both init
 * and detect write failures into initError, and close clears the session and the available flag.
 */
package com.galnebex.app.portraitfix

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.galnebex.ModelFetcher
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Locates a face with a 68-point landmark model and derives a padded square face box,
 * an eye-distance estimate and the landmark positions from it.
 */
class FaceLandmarker(private val context: Context) {

    /**
     * The four edges describe a square centred on cx and cy. detect always fills landmarks with
     * 136 floats: x and y for each point, in turn.
     */
    data class FaceBox(val cx: Float, val cy: Float, val eyeDist: Float, val confidence: Float,
                       val left: Float, val top: Float, val right: Float, val bottom: Float,
                       val landmarks: FloatArray? = null)

    companion object {
        private const val LOCAL_NAME = "fan_landmark.onnx"
        private const val MANIFEST_KEY = "face_landmark"
        private const val FALLBACK_SHA = "8404d6d0c1b8032faed63ab1100ced7c33e08009a0dff237b127f61fc336bda0"
        private const val FALLBACK_SIZE = 50_858_509L
        private const val SZ = 256
        /**
         * Model x and y are multiplied by SZ / GRID, which is 4, to give pixels of the 256 input.
         */
        private const val GRID = 64
        /**
         * Compared with the average confidence of the points kept inside the input.
         */
        private const val MIN_CONFIDENCE = 0.28f
    }

    @Volatile var available = false; private set
    @Volatile var initError: String? = null; private set
    @Volatile var downloadProgress = 0f; private set

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    fun init() {
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, MANIFEST_KEY, LOCAL_NAME, FALLBACK_SHA, FALLBACK_SIZE)
            val result = ModelFetcher.ensure(context, LOCAL_NAME, meta) { p -> downloadProgress = p }
            // With no file, available stays false and detect keeps returning null.
            val file = result.file ?: run { initError = result.error; return }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(2)
            }
            env = e
            // If this throws, env is already set but session stays null, so detect still returns
            // null.
            session = e.createSession(file.absolutePath, opts)
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = "${t.javaClass.simpleName}: ${t.message}"
            available = false
        }
    }

    /**
     * Detect the face in [src] (or the [cropRegion] if given).
     * @param cropRegion  Optional region in the ORIGINAL bitmap coordinates to crop before detection.
     * Returns the face box in original bitmap coordinates, or null.
     */
    fun detect(src: Bitmap, cropRegion: Rect? = null): FaceBox? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null

        try {
            val source = if (cropRegion != null)
                // The crop must lie inside src. Otherwise createBitmap throws, and the catch
                // records the error.
                Bitmap.createBitmap(src, cropRegion.left, cropRegion.top,
                    cropRegion.width(), cropRegion.height())
            else src
            // Scaling ignores aspect ratio, so sx and sy below can differ.
            val s256 = Bitmap.createScaledBitmap(source, SZ, SZ, true)
            val pixels = IntArray(SZ * SZ)
            s256.getPixels(pixels, 0, SZ, 0, 0, SZ, SZ)
            // Channel-first layout: all red values, then all green, then all blue, each scaled to
            // 0..1. A red byte of 128 becomes about 0.502.
            val buf = FloatBuffer.allocate(3 * SZ * SZ)
            for (p in pixels) buf.put(((p shr 16) and 0xFF) / 255f)
            for (p in pixels) buf.put(((p shr 8) and 0xFF) / 255f)
            for (p in pixels) buf.put((p and 0xFF) / 255f)
            buf.rewind()
            val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, SZ.toLong(), SZ.toLong()))
            val lm: Array<FloatArray> = sess.run(mapOf("input" to input)).use { result ->
                // First output whose tensor value is an array; a leading batch dimension of 1 is unwrapped
                val arr = result.asSequence().map { it.value.value }
                    .filterIsInstance<Array<*>>()
                    .firstOrNull() ?: return null
                // An outer array of size 1 is taken as the batch dimension and unwrapped.
                val o = if (arr.size == 1) arr[0] else arr
                @Suppress("UNCHECKED_CAST")
                o as Array<FloatArray>
            }
            input.close()

            var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            var confSum = 0f; var n = 0
            for (i in lm.indices) {
                // A grid x of 16.5 maps to 66 pixels of the 256 input.
                val x = lm[i][0] * (SZ / GRID).toFloat()
                val y = lm[i][1] * (SZ / GRID).toFloat()
                val conf = lm[i][2]
                // Points outside the input are left out of the box and the confidence. They are
                // still written into landmarks below.
                if (x < 0 || y < 0 || x > SZ || y > SZ) continue
                minX = min(minX, x); maxX = max(maxX, x)
                minY = min(minY, y); maxY = max(maxY, y)
                confSum += conf; n++
            }
            // Fewer than 30 usable points counts as no face. Only bitmaps created here are
            // recycled, never the caller's src (which the scaling returns as is when it is
            // already an immutable 256×256).
            if (n < 30) { if (s256 != src) s256.recycle(); if (source != src) source.recycle(); return null }
            val avgConf = confSum / n
            if (avgConf < MIN_CONFIDENCE) { if (s256 != src) s256.recycle(); if (source != src) source.recycle(); return null }

            // A 1024×768 source gives sx 4 and sy 3.
            val sx = source.width.toFloat() / SZ; val sy = source.height.toFloat() / SZ
            var left = minX * sx; var top = minY * sy; var right = maxX * sx; var bottom = maxY * sy
            val fw = right - left; val fh = bottom - top
            // A point width of 80 pixels gets 28 pixels added on each side.
            val padX = fw * 0.35f; val padY = fh * 0.45f
            left -= padX; right += padX; top -= padY; bottom += padY
            // The box is grown to its longer side around the same centre. A box 136 wide and 190
            // high becomes 190 by 190.
            val side = maxOf(right - left, bottom - top)
            val cx = (left + right) / 2f; val cy = (top + bottom) / 2f
            left = cx - side / 2f; top = cy - side / 2f
            right = cx + side / 2f; bottom = cy + side / 2f

            if (cropRegion != null) {
                left += cropRegion.left; right += cropRegion.left
                top += cropRegion.top; bottom += cropRegion.top
            }

            // Takes 42% of the unpadded width, which is already in source pixels, and at least 24
            // pixels of the 256 input scaled to the source. fw 320 gives 134.4.
            val eyeDist = max(fw * 0.42f, 24f * sx)
            val offX = cropRegion?.left?.toFloat() ?: 0f
            val offY = cropRegion?.top?.toFloat() ?: 0f
            // If the model returns fewer than 68 rows, the remaining entries stay 0.
            val landmarks = FloatArray(68 * 2)
            for (i in 0 until minOf(68, lm.size)) {
                landmarks[i * 2] = lm[i][0] * (SZ / GRID).toFloat() * sx + offX
                landmarks[i * 2 + 1] = lm[i][1] * (SZ / GRID).toFloat() * sy + offY
            }
            if (s256 != src) s256.recycle()
            if (source != src) source.recycle()

            return FaceBox((left + right) / 2f, (top + bottom) / 2f, eyeDist, avgConf, left, top, right, bottom, landmarks)
        } catch (t: Throwable) {
            // A detect failure overwrites initError while available stays true.
            initError = "${t.javaClass.simpleName}: ${t.message}"
            return null
        }
    }

    /**
     * After close, detect returns null until init succeeds again.
     */
    fun close() {
        try { session?.close() } catch (_: Throwable) {}
        session = null
        available = false
    }
}
