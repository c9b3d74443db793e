package com.galnebex.app.scan

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.galnebex.app.L10n
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Local OCR via ML Kit's Chinese text recogniser.
 *
 * ML Kit reports text per visual line. The lines of each recognised block are merged into
 * paragraph blocks, and a new block is started only at a line that begins with a clause
 * ordinal. Clause ordinals are then recomputed from position (renumberClauses) and common
 * misreads are corrected (fixConfusables).
 */
object ScanOcr {

    data class Block(val text: String, val rect: Rect)

    private val client by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    suspend fun recognize(bmp: Bitmap): List<Block> = suspendCancellableCoroutine { cont ->
        // Small images detect poorly: upscale narrow images before feeding ML Kit.
        val input = if (bmp.width < 1000) {
            val s = 1.6f
            Bitmap.createScaledBitmap(
                bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true
            )
        } else bmp
        client.process(InputImage.fromBitmap(input, 0))
            .addOnSuccessListener { res ->
                // Boxes are found on the upscaled copy: they are mapped back to the caller's bitmap.
                val k = bmp.width.toFloat() / input.width
                val merged = res.textBlocks
                    .flatMap { mergeBlock(it) }
                    .map { if (input === bmp) it else it.copy(rect = Rect((it.rect.left * k).toInt(), (it.rect.top * k).toInt(), (it.rect.right * k).toInt(), (it.rect.bottom * k).toInt())) }
                    .filter { it.text.isNotBlank() && !it.rect.isEmpty }
                    .sortedWith(compareBy({ it.rect.top }, { it.rect.left }))
                val result = fixConfusables(renumberClauses(merged))
                // Only the scaled copy is recycled. The caller's bitmap is left alone.
                if (input !== bmp) input.recycle()
                if (cont.isActive) cont.resume(result)
            }
            .addOnFailureListener {
                if (input !== bmp) input.recycle()
                // A failure resolves to an empty list, the same result as an image with no text.
                // The isActive check skips resuming a cancelled call.
                if (cont.isActive) cont.resume(emptyList())
            }
    }

