/*
 * Scores photo aesthetics with an ONNX model: init fetches the model file through ModelFetcher and
 * opens one shared session, then score resizes a bitmap, runs it, and turns the 10-bin output into
 * an expected score with a localized grade and advice. init must succeed before score returns
 * anything, and until then, or after close, score returns null. The env, session, available and
 * initError fields hold the state these calls share.
 */
package com.galnebex.app.coach

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import com.galnebex.ModelFetcher
import com.galnebex.app.L10n
import java.io.File
import java.nio.FloatBuffer

/**
 * 照片美学评分(NIMA)。模型(固定 224×224 输入)经 ModelFetcher 下载,懒加载并常驻 session。
 * NIMA 输出 10 档分布,取期望分(1-10)。
 *
 * 模型不可用 → [score] 空返回,调用方跳过。
 */
object AestheticScorer {

    data class Result(val score: Float, val grade: String, val advice: String)

    /**
     * Expected hash and byte size, passed to ModelFetcher.readMeta together with the local file
     * name.
     */
    private const val SHA = "c58b0c39b5b8f752b1b0ebf10e07e48406780ce3bf9d4647f8c43898748fe69c"
    private const val SIZE = 12_867_270L
    private const val LOCAL_NAME = "nima_aesthetic.onnx"

    @Volatile var available: Boolean = false
        private set
    @Volatile var initError: String? = null
        private set

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    private const val IN = 224

    /** 懒初始化(重操作);模型不可用时记录 initError,[score] 返空由调用方跳过。 */
    @Synchronized
    fun init(context: Context) {
        // @Synchronized plus this check stops concurrent or repeated calls from opening a second
        // session.
        if (available) return
        try {
            val manifest = ModelFetcher.fetchManifest()
            val meta = ModelFetcher.readMeta(manifest, "aesthetic", LOCAL_NAME, SHA, SIZE)
            val r = ModelFetcher.ensure(context, LOCAL_NAME, meta)
            val f: File? = r.file
            if (f == null) {
                initError = r.error
                return
            }
            val e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setIntraOpNumThreads(2)
            }
            env = e
            session = e.createSession(f.absolutePath, opts)
            // available is set only after the session exists, so score never acts on a half-built
            // state.
            available = true
            initError = null
        } catch (t: Throwable) {
            initError = "${t.javaClass.simpleName}: ${t.message}"
            available = false
        }
    }

    /** 照片美学评分;模型不可用或推理失败时返空(调用方跳过)。 */
    fun score(src: Bitmap): Result? {
        val sess = session ?: return null
        val e = env ?: return null
        if (!available) return null
        return try {
            scoreWith(sess, e, src)
        } catch (t: Throwable) {
            // A failed inference only records the error, and available stays true, so later calls
            // try again.
            initError = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /** 224×224 张量(归一化 [-1,1],NHWC)→ 10 档分布期望分 → 中文档位+建议。 */
    private fun scoreWith(sess: OrtSession, e: OrtEnvironment, src: Bitmap): Result {
        val small = if (src.width != IN || src.height != IN) {
            Bitmap.createScaledBitmap(src, IN, IN, true)
        } else src
        val buf = FloatBuffer.allocate(3 * IN * IN)
        for (i in 0 until IN * IN) {
            // Pixels are read row-major (i % IN is x, i / IN is y) and written as interleaved R,
            // G, B to match shape (1, 224, 224, 3), so a byte of 255 becomes 1.0 and 0 becomes
            // -1.0.
            val px = small.getPixel(i % IN, i / IN)
            buf.put((((px shr 16) and 0xFF) / 127.5f) - 1f)
            buf.put((((px shr 8) and 0xFF) / 127.5f) - 1f)
            buf.put((((px) and 0xFF) / 127.5f) - 1f)
        }
        buf.rewind()
        val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, IN.toLong(), IN.toLong(), 3))
        val results = sess.run(mapOf("input" to input))
        @Suppress("UNCHECKED_CAST")
        val dist = try {
            val o = results.firstNotNullOfOrNull { it.value.value as? Array<*> }
                ?: error("no nima output")
            // 单输出 (1,10) → o[0] 是 FloatArray,需解一层
            (if (o.size == 1) o[0] else o) as? FloatArray
                ?: error("nima dist type mismatch")
        } finally { results.close() }
        input.close()
        if (small !== src) small.recycle()
        // 加权期望分:NIMA 10 档分布 → mean 落在 1..10
        var s = 0f
        // Each bin i+1 is weighted by its probability, so half the mass on 5 and half on 6 gives s
        // = 5.5, the second grade with the second advice. Between 4.5 and 5.5 the grade is the
        // third tier, while the advice falls to the last branch.
        for (i in 0 until 10) s += (i + 1) * dist[i]
        val grade = when {
            s >= 6.5f -> L10n.t("构图出色")
            s >= 5.5f -> L10n.t("构图不错")
            s >= 4.5f -> L10n.t("构图尚可")
            else -> L10n.t("还有提升空间")
        }
        val advice = when {
            s >= 6.5f -> L10n.t("这张可以直接发，构图很稳 ✨")
            s >= 5.5f -> L10n.t("再稳一点、留白更匀称就能更出片")
            else -> L10n.t("试试把主体放在三分线交点，背景留白更多")
        }
        return Result(s, grade, advice)
    }

    /**
     * env is kept, and because available is reset, a later init opens a new session.
     */
    fun close() {
        try { session?.close() } catch (_: Throwable) {}
        session = null
        available = false
    }
}
