/*
 * Converts camera frames and detected poses into values the rest of the app compares: normalized
 * body points, brightness and image-quality signals, a pose-alignment score and JPEG files. Frames
 * arrive as YUV ImageProxy objects; the Y plane is read at sparse grid points for light and blur,
 * and all three planes are repacked as NV21 to produce a Bitmap. Landmarks become 0..1 image
 * fractions, with (-1,-1) marking an unusable joint, and that same marker is honoured by
 * refPoints, shapeNormalized and alignmentScore. Every buffer read goes through a duplicate, so
 * the frame's own buffer position is left alone.
 */
package com.galnebex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

// ---------- landmark -> normalized point ----------

private fun normPoint(pose: Pose, imgW: Int, imgH: Int, id: Int): PointF {
    // A joint is unusable when it is absent, the image size is not positive, or its in-frame
    // likelihood is under 0.5; a landmark at x=320 in a 640-wide image becomes 0.5.
    val lm = pose.getPoseLandmark(id)
    if (lm == null || imgW <= 0 || imgH <= 0 || lm.inFrameLikelihood < 0.5f)
        return PointF(-1f, -1f)
    return PointF(lm.position.x / imgW, lm.position.y / imgH)
}

/**
 * The list order is fixed, and alignmentScore indexes it with JOINT_ORDER indices, so both must
 * line up; shapeNormalized takes indices 1 and 2 as the left and right shoulders.
 */
fun poseToNormPoints(pose: Pose, imgW: Int, imgH: Int): List<PointF> =
    listOf(
        normPoint(pose, imgW, imgH, PoseLandmark.NOSE),
        normPoint(pose, imgW, imgH, PoseLandmark.LEFT_SHOULDER),
        normPoint(pose, imgW, imgH, PoseLandmark.RIGHT_SHOULDER),
        normPoint(pose, imgW, imgH, PoseLandmark.LEFT_ELBOW),
        normPoint(pose, imgW, imgH, PoseLandmark.RIGHT_ELBOW),
        normPoint(pose, imgW, imgH, PoseLandmark.LEFT_WRIST),
        normPoint(pose, imgW, imgH, PoseLandmark.RIGHT_WRIST),
        normPoint(pose, imgW, imgH, PoseLandmark.LEFT_HIP),
        normPoint(pose, imgW, imgH, PoseLandmark.RIGHT_HIP),
        normPoint(pose, imgW, imgH, PoseLandmark.LEFT_KNEE),
        normPoint(pose, imgW, imgH, PoseLandmark.RIGHT_KNEE),
        normPoint(pose, imgW, imgH, PoseLandmark.LEFT_ANKLE),
        normPoint(pose, imgW, imgH, PoseLandmark.RIGHT_ANKLE),
    )

// ---------- luminance from the Y plane (cheap, sparse sampling) ----------

/** Mean luma (0..1) sampled from the Y plane of the frame. */
fun avgLuma(proxy: ImageProxy): Float {
    val plane = proxy.planes[0]
    val buf = plane.buffer.duplicate()
    buf.rewind()
    val rowStride = plane.rowStride
    val pixStride = plane.pixelStride
    val w = proxy.width
    val h = proxy.height
    var sum = 0L
    var count = 0
    // Only every 8th row and column is read, so a 640x480 frame gives 80*60 = 4800 samples.
    val step = 8
    var y = 0
    while (y < h) {
        var x = 0
        while (x < w) {
            // The strides let padded or interleaved planes be addressed; samples past the buffer
            // limit are skipped rather than failing.
            val idx = y * rowStride + x * pixStride
            if (idx < buf.limit()) {
                sum += (buf.get(idx).toInt() and 0xFF)
                count++
            }
            x += step
        }
        y += step
    }
    buf.rewind()
    // If nothing could be sampled, a mid value of 0.5 is returned instead of dividing by zero.
    return if (count > 0) (sum.toFloat() / count) / 255f else 0.5f
}

/**
 * Convert a three-plane YUV ImageProxy to a (downscaled) Bitmap, rotated by the frame's rotation.
 * maxSide sets the JPEG decode sample size to save memory.
 */