    /**
     * Merge one OCR block's lines into paragraph blocks. A line that begins with an ordinal
     * starts a new block; otherwise lines are appended to the running text, with a space only
     * between two ASCII letters/digits. Blank lines are dropped.
     */
    internal fun mergeBlock(block: Text.TextBlock): List<Block> {
        val lines = block.lines.filter { it.text.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        val out = mutableListOf<Block>()
        var sb = StringBuilder()
        var rect = Rect()
        for (ln in lines) {
            val t = ln.text.trim()
            // The first line never flushes, since nothing has been collected yet.
            if (hasOrdinal(t) && sb.isNotEmpty()) {
                if (sb.isNotBlank()) out.add(Block(sb.toString(), rect))
                sb = StringBuilder()
                rect = Rect()
            }
            if (sb.isNotEmpty() && needSpace(sb.last(), t.firstOrNull())) sb.append(' ')
            sb.append(t)
            // A line without a bounding box leaves the rect as it is. A block whose rect stays
            // empty is dropped by the isEmpty filter in recognize.
            ln.boundingBox?.let { rect.union(it) }
        }
        if (sb.isNotEmpty()) out.add(Block(sb.toString(), rect))
        return out
    }

    private val RE_OK = Regex("^[一二三四五六七八九十百]+[、．.]")
    /**
     * Matches only at the start of the trimmed line, and only a marker that ends in a dash, bullet
     * or 、/．/. not followed by a digit, or that is followed by whitespace: "1、" and "l " count,
     * "10月" and "0.5" do not.
     */
    private val RE_BAD = Regex("^[-—－ɪlⅠiI1•·oO0、．.]++(?:(?<=[-—－•·、．.])(?!\\d)|(?=\\s|$))[\\s]*")

    /** Line begins with a Chinese clause number ("一、...") or with characters OCR commonly
     *  produces for list markers (dashes, bullets, ɪ/l/Ⅰ/i/I/1, o/O/0, 、/．/.). */
    private fun hasOrdinal(s: String): Boolean {
        val t = s.trimStart()
        return RE_OK.containsMatchIn(t) || RE_BAD.containsMatchIn(t)
    }

    private fun needSpace(prev: Char, next: Char?): Boolean {
        if (next == null) return false
        fun ascii(c: Char) = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'
        return ascii(prev) && ascii(next)
    }

    private val CN_DIGITS = "零一二三四五六七八九".toCharArray()

    /**
     * Valid for 1..99: 3 gives 三, 10 gives 十, 15 gives 十五, 20 gives 二十 and 23 gives 二十三. From 100
     * on, n / 10 falls outside the digit table and indexing throws.
     */
    private fun cnNumber(n: Int): String = when {
        n == 10 -> "十"
        n < 10 -> CN_DIGITS[n].toString()
        n < 20 -> L10n.t("十") + CN_DIGITS[n - 10]
        else -> CN_DIGITS[n / 10].toString() + "十" + (if (n % 10 == 0) "" else CN_DIGITS[n % 10].toString())
    }

    /**
     * Matches only at the end of the text. For example, "承诺如下：" makes the next block a clause even
     * if that block has no ordinal.
     */
    private val RE_LEAD = Regex("(承诺|如下|规定|事项|备案|遵守|执行)[：:。]?$")

    private fun stripOrdinal(s: String): String {
        val t = s.trimStart()
        // The Chinese numeral form is tried first, so "二、内容" gives "内容". Text with no ordinal
        // comes back only trimmed.
        val m = RE_OK.find(t) ?: RE_BAD.find(t) ?: return t
        return t.substring(m.range.last + 1).trimStart()
    }

    /**
     * Blocks that begin with an ordinal, or follow a block ending in a lead-in word
     * (承诺/如下/规定/…), become clauses: their ordinal is stripped and replaced with a
     * position-based one (一、二、三…). Other blocks are kept as they are.
     */
    internal fun renumberClauses(blocks: List<Block>): List<Block> {
        var n = 0
        val out = ArrayList<Block>(blocks.size)
        for (i in blocks.indices) {
            val b = blocks[i]
            // Lead-ins are checked on the original text of the previous block, not on its
            // renumbered form.
            val prev = if (i > 0) blocks[i - 1].text.trimEnd() else ""
            val isClause = hasOrdinal(b.text) || prev.contains(RE_LEAD)
            if (isClause) {
                n++
                out.add(Block("${cnNumber(n)}、" + stripOrdinal(b.text), b.rect))
            } else {
                out.add(b)
            }
        }
        return out
    }

    /** Known OCR misreads of common Chinese words and their corrections. */
    private val CONFUSABLE_FIXES = listOf(
        L10n.t("木单位") to L10n.t("本单位"), L10n.t("木人") to L10n.t("本人"), L10n.t("木次") to L10n.t("本次"),
        L10n.t("木月") to L10n.t("本月"), L10n.t("木公司") to L10n.t("本公司"), L10n.t("木信息") to L10n.t("本信息"),
        L10n.t("木协议") to L10n.t("本协议"),
        L10n.t("己经") to L10n.t("已经"), L10n.t("曰期") to L10n.t("日期"), L10n.t("未尾") to L10n.t("末尾"),
    )

    internal fun fixConfusables(blocks: List<Block>): List<Block> = blocks.map { b ->
        var t = b.text
        // Replacements run in list order, each on the result of the previous one.
        for ((bad, good) in CONFUSABLE_FIXES) t = t.replace(bad, good)
        // An unchanged block is returned as the same instance.
        if (t != b.text) Block(t, b.rect) else b
    }

    /**
     * OCR a single cell crop (rect in bitmap pixels). Returns "" for cells smaller than 4px,
     * upscales narrow crops 3x, and joins the returned blocks with a space.
     */
    suspend fun recognizeCell(bmp: Bitmap, cell: ScanVision.RectF): String {
        val x1 = cell.x1.toInt().coerceAtLeast(0)
        val y1 = cell.y1.toInt().coerceAtLeast(0)
        val x2 = cell.x2.toInt().coerceAtMost(bmp.width)
        val y2 = cell.y2.toInt().coerceAtMost(bmp.height)
        // Coordinates are clamped to the bitmap first. A cell that ends up under 4px on either
        // side, or lies outside the bitmap, yields "".
        if (x2 - x1 < 4 || y2 - y1 < 4) return ""
        val crop = Bitmap.createBitmap(bmp, x1, y1, x2 - x1, y2 - y1)
        // Crops narrower than 120px are scaled 3x. Recognize then scales them again by 1.6 if they
        // are still under 1000px, so a 100px crop reaches ML Kit at 480px.
        val up = if (crop.width < 120) {
            Bitmap.createScaledBitmap(crop, crop.width * 3, crop.height * 3, true)
        } else crop
        // A crop of a whole immutable bitmap is that bitmap itself: the caller's bitmap is left alone.
        if (up !== crop && crop !== bmp) crop.recycle()
        val blocks = recognize(up)
        if (up !== bmp) up.recycle()
        return blocks.joinToString(" ") { it.text.trim() }.trim()
    }

    fun close() = client.close()

    /** Plain text, one block per line. */
    fun plainText(blocks: List<Block>): String = blocks.joinToString("\n") { it.text }
}
