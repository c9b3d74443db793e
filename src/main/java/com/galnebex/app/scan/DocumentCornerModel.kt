/*
 * Finds a document's four corners in a bitmap with a TFLite model. init maps the asset, builds a
 * two-thread interpreter and checks the tensor shapes, then sets either available or initError;
 * detect returns null unless that succeeded. detect scales the frame to 224×224, feeds raw RGB
 * floats, sorts the four normalized points by geometry and scales them to frame pixels. It then
 * rejects quads smaller than 8% of the frame. init, detect and close share one interpreter and two
 * reusable buffers under the object's lock, and close disables detect until init succeeds again.
 */
package com.galnebex.app.scan

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import kotlin.math.abs

import org.tensorflow.lite.Interpreter

/**
 * 文档四角检测（TFLite）。模型从 assets 的 models/document_corners.tflite 加载。
 * I/O（均 float32）：
 *   in  : [1,224,224,3]  RGB 0-255
 *   out : [1,4,2]        归一化四角坐标（0-1）
 */
object DocumentCornerModel {
    private const val MODEL_PATH = "models/document_corners.tflite"
    private const val SIZE = 224

    @Volatile var available: Boolean = false
        private set
    @Volatile var initError: String? = null
        private set

    private var interpreter: Interpreter? = null
    /**
     * 224·224·3 floats of 4 bytes each is 602,112 bytes. The buffer is reused on every call, so it
     * is written only inside the lock.
     */
    private val inBuf = ByteBuffer.allocateDirect(SIZE * SIZE * 3 * 4).order(ByteOrder.nativeOrder())
    private val outBuf = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder())

    fun init(context: Context) {
        // After a successful init, later calls return at once; after a failure, each call tries
        // again.
        if (available) return
        synchronized(this) {
            try {
                val afd: AssetFileDescriptor = context.assets.openFd(MODEL_PATH)
                // A mapped buffer stays valid after its channel is closed, so the interpreter can
                // keep using the map after use closes the stream.
                FileInputStream(afd.fileDescriptor).use { fis ->
                    val map = fis.channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
                    val opts = Interpreter.Options().setNumThreads(2)
                    interpreter = Interpreter(map, opts)
                }
                val inShape = interpreter!!.getInputTensor(0).shape()
                val outShape = interpreter!!.getOutputTensor(0).shape()
                // require throws IllegalArgumentException, which the catch records in initError;
                // it also closes the interpreter that was already built.
                require(inShape.size == 4 && inShape[1] == SIZE && inShape[2] == SIZE && inShape[3] == 3) {
                    "bad input shape ${inShape.toList()}"
                }
                require(outShape.size == 3 && outShape[1] == 4 && outShape[2] == 2) {
                    "bad output shape ${outShape.toList()}"
                }
                available = true
                initError = null
            } catch (e: Throwable) {
                initError = "${e.javaClass.simpleName}: ${e.message ?: ""}"
                available = false
                interpreter?.close(); interpreter = null
            }
        }
    }

    /**
     * 检测四角。frame 为原相机坐标图。
     * 失败/不可用/面积塌缩 → null（调用方降级）。
     * 输出 FloatArray(8) 顺序 TL,TR,BR,BL（像素坐标）。
     */
    fun detect(frame: Bitmap): FloatArray? {
        val eng = interpreter ?: return null
        if (!available) return null
        return synchronized(this) {
            try {
                val w = frame.width; val h = frame.height
                // createScaledBitmap can return the same instance when the frame is already
                // 224×224, which is why the recycle checks identity.
                val scaled = Bitmap.createScaledBitmap(frame, SIZE, SIZE, true)
                val px = IntArray(SIZE * SIZE)
                scaled.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
                if (scaled !== frame) scaled.recycle()
                inBuf.rewind()
                // Each packed ARGB int is split into R, G, B as 0–255 floats; alpha is dropped and
                // values are not normalized.
                for (c in px) {
                    inBuf.putFloat(((c shr 16) and 0xFF).toFloat())
                    inBuf.putFloat(((c shr 8) and 0xFF).toFloat())
                    inBuf.putFloat((c and 0xFF).toFloat())
                }
                inBuf.rewind()
                outBuf.rewind()
                eng.run(inBuf, outBuf)
                outBuf.rewind()
                val fb = outBuf.asFloatBuffer()
                val pts = FloatArray(8) // (x,y)×4
                for (i in 0 until 8) pts[i] = fb.get()
                // 不假设模型输出顺序，按几何重排为 TL,TR,BR,BL，免得下游错位。
                val corners = Array(4) { floatArrayOf(pts[it * 2], pts[it * 2 + 1]) }
                // TL=min(x+y) BR=max(x+y) TR=max(x-y) BL=min(x-y)
                var tl = 0; var tr = 0; var br = 0; var bl = 0
                var sTL = Float.MAX_VALUE; var sTR = -Float.MAX_VALUE
                var sBR = -Float.MAX_VALUE; var sBL = Float.MAX_VALUE
                // Each role is picked on its own with strict comparisons, so ties keep the lower
                // index, and one point can fill two roles. Example with points (0.1,0.1),
                // (0.9,0.1), (0.9,0.9), (0.1,0.9): the sums are 0.2, 1.0, 1.8, 1.0, so TL is 0 and
                // BR is 2. The differences are 0, 0.8, 0, −0.8, so TR is 1 and BL is 3.
                for (i in 0 until 4) {
                    val x = corners[i][0]; val y = corners[i][1]
                    val sum = x + y; val diff = x - y
                    if (sum < sTL) { sTL = sum; tl = i }
                    if (sum > sBR) { sBR = sum; br = i }
                    if (diff > sTR) { sTR = diff; tr = i }
                    if (diff < sBL) { sBL = diff; bl = i }
                }
                val order = intArrayOf(tl, tr, br, bl)
                // 映射到像素坐标并限制在画面内
                val out = FloatArray(8)
                for (i in 0 until 4) {
                    val c = corners[order[i]]
                    // Points outside 0–1 are clamped to the frame; for example, x=1.05 on a width
                    // of 1000 gives 1050, which becomes 1000.
                    out[i * 2] = (c[0] * w).coerceIn(0f, w.toFloat())
                    out[i * 2 + 1] = (c[1] * h).coerceIn(0f, h.toFloat())
                }
                // 面积塌缩守卫：四边形面积不足画面 8% 视为无效
                var area = 0f
                // Shoelace sum over the ordered corners. The example square above in a 1000×1000
                // frame spans 100..900, giving area 640,000 against a threshold of 80,000, so it
                // is kept.
                for (i in 0 until 4) {
                    val j = (i + 1) % 4
                    area += out[i * 2] * out[j * 2 + 1] - out[j * 2] * out[i * 2 + 1]
                }
                if (abs(area) / 2f < (w * h * 0.08f)) null else out
            } catch (e: Throwable) {
                // Any exception during scaling, inference or mapping gives null rather than
                // propagating.
                null
            }
        }
    }

    fun close() {
        synchronized(this) {
            try { interpreter?.close() } catch (_: Throwable) {}
            interpreter = null
            available = false
        }
    }
}