fun imageProxyToBitmap(proxy: ImageProxy, maxSide: Int = 320): Bitmap? {
    return try {
        val planes = proxy.planes
        if (planes.size < 3) return null
        val w = proxy.width
        val h = proxy.height

        val yPlane = planes[0]   // Y
        val uPlane = planes[1]   // U (Cb)
        val vPlane = planes[2]   // V (Cr)
        val yBuf = yPlane.buffer.duplicate().also { it.rewind() }
        val uBuf = uPlane.buffer.duplicate().also { it.rewind() }
        val vBuf = vPlane.buffer.duplicate().also { it.rewind() }

        // Build NV21: Y plane (w*h) + interleaved V then U (w*h/2).
        val nv21 = ByteArray(w * h * 3 / 2)
        // For 640x480 the array holds 307200 luma bytes followed by 153600 interleaved chroma
        // bytes.
        var outPos = 0
        val yRowStride = yPlane.rowStride
        val yPixStride = yPlane.pixelStride
        // Y
        for (y in 0 until h) {
            val rowStart = y * yRowStride
            for (x in 0 until w) {
                val idx = rowStart + x * yPixStride
                if (idx < yBuf.limit()) { nv21[outPos++] = yBuf.get(idx) }
            }
        }
        // VU (NV21 order = V first then U); missing chroma falls back to neutral -128
        val uvRowStride = uPlane.rowStride
        // The U plane's pixel stride is used for U and the V plane's own strides for V, so planes
        // with different layouts are still read correctly.
        val uvPixStride = uPlane.pixelStride
        // Chroma is sampled at half resolution in both directions, one V/U pair for each 2x2 block
        // of luma.
        val uvH = h / 2
        val uvW = w / 2
        var vuPos = w * h
        for (y in 0 until uvH) {
            val uRow = y * uvRowStride
            val vRow = y * vPlane.rowStride
            for (x in 0 until uvW) {
                val ui = uRow + x * uvPixStride
                val vi = vRow + x * vPlane.pixelStride
                // This guard keeps both writes of the pair inside the array.
                if (vuPos + 1 < nv21.size) {
                    nv21[vuPos++] = if (vi < vBuf.limit()) vBuf.get(vi) else (-128).toByte()
                    nv21[vuPos++] = if (ui < uBuf.limit()) uBuf.get(ui) else (-128).toByte()
                }
            }
        }

        val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
        val baos = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, w, h), 80, baos)
        val bytes = baos.toByteArray()

        val opts = BitmapFactory.Options().apply {
            val full = maxOf(w, h)
            // With the default maxSide of 320, a 1280x720 frame decodes with a sample size of
            // 1280/320 = 4; frames at or below 320 on their longest side keep a sample size of 1.
            inSampleSize = maxOf(1, full / maxSide)
        }
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        val rotation = proxy.imageInfo.rotationDegrees
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            // createBitmap can hand back the same bitmap, so the source is recycled only when a
            // new one was made.
            if (rotated != bmp) bmp.recycle()
            bmp = rotated
        }
        bmp
    } catch (_: Throwable) {
        null
    }
}

// ---------- per-frame signals ----------

/**
 * One pass over the Y + chroma planes (sparse sampling) producing brightness,
 * exposure, backlight, blur and colour signals. The remaining fields keep their defaults.
 */
fun frameSignals(proxy: ImageProxy): FrameSignals {
    return try {
        val yPlane = proxy.planes[0]
        val yBuf = yPlane.buffer.duplicate().also { it.rewind() }
        val rowStride = yPlane.rowStride
        val pixStride = yPlane.pixelStride
        val w = proxy.width; val h = proxy.height
        val step = 8
        var sum = 0L; var count = 0; var dark = 0; var blown = 0
        var centerSum = 0L; var centerN = 0; var edgeSum = 0L; var edgeN = 0
        var lapSum = 0.0; var lapSqSum = 0.0; var lapN = 0

        var warm = 0; var satSum = 0f; var chromaN = 0
        val uPlane = proxy.planes.getOrNull(1); val vPlane = proxy.planes.getOrNull(2)
        val ub = uPlane?.buffer?.duplicate()?.apply { rewind() }
        val vb = vPlane?.buffer?.duplicate()?.apply { rewind() }

        // Sampling starts and stops one step inside the border so the four Laplacian neighbours of
        // every sample lie on the frame.
        var y = step
        while (y < h - step) {
            var x = step
            while (x < w - step) {
                val idx = y * rowStride + x * pixStride
                if (idx < yBuf.limit()) {
                    val v = yBuf.get(idx).toInt() and 0xFF
                    sum += v; count++
                    if (v < 46) dark++
                    if (v > 240) blown++
                    val inC = x > w / 4 && x < 3 * w / 4 && y > h / 4 && y < 3 * h / 4
                    if (inC) { centerSum += v; centerN++ } else { edgeSum += v; edgeN++ }
                    // Laplacian on the sampled grid, used as a blur measure
                    val up = (y - step) * rowStride + x * pixStride
                    val dn = (y + step) * rowStride + x * pixStride
                    val lf = y * rowStride + (x - step) * pixStride
                    val rt = y * rowStride + (x + step) * pixStride
                    if (up < yBuf.limit() && dn < yBuf.limit() && lf < yBuf.limit() && rt < yBuf.limit()) {
                        // A flat area gives zero, for example 4*100 - 90 - 110 - 100 - 100; sharp
                        // detail gives large magnitudes, so a low variance suggests blur.
                        val lap = 4f * v - (yBuf.get(up).toInt() and 0xFF) -
                                  (yBuf.get(dn).toInt() and 0xFF) -
                                  (yBuf.get(lf).toInt() and 0xFF) -
                                  (yBuf.get(rt).toInt() and 0xFF)
                        val m = kotlin.math.abs(lap); lapSum += m; lapSqSum += m * m; lapN++
                    }
                    if (uPlane != null && vPlane != null && ub != null && vb != null) {
                        // Chroma coordinates are halved to match half-resolution U and V planes.
                        val ui = (y / 2) * uPlane.rowStride + (x / 2) * uPlane.pixelStride
                        val vi = (y / 2) * vPlane.rowStride + (x / 2) * vPlane.pixelStride
                        if (ui < ub.limit() && vi < vb.limit()) {
                            val u = (ub.get(ui).toInt() and 0xFF) - 128
                            val vv = (vb.get(vi).toInt() and 0xFF) - 128
                            // U and V are centred on 128, so a neutral grey adds nothing and
                            // saturation rises with distance from grey.
                            satSum += (kotlin.math.abs(u) + kotlin.math.abs(vv)) / 255f
                            if (vv - u > 18) warm++
                            chromaN++
                        }
                    }
                }
                x += step
            }
            y += step
        }
        yBuf.rewind()
        // Each ratio falls back to a neutral value when nothing was sampled; the Laplacian
        // variance falls back to 60.
        val mean = if (count > 0) sum.toFloat() / count / 255f else 0.5f
        val dk = if (count > 0) dark.toFloat() / count else 0f
        val bl = if (count > 0) blown.toFloat() / count else 0f
        val center = if (centerN > 0) centerSum.toFloat() / centerN / 255f else mean
        val edge = if (edgeN > 0) edgeSum.toFloat() / edgeN / 255f else mean
        val lapMean = if (lapN > 0) lapSum / lapN else 0.0
        // The variance is computed as E[m²] - (E[m])² over the absolute Laplacian values.
        val lapVar = if (lapN > 0) (lapSqSum / lapN - lapMean * lapMean).toFloat() else 60f
        val warmRatio = if (chromaN > 0) warm.toFloat() / chromaN else 0f
        val sat = if (chromaN > 0) satSum / chromaN else 0f

        FrameSignals(
            mean,
            dk,
            bl,
            (edge - center > 0.16f) && mean < 0.62f,
            lapVar,
            warmRatio,
            sat,
        )
    } catch (_: Throwable) {
        // On any error a default FrameSignals is returned, so callers always get a value.
        FrameSignals()
    }
}

