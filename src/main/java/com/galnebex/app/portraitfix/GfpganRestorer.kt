/*
 * Restores faces in a photo with an ONNX model run through onnxruntime. init obtains the model
 * file and opens a session, then restoreAll copies the image, finds faces and pastes a restored
 * 512×512 version of each face back onto the copy. Faces come from FaceLandmarker first, and from
 * Android's FaceDetector only when that finds nothing. With five usable landmarks, a least-squares
 * affine maps them onto TARGET5 and the model output is drawn back through its inverse with
 * feathered edges; otherwise a padded crop is scaled to 512 and drawn back into the same padded
 * box. init must set the session, environment and available flag before restoreAll does any work,
 * and close clears them.
 */
package com.galnebex.app.portraitfix

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.FaceDetector
import com.galnebex.ModelFetcher
import com.galnebex.app.L10n
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * 人脸细节修复（GFPGAN INT8 · onnxruntime）。
 *
 * 优先：人脸关键点 → 五点仿射 → 512×512 对齐裁切 → 推理 → 逆变换羽化贴回。
 * 无可用关键点时：退回按框 / 系统 FaceDetector 中心裁切。
 *
 * 对齐布局（512）：
 *   左眼 144.32 179.48 · 右眼 367.68 179.48 · 鼻尖 256.00 276.09 · 左嘴角 186.92 377.39 · 右嘴角 325.08 377.39
 *
 * 任何失败时 restoreAll 返回 null，不抛异常。
 */
class GfpganRestorer(private val context: Context) {
    /**
     * The box fields default to -1 when no box exists. fromFan is true only for faces converted
     * from FaceLandmarker, and only those can carry landmarks.
     */
    data class FaceBox(
        val cx: Float,
        val cy: Float,
        val eyeDist: Float,
        val boxLeft: Float = -1f,
        val boxTop: Float = -1f,
        val boxRight: Float = -1f,
        val boxBottom: Float = -1f,
        val fromFan: Boolean = false,
        /** [index*2]=x, [index*2+1]=y */
        val landmarks: FloatArray? = null,
    )

    /**
     * env and session are assigned only after the model file is present, and available turns true
     * right after the session is created.
     */
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    private val landmarker = FaceLandmarker(context)

    @Volatile
    var available = false
        private set

    val landmarkAvailable: Boolean
        get() = landmarker.available

    @Volatile
    var initError: String? = null
        private set

    @Volatile
    var downloadProgress: Float = 0f
        private set

