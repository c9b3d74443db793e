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
 * 文档四角检测（ONNX）。先用 assets 里的内置小模型（models/docaligner_lite.onnx），
 * 再经 [ModelFetcher] 取高精度模型（清单键 "docaligner"）；都没有时 [available] 为 false，
 * 调用方改用 DocumentCornerModel / ScanVision.detectQuad。
 * I/O：in [1,3,256,256] RGB 0..1；out [1,8] 归一化四角 TL,TR,BR,BL。
 */
object DocAligner {
    private const val BUNDLED = "models/docaligner_lite.onnx"
    private const val LOCAL_NAME = "docaligner.onnx"
    private const val SIZE = 256

    @Volatile var available = false
        private set
    @Volatile var fullModelReady = false
        private set
    @Volatile var downloading = false
        private set
    @Volatile var initError: String? = null
        private set
    @Volatile var downloadProgress = 0f

    private var session: OrtSession? = null

    private fun load(bytes: ByteArray) {
        val s = OrtEnvironment.getEnvironment().createSession(bytes, OrtSession.SessionOptions())
        synchronized(this) { session?.close(); session = s; available = true }
    }

    /** 内置模型（主线程可调，小）。 */
    fun initBundled(ctx: Context) {
        if (available) return
        try {
            load(ctx.assets.open(BUNDLED).use { it.readBytes() })
            initError = null
        } catch (t: Throwable) {
            initError = t.javaClass.simpleName + ": " + t.message
        }
    }

    /** 高精度模型：下载（校验、缓存）后替换内置模型。仅后台线程。 */
    fun init(ctx: Context) {
        if (fullModelReady) return
        downloading = true
        try {
            val meta = ModelFetcher.readMeta(ModelFetcher.fetchManifest(), "docaligner", LOCAL_NAME, "", 0L)
            val r = ModelFetcher.ensure(ctx, LOCAL_NAME, meta, DownloadProgressUpdater)
            val f = r.file
            if (f == null) { if (!available) initError = r.error; return }
            load(f.readBytes())
            fullModelReady = true
            initError = null
        } catch (t: Throwable) {
            if (!available) initError = t.javaClass.simpleName + ": " + t.message
        } finally { downloading = false }
    }

    /** 四角（像素，TL,TR,BR,BL）；无模型、或结果越界/过小时返回 null。线程安全。 */
    fun detect(bmp: Bitmap): FloatArray? = synchronized(this) {
        val s = session ?: return null
        try {
            val small = Bitmap.createScaledBitmap(bmp, SIZE, SIZE, true)
            val px = IntArray(SIZE * SIZE); small.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
            if (small !== bmp) small.recycle()
            val buf = FloatBuffer.allocate(3 * SIZE * SIZE)
            for (c in 0 until 3) for (p in px) buf.put(
                (when (c) { 0 -> Color.red(p); 1 -> Color.green(p); else -> Color.blue(p) }) / 255f)
            buf.rewind()
            val env = OrtEnvironment.getEnvironment()
            OnnxTensor.createTensor(env, buf, longArrayOf(1, 3, SIZE.toLong(), SIZE.toLong())).use { t ->
                s.run(mapOf(s.inputNames.first() to t)).use { res ->
                    val out = (res[0].value as Array<*>)[0] as FloatArray
                    if (out.size < 8 || out.any { it.isNaN() || it < -0.05f || it > 1.05f }) return null
                    val q = FloatArray(8) { i -> out[i].coerceIn(0f, 1f) * (if (i % 2 == 0) bmp.width else bmp.height) }
                    var area = 0f
                    for (i in 0 until 4) { val j = (i + 1) % 4; area += q[i * 2] * q[j * 2 + 1] - q[j * 2] * q[i * 2 + 1] }
                    if (Math.abs(area) / 2f < bmp.width * bmp.height * 0.05f) null else q
                }
            }
        } catch (_: Throwable) { null }
    }

    fun close() = synchronized(this) {
        session?.close(); session = null
        available = false; fullModelReady = false
    }
}