// ---------- alignment between user keypoints and a demo pose ----------

fun refPoints(ref: RefPose): List<PointF> =
    JOINT_ORDER.map { k ->
        val kp = ref.kp[k]
        // Joints missing from the reference get the same (-1,-1) marker used for user points.
        if (kp != null) PointF(kp.x, kp.y) else PointF(-1f, -1f)
    }

/**
 * Returns a 0..1 alignment score where 1 = user matches reference well.
 * Both point sets are centred on their valid points and scaled by shoulder width before comparing.
 */
fun alignmentScore(userNorm: List<PointF>, ref: RefPose): Float {
    val refPts = refPoints(ref)
    val pu = shapeNormalized(userNorm)
    val pr = shapeNormalized(refPts)
    if (pu.isEmpty() || pr.isEmpty()) return 0f
    var total = 0f
    var n = 0
    for (i in JOINT_ORDER.indices) {
        // A joint counts only when both the user and the reference have it; centred joints may
        // have a negative x, so the missing ones are read from the input points.
        if (userNorm[i].x < 0 || refPts[i].x < 0) continue
        val dx = pu[i].x - pr[i].x
        val dy = pu[i].y - pr[i].y
        total += kotlin.math.sqrt(dx * dx + dy * dy)
        n++
    }
    if (n == 0) return 0f
    // The mean distance is measured in shoulder widths; at 0.35 or more the score is 0, and a mean
    // of 0.07 gives 1 - 0.2 = 0.8.
    val mean = total / n
    return (1f - (mean / 0.35f)).coerceIn(0f, 1f)
}

private fun shapeNormalized(pts: List<PointF>): List<PointF> {
    val keyValid = pts.filter { it.x >= 0 }
    if (keyValid.isEmpty()) return pts
    // The centroid uses valid points only, so missing joints do not pull it towards (-1,-1).
    val cx = keyValid.sumOf { it.x.toDouble() }.toFloat() / keyValid.size
    val cy = keyValid.sumOf { it.y.toDouble() }.toFloat() / keyValid.size
    val ls = pts[1]
    val rs = pts[2]
    // Scaling by shoulder distance makes the comparison independent of how large the person
    // appears; the distance is never below 0.01, and 0.3 is used when either shoulder is missing.
    val iocd = if (ls.x >= 0 && rs.x >= 0) {
        kotlin.math.max(0.01f, kotlin.math.sqrt(
            (ls.x - rs.x) * (ls.x - rs.x) + (ls.y - rs.y) * (ls.y - rs.y)
        ))
    } else 0.3f
    return pts.map { p ->
        if (p.x < 0) PointF(-1f, -1f)
        else PointF((p.x - cx) / iocd, (p.y - cy) / iocd)
    }
}

/** Save a bitmap to cache and return its path. */
fun saveBitmapToCache(context: Context, bmp: Bitmap, name: String): String {
    val f = File(context.cacheDir, name)
    // An existing file with the same name is overwritten; I/O errors are not caught here and reach
    // the caller.
    FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    return f.absolutePath
}