    /**
     * Steps run in a fixed order: read the manifest entry, make sure the model file exists locally
     * (reporting progress), then build the session. landmarker.init runs on every path, including
     * the early return and after a caught failure, so landmarks can work even when the restorer
     * itself does not.
     */
    fun init() {
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(
                manifest,
                MANIFEST_KEY,
                LOCAL_NAME,
                FALLBACK_SHA,
                FALLBACK_SIZE,
            )
            // The progress callback writes into the volatile downloadProgress, so another thread
            // can poll it while init blocks.
            val r = ModelFetcher.ensure(context, LOCAL_NAME, meta) { p -> downloadProgress = p }
            val file = r.file ?: run {
                initError = r.error
                landmarker.init()
                return
            }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                // Uses two intra-op threads with full graph optimisation.
                setIntraOpNumThreads(2)
            }
            env = e
            session = e.createSession(file.absolutePath, opts)
            available = true
            initError = null
        } catch (t: Throwable) {
            // Any failure is stored as text for the UI instead of being thrown, and available is
            // reset so restoreAll returns null.
            initError = "${t.javaClass.simpleName}: ${t.message}"
            available = false
        }
        landmarker.init()
    }

    /** FaceLandmarker 关键点（优先，先全图再上部区域）→ 系统 FaceDetector（兜底）。 */
    private fun detectFaces(src: Bitmap): List<FaceBox> {
        // The landmarker returns at most one face per call. If the whole image gives nothing, a
        // second try covers the upper middle. For example, a 1000×2000 image gives Rect(150, 0,
        // 850, 900).
        if (landmarker.available) {
            landmarker.detect(src)?.let { return listOf(it.toFaceBox()) }
            val region = Rect(
                (src.width * 0.15f).toInt(),
                0,
                (src.width * 0.85f).toInt(),
                (src.height * 0.45f).toInt(),
            )
            // Regions of 40 px or less on either side are not worth searching.
            if (region.width() > 40 && region.height() > 40) {
                landmarker.detect(src, region)?.let { return listOf(it.toFaceBox()) }
            }
        }
        return detectFacesSystem(src)
    }

    private fun FaceLandmarker.FaceBox.toFaceBox() = FaceBox(
        cx = cx, cy = cy, eyeDist = eyeDist,
        boxLeft = left, boxTop = top, boxRight = right, boxBottom = bottom,
        fromFan = true,
        landmarks = landmarks,
    )

    /**
     * Fallback detector. Android's FaceDetector only accepts RGB_565 bitmaps, so other configs are
     * copied first. It reports a midpoint and eye distance but no box or landmarks, so these faces
     * always take the centre-crop path.
     */
    private fun detectFacesSystem(src: Bitmap): List<FaceBox> {
        val bmp = if (src.config == Bitmap.Config.RGB_565) src
        else src.copy(Bitmap.Config.RGB_565, false)
        return try {
            val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
            val fd = FaceDetector(bmp.width, bmp.height, MAX_FACES)
            val n = fd.findFaces(bmp, faces)
            (0 until n).mapNotNull { i ->
                val f = faces[i] ?: return@mapNotNull null
                val pt = PointF()
                f.getMidPoint(pt)
                FaceBox(pt.x, pt.y, f.eyesDistance())
            }
        } catch (_: Throwable) {
            // Detector errors just mean no faces, so restoreAll can still return the unchanged
            // copy.
            emptyList()
        } finally {
            // Only the temporary RGB_565 copy is recycled, never the caller's bitmap.
            if (bmp !== src) bmp.recycle()
        }
    }

    /**
     * 68 点关键点 → 五点（双眼中心、鼻尖、左右嘴角）。
     * 任一点越界或眼距异常时返回 null。
     */
    private fun extractFivePoints(lm: FloatArray, w: Int, h: Int): FloatArray? {
        // Index 54 is the highest point read, so at least 55 (x, y) pairs, or 110 floats, are
        // needed.
        if (lm.size < 110) return null
        fun pt(i: Int): FloatArray = floatArrayOf(lm[i * 2], lm[i * 2 + 1])
        fun eye(i: Int, j: Int): FloatArray {
            val a = pt(i); val b = pt(j)
            return floatArrayOf((a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f)
        }
        // Eye centres are the midpoints of each eye's two corner points (36/39 and 42/45). The
        // swaps below make "left" the point with the smaller image x, matching the order of
        // TARGET5.
        var leftEye = eye(36, 39)
        var rightEye = eye(42, 45)
        if (leftEye[0] > rightEye[0]) {
            val t = leftEye; leftEye = rightEye; rightEye = t
        }
        var ml = pt(48)
        var mr = pt(54)
        if (ml[0] > mr[0]) {
            val t = ml; ml = mr; mr = t
        }
        val nose = pt(30)

        fun inside(p: FloatArray) =
            p[0] >= 0 && p[0] <= w && p[1] >= 0 && p[1] <= h
        if (!inside(leftEye) || !inside(rightEye) || !inside(nose) ||
            !inside(ml) || !inside(mr)) {
            return null
        }
        val dist = hypot(
            (rightEye[0] - leftEye[0]).toDouble(),
            (rightEye[1] - leftEye[1]).toDouble(),
        ).toFloat()
        // Rejects eyes that are implausibly close or far. For a 1000 px wide image, the eye
        // distance must be between 10 and 1000 px.
        if (dist < max(6f, w * 0.01f) || dist > w.toFloat()) return null
        return floatArrayOf(
            leftEye[0], leftEye[1],
            rightEye[0], rightEye[1],
            nose[0], nose[1],
            ml[0], ml[1],
            mr[0], mr[1],
        )
    }

    /** 最小二乘仿射 src→dst（[a b c; d e f]），必须非奇异，否则返回 null。 */
    private fun solveAffine(src: FloatArray, dst: FloatArray): FloatArray? {
        // Solves the normal equations of a least-squares fit. The 3×3 matrix holds the sums of x²,
        // xy, x, y² and y, plus the point count, and is shared by both output rows. At least three
        // point pairs are required.
        val n = src.size / 2
        if (n < 3 || dst.size < src.size) return null
        var sXX = 0.0; var sXY = 0.0; var sX = 0.0
        var sYY = 0.0; var sY = 0.0
        for (i in 0 until n) {
            val x = src[i * 2].toDouble(); val y = src[i * 2 + 1].toDouble()
            sXX += x * x; sXY += x * y; sX += x
            sYY += y * y; sY += y
        }
        val a11 = sXX; val a12 = sXY; val a13 = sX
        val a21 = sXY; val a22 = sYY; val a23 = sY
        val a31 = sX; val a32 = sY; val a33 = n.toDouble()
        val det = a11 * (a22 * a33 - a23 * a32) -
            a12 * (a21 * a33 - a23 * a31) +
            a13 * (a21 * a32 - a22 * a31)
        if (det.isInfinite() || det.isNaN()) return null
        // A near-zero determinant means the source points are (almost) collinear, so no unique
        // affine fit exists.
        if (abs(det) < 1e-9) return null

        // 克莱姆法则求一行系数；任一结果非有限时返回 null
        fun solve(rhs: DoubleArray): FloatArray? {
            val p = FloatArray(3) { col ->
                val detCol = when (col) {
                    0 -> rhs[0] * (a22 * a33 - a23 * a32) -
                        a12 * (rhs[1] * a33 - rhs[2] * a32) +
                        a13 * (rhs[1] * a32 - rhs[2] * a22)
                    1 -> a11 * (rhs[1] * a33 - rhs[2] * a32) -
                        rhs[0] * (a21 * a33 - a23 * a31) +
                        a13 * (rhs[2] * a21 - rhs[1] * a31)
                    else -> a11 * (rhs[2] * a22 - rhs[1] * a32) -
                        a12 * (rhs[2] * a21 - rhs[1] * a31) +
                        rhs[0] * (a21 * a32 - a22 * a31)
                }
                (detCol / det).toFloat()
            }
            return if (p.all { !it.isInfinite() && !it.isNaN() }) p else null
        }
        // These right-hand sides are the sums of x·u, y·u and u, and of x·v, y·v and v. row0 gives
        // u = a·x + b·y + c and row1 gives v = d·x + e·y + f. For example, if the landmarks
        // already equal TARGET5, the result is [1 0 0; 0 1 0].
        var sxu = 0.0; var syu = 0.0; var su = 0.0
        var sxv = 0.0; var syv = 0.0; var sv = 0.0
        for (i in 0 until n) {
            val x = src[i * 2].toDouble(); val y = src[i * 2 + 1].toDouble()
            val u = dst[i * 2].toDouble(); val v = dst[i * 2 + 1].toDouble()
            sxu += x * u; syu += y * u; su += u
            sxv += x * v; syv += y * v; sv += v
        }
        val row0 = solve(doubleArrayOf(sxu, syu, su)) ?: return null
        val row1 = solve(doubleArrayOf(sxv, syv, sv)) ?: return null
        val m = floatArrayOf(
            row0[0], row0[1], row0[2],
            row1[0], row1[1], row1[2],
        )
        val detLine = m[0].toDouble() * m[4] - m[1].toDouble() * m[3]
        // A linear part with a determinant ≤ 1e-6 is rejected. That covers mirrored fits (negative
        // determinant) and collapsed ones.
        if (detLine.isInfinite() || detLine.isNaN() || detLine <= 1e-6) return null
        return m
    }

    /**
     * The matrix maps image pixels into the 512×512 aligned space. It returns null whenever the
     * landmarks or the fit are rejected, which sends restoreFace to the crop fallback.
     */
    private fun buildAlignMatrix(landmarks: FloatArray, w: Int, h: Int): Matrix? {
        val src5 = extractFivePoints(landmarks, w, h) ?: return null
        val m = solveAffine(src5, TARGET5) ?: return null
        return Matrix().apply {
            setValues(
                floatArrayOf(
                    m[0], m[1], m[2],
                    m[3], m[4], m[5],
                    0f, 0f, 1f,
                ),
            )
        }
    }

    /** 径向羽化边缘：避免 512 方块硬边贴回后的硬框。 */
    private fun featherEdges(bitmap: Bitmap): Bitmap {
        // Draws the face, then keeps it only where the gradient is opaque. DST_IN multiplies the
        // existing pixels by the gradient's alpha.
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawBitmap(bitmap, 0f, 0f, p)
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        val cx = bitmap.width / 2f
        val cy = bitmap.height / 2f
        // The unit gradient is scaled to an ellipse reaching 1.12 half-widths from the centre. It
        // is fully opaque up to 0.8 of that radius and transparent beyond it (CLAMP). For 512 px,
        // it is opaque within 229.4 px of the centre, and the midpoint of each edge (256 px) keeps
        // about 54% alpha.
        val shader = RadialGradient(
            0f, 0f, 1f,
            intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0x00FFFFFF),
            floatArrayOf(0f, 0.8f, 1f),
            Shader.TileMode.CLAMP,
        )
        val sm = Matrix()
        sm.postScale(cx * 1.12f, cy * 1.12f)
        sm.postTranslate(cx, cy)
        shader.setLocalMatrix(sm)
        p.shader = shader
        c.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), p)
        p.xfermode = null
        p.shader = null
        return out
    }

    /** 成功时返回与原图同尺寸的 ARGB；未就绪或失败返回 null。 */
    fun restoreAll(src: Bitmap, onStatus: ((String) -> Unit)? = null): Bitmap? {
        // All three checks must pass, so the method does nothing before a successful init or after
        // close.
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            val w = src.width
            val h = src.height
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // The output starts as a full copy of src, so undetected or skipped faces keep their
            // original pixels.
            canvas.drawBitmap(src, 0f, 0f, null)

            val faces = detectFaces(src)
            if (faces.isEmpty()) {
                onStatus?.invoke(L10n.t("没检测到清晰人脸（请用正脸或侧脸照片）"))
                // Returns the unchanged copy rather than null, so "no face" is not treated as a
                // failure.
                return out
            }

            var done = 0
            for (face in faces) {
                done++
                onStatus?.invoke("修复第 $done/${faces.size} 张脸…")
                // Faces whose crop is too small are skipped without aborting the rest.
                val restored = restoreFace(sess, e, src, face) ?: continue
                val inv = restored.inverse
                if (inv != null) {
                    // 羽化边缘，避免 512 方块硬框
                    val masked = featherEdges(restored.bitmap)
                    canvas.save()
                    // concat with the inverse maps the 512 space back onto the face's position in
                    // the image, so drawing at (0, 0) lands the face in place.
                    canvas.concat(inv)
                    canvas.drawBitmap(masked, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                    canvas.restore()
                    masked.recycle()
                } else {
                    // 中心裁切：按外扩后的框缩放贴回
                    val box = if (face.fromFan && face.boxRight > face.boxLeft) {
                        RectF(face.boxLeft, face.boxTop, face.boxRight, face.boxBottom)
                    } else {
                        // Without a box, a square of 2.6 eye distances (at least 80 px) is used.
                        // This must match the side computed in restoreFace so the paste covers the
                        // same area that was cropped.
                        val side = (face.eyeDist * 2.6f).coerceAtLeast(80f)
                        RectF(
                            face.cx - side / 2, face.cy - side / 2,
                            face.cx + side / 2, face.cy + side / 2,
                        )
                    }
                    // 目标框外扩 6%，并限制在图内
                    val pad = box.width() * 0.06f
                    // For example, a 200 px wide box gets 12 px of padding. The padded edges are
                    // then clipped to the image, just as the crop in restoreFace was clipped.
                    val dst = RectF(
                        (box.left - pad).coerceAtLeast(0f),
                        (box.top - pad).coerceAtLeast(0f),
                        (box.right + pad).coerceAtMost(w.toFloat()),
                        (box.bottom + pad).coerceAtMost(h.toFloat()),
                    )
                    canvas.drawBitmap(
                        restored.bitmap,
                        null,
                        dst,
                        Paint(Paint.ANTI_ALIAS_FLAG),
                    )
                }
            }
            out
        } catch (t: Throwable) {
            // Errors during restoration are reported through initError and the method returns null
            // instead of throwing.
            initError = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    private data class RestoredFace(
        val bitmap: Bitmap,
        /** null = 中心裁切模式；非 null = 对齐逆变换，贴回时 canvas.concat(inverse) */
        val inverse: Matrix?,
    )

    /** 对齐脸：512² bitmap + 逆变换；裁切过小时返回 null 由调用方跳过。 */
    private fun restoreFace(
        sess: OrtSession,
        e: OrtEnvironment,
        src: Bitmap,
        face: FaceBox,
    ): RestoredFace? {
        // ── 尝试五点对齐 ──
        val align = face.landmarks?.let { buildAlignMatrix(it, src.width, src.height) }
        /**
         * The matrix is used only if it can be inverted, because the inverse is needed to paste
         * the result back.
         */
        var matrix: Matrix? = null
        var inverse: Matrix? = null
        if (align != null) {
            val inv = Matrix()
            if (align.invert(inv)) {
                matrix = align
                inverse = inv
            }
        }

        val aligned: Bitmap
        if (matrix != null && inverse != null) {
            aligned = Bitmap.createBitmap(FACE_SIZE, FACE_SIZE, Bitmap.Config.ARGB_8888)
            val c = Canvas(aligned)
            // Parts of the 512 square that fall outside the source image stay black.
            c.drawColor(Color.BLACK)
            c.concat(matrix)
            c.drawBitmap(src, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } else {
            // ── 兜底：按框中心裁切 ──
            val left: Int
            val top: Int
            val cropW: Int
            val cropH: Int
            // The box is padded by 6% on each side, as restoreAll pastes the face back into it.
            if (face.fromFan && face.boxRight > face.boxLeft) {
                val pad = (face.boxRight - face.boxLeft) * 0.06f
                left = (face.boxLeft - pad).toInt().coerceAtLeast(0)
                top = (face.boxTop - pad).toInt().coerceAtLeast(0)
                cropW = ((face.boxRight + pad).toInt() - left).coerceAtLeast(1)
                cropH = ((face.boxBottom + pad).toInt() - top).coerceAtLeast(1)
            } else {
                // The side includes the 6% padding on both sides (×1.12). For example, an eye
                // distance of 50 gives 130 × 1.12 = 145 px, and with cx = 300 the left edge is
                // 227.
                val side = ((face.eyeDist * 2.6f).coerceAtLeast(80f) * 1.12f).toInt()
                left = (face.cx - side / 2f).toInt().coerceAtLeast(0)
                top = (face.cy - side / 2f).toInt().coerceAtLeast(0)
                cropW = side.coerceAtMost(src.width - left).coerceAtLeast(1)
                cropH = side.coerceAtMost(src.height - top).coerceAtLeast(1)
            }
            val cw = cropW.coerceAtMost(src.width - left).coerceAtLeast(1)
            val ch = cropH.coerceAtMost(src.height - top).coerceAtLeast(1)
            // Crops under 40 px in either dimension return null so the caller skips the face.
            if (cw < 40 || ch < 40) return null
            val crop = Bitmap.createBitmap(src, left, top, cw, ch)
            val scaled = Bitmap.createScaledBitmap(crop, FACE_SIZE, FACE_SIZE, true)
            // createScaledBitmap can return the same instance when no scaling is needed, so the
            // crop is recycled only when it is a different object.
            if (scaled !== crop) crop.recycle()
            aligned = scaled
        }

        return inferOnto(sess, e, aligned, inverse)
    }

    /** 归一化 `/127.5 - 1`，NCHW；输出同样反变换。 */
    private fun inferOnto(
        sess: OrtSession,
        e: OrtEnvironment,
        aligned512: Bitmap,
        inverse: Matrix?,
    ): RestoredFace? {
        val size = FACE_SIZE
        val px = IntArray(size * size)
        aligned512.getPixels(px, 0, size, 0, 0, size, size)
        val buf = FloatBuffer.allocate(1 * 3 * size * size)
        // The input is planar RGB (NCHW) with each channel mapped to [-1, 1]. For example, 0
        // becomes -1, 255 becomes 1 and 128 becomes about 0.004.
        for (i in px.indices) buf.put(((px[i] shr 16 and 0xFF) / 127.5f) - 1f)
        for (i in px.indices) buf.put(((px[i] shr 8 and 0xFF) / 127.5f) - 1f)
        for (i in px.indices) buf.put(((px[i] and 0xFF) / 127.5f) - 1f)
        buf.rewind()
        val tensor = OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, size.toLong(), size.toLong()))
        // The input name "input" and the first array-valued output are what the model file must
        // provide.
        val result = sess.run(mapOf("input" to tensor))
        @Suppress("UNCHECKED_CAST")
        val out = result.use { res ->
            val arr0 = res.firstNotNullOfOrNull { it.value.value as? Array<*> }
                ?: error("no gfpgan output")
            // A leading batch dimension of size 1 is removed, so out is indexed as
            // [channel][y][x].
            val n0 = if (arr0.size == 1) arr0[0] else arr0
            n0 as Array<Array<FloatArray>>
        }
        tensor.close()

        val opx = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size) {
            val i = y * size + x
            // 输出 [-1,1] → [0,255]
            val r = (((out[0][y][x] + 1f) * 127.5f).toInt()).coerceIn(0, 255)
            val g = (((out[1][y][x] + 1f) * 127.5f).toInt()).coerceIn(0, 255)
            val b = (((out[2][y][x] + 1f) * 127.5f).toInt()).coerceIn(0, 255)
            opx[i] = Color.rgb(r, g, b)
        }
        val faceOut = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        faceOut.setPixels(opx, 0, size, 0, 0, size, size)

        // This method takes ownership of the aligned input and recycles it, so callers must not
        // reuse it.
        aligned512.recycle()
        return RestoredFace(faceOut, inverse)
    }

    fun close() {
        // Errors while closing are ignored. Clearing the session and the flag makes restoreAll
        // return null afterwards.
        runCatching { session?.close() }
        session = null
        available = false
        landmarker.close()
    }

    companion object {
        private const val LOCAL_NAME = "gfpgan_int8.onnx"
        private const val MANIFEST_KEY = "gfpgan"
        /**
         * Passed to readMeta together with the manifest.
         */
        private const val FALLBACK_SHA = "9771b4b4eb9568d4458bbee4ebb59ef9380827a6f91a5814603b08bf356db91b"
        private const val FALLBACK_SIZE = 85_567_123L

        /**
         * Side length of the square model input and output, and of the aligned space used by
         * TARGET5.
         */
        private const val FACE_SIZE = 512
        /**
         * Caps how many faces the system FaceDetector can report.
         */
        private const val MAX_FACES = 10

        /** 五点对齐目标 @512。 */
        private val TARGET5 = floatArrayOf(
            144.32f, 179.48f,   // 左眼
            367.68f, 179.48f,   // 右眼
            256.0f, 276.09f,    // 鼻
            186.92f, 377.39f,   // 左嘴角
            325.08f, 377.39f,   // 右嘴角
        )
    }
}
