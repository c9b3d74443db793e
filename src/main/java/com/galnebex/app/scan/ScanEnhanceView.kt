/*
 * Plays a timed reveal over a dimmed backdrop. play copies or shrinks both bitmaps, then a 900 ms
 * animator drives progress from 0 to 1, and each frame dispatchDraw paints the raw copy filling
 * the view with the enhanced copy clipped above a glowing line at progress times height. When the
 * animator ends, settle fades the view out, frees the copies and runs the callback. finishAndHide
 * instead stops both animations at once and drops the callback, and play can be called again at
 * any time to replace the current run.
 */
package com.galnebex.app.scan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

/**
 * AI 增强"展开卷轴"叠加层。
 *
 * 原画（raw）作底，增强图（enhanced）从顶部"卷轴展开"，
 * 一条发光"展开线"自上而下推进，线上方露出增强后的画质，配色青绿（#3FD0C9）。
 *
 * - [play] 入参 (raw Bitmap, enhanced Bitmap, onDone 回调)，内部先各自复制/降采样一份再绘制。
 * - [finishAndHide] 是"静默收起"路径：立即隐藏并释放，不调用 onDone。
 * - [settle] 淡出后释放并调用传入的回调。
 * - [isPlaying]/[currentProgress] 给测试用。
 */
class ScanEnhanceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // 两张 bitmap：raw 是底，enhanced 是顶（随 progress 自上而下露出）
    private var raw: Bitmap? = null
    private var enhanced: Bitmap? = null

    // 0f..1f 卷轴展开进度
    private var progress: Float = 0f
    /**
     * Kept so a later play or finishAndHide can strip its listeners and cancel it.
     */
    private var animator: ValueAnimator? = null

    // 动画期间被叠在上面
    private var isVisible: Boolean = false
    /**
     * Cleared by settle's end action and by finishAndHide.
     */
    private var onDone: (() -> Unit)? = null

    // 发光线 paint
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3FD0C9")
        strokeWidth = 3f
    }
    private val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        // 默认隐藏，play 时再显
        setBackgroundColor(Color.parseColor("#F416191C"))  // 略透底
        // Starts fully transparent; play sets alpha to 1 and settle fades it back to 0.
        alpha = 0f
    }

    /**
     * 对外启动入口。
     * 内部：把两张 bitmap 直接 draw 到下一帧的 dispatchDraw。
     */
    fun play(rawBmp: Bitmap, enhancedBmp: Bitmap, done: () -> Unit) {
        // 上一次的淡出与展开都作废：它们的结束动作不再收起、释放或回调这一次
        animate().cancel()
        // Frees the previous run's copies before new ones are made, so only one pair is held at a
        // time.
        releaseBitmaps()
        // 内存保护：按长边 1600 降采样（失败则为 null）；settle 后释放
        val cap = 1600  // 长边上限
        // Example: a 4000x3000 source gives scale 0.4 and a 1600x1200 copy. A failed copy leaves
        // the field null: with no raw only the backdrop shows, and with no enhanced the raw copy
        // is drawn alone.
        raw = runCatching { downscale(rawBmp, cap) }.getOrNull()
        enhanced = runCatching { downscale(enhancedBmp, cap) }.getOrNull()
        onDone = done
        progress = 0f
        alpha = 1f
        isVisible = true
        invalidate()

        // Listeners are removed before cancel because cancel fires onAnimationEnd, which would
        // otherwise start settle and run the new callback early.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // 展开完成后淡出，结束时调用当前的 onDone（若有）
                    val cb = onDone
                    settle { cb?.invoke() }
                }
            })
            start()
        }
    }

    /** 等比降采样（最长边 [maxSide]），防 OOM。本身已是小图时只复制，不会被放大。 */
    private fun downscale(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width
        val h = src.height
        val longest = maxOf(w, h)
        if (longest <= maxSide) return src.copy(Bitmap.Config.ARGB_8888, false)
        val scale = maxSide.toFloat() / longest
        // maxOf(1, …) keeps a very thin image from scaling to a zero-length side.
        val dw = maxOf(1, (w * scale).toInt())
        val dh = maxOf(1, (h * scale).toInt())
        return Bitmap.createScaledBitmap(src, dw, dh, true)
    }

    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        // Children are drawn first so the reveal paints over them.
        super.dispatchDraw(canvas)
        if (!isVisible) return
        val w = width.toFloat()
        val h = height.toFloat()
        val r = raw ?: return
        val e = enhanced

        // 底：raw 全铺
        drawCover(canvas, r, w, h)

        if (e != null) {
            // 顶：enhanced 从顶部向下"卷轴"展开 progress * h 像素
            val yLine = h * progress
            // 展开线以上的 enhanced 部分（靠 clip 限制）
            canvas.save()
            // Example: with h=1000 and progress 0.5, only the top 500 px of the enhanced copy
            // show.
            canvas.clipRect(0f, 0f, w, yLine)
            drawCover(canvas, e, w, h)
            canvas.restore()
            // 发光线：在 yLine 略上方/下方画一条渐变亮线
            if (progress < 1f) {
                // With h=1000 and yLine=500 the glow band spans 440 to 518. It fades from
                // transparent at its top to the line's teal at alpha 70 at its bottom, just below
                // the line.
                val lineH = h * 0.06f
                glowPaint.shader = android.graphics.LinearGradient(
                    0f, yLine - lineH, 0f, yLine + lineH * 0.3f,
                    0, android.graphics.Color.argb(70, 63, 208, 201),
                    android.graphics.Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, yLine - lineH, w, yLine + lineH * 0.3f, glowPaint)
                canvas.drawLine(0f, yLine, w, yLine, linePaint)
            }
        }
    }

    /** coverCrop 风格：等比放大铺满外框，居中裁 */
    private fun drawCover(c: android.graphics.Canvas, bmp: Bitmap, w: Float, h: Float) {
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()
        // downscale caps the long side at 1600, so play's copies stay well under this limit.
        if (bmp.width.toLong() * bmp.height > 8_000_000L) return  // 超大不画
        // The larger ratio fills the box. Example: a 1600x1200 copy in a 1080x1920 view gets
        // s=1.6, becomes 2560x1920 with dx=-740, and its sides are cropped.
        val s = maxOf(w / bw, h / bh)
        val dw = bw * s
        val dh = bh * s
        val dx = (w - dw) / 2f
        val dy = (h - dh) / 2f
        c.drawBitmap(bmp, null, android.graphics.RectF(dx, dy, dx + dw, dy + dh), drawPaint)
    }

    private fun releaseBitmaps() {
        // raw/enhanced 是 play 时自建的副本，可直接 recycle
        raw?.recycle()
        enhanced?.recycle()
        raw = null
        enhanced = null
    }

    /**
     * 静默收起，不播动画：直接隐藏 + 释放 bitmap，丢弃 onDone（不调用）。
     */
    fun finishAndHide() {
        // Cancelling the fade drops any pending settle end action, and removing listeners keeps
        // the animator's cancel from starting settle.
        animate().cancel()
        animator?.removeAllListeners()
        animator?.cancel()
        isVisible = false
        alpha = 0f
        releaseBitmaps()
        onDone = null
    }

    /** 淡出后隐藏并释放 bitmap，最后调用 [done]。 */
    fun settle(done: () -> Unit) {
        // Also reached from the animator's end listener. isPlaying stays true through this 220 ms
        // fade until the end action runs.
        animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction {
                isVisible = false
                releaseBitmaps()
                onDone = null
                done.invoke()
            }
            .start()
    }

    /** 测试边界用：当前是否在动画中 */
    fun isPlaying(): Boolean = isVisible

    /** 测试边界用：当前动画进度 0f..1f */
    fun currentProgress(): Float = progress

    /**
     * 测试专用：直接设置动画进度并触发 invalidate，绕过 ValueAnimator/时间等待。
     */
    fun setProgressForTest(p: Float) {
        // Not clamped: a value outside 0..1 puts the clip edge and line outside the view.
        progress = p
        invalidate()
    }
}
