/*
 * Renders invoices as fixed-size RGB_565 page bitmaps and passes them to ScanExport.buildPdf to
 * get PDF bytes; savePdf then writes those bytes under the app's files directory. build picks
 * either a single category-summary page or paginated detail table pages by report template, then
 * can append one scaled photo page per invoice whose image decodes. Table pages share newPage,
 * drawHeader and textPaint, and end with drawFooter's invoice count and totals. The two stroke
 * paints are object-level state reused for every page.
 */
package com.galnebex.app.invoice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.galnebex.app.L10n
import com.galnebex.app.scan.ScanExport

import java.io.File
import java.util.Locale

/**
 * 将 N 张发票组装为一个 A4 PDF。
 * - 第 1 页（或第 1 组页）= 发票汇总表（含总结）
 * - 之后可选：每张发票贴一页原图
 */
object InvoicePdf {

    /**
     * Page bitmaps are 1240x1754 pixels, and these bounds also set the target size when photos are
     * downscaled.
     */
    private const val PAGE_W = 1240  // A4 at 150dpi, portrait 1240x1754
    private const val PAGE_H = 1754
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(200, 208, 216)
        strokeWidth = 2f
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(150, 160, 170)
        strokeWidth = 1.5f
    }

    /**
     * 生成一个完整的人类可读 PDF（发票表格 + 可选发票图片页）。
     */
    fun build(ctx: Context, invoices: List<Invoice>, report: Report): ByteArray {
        // Pages are added in output order: table pages first, then photo pages.
        val pages: MutableList<Bitmap> = mutableListOf()

        // 第一部分：表格页
        if (report.template == ReportTemplate.BY_CATEGORY_SUM) {
            pages.add(buildSummaryTable(ctx, invoices))
        } else {
            pages.addAll(buildDetailTablePages(ctx, invoices, report.template))
        }

        // 第二部分：可选——每张发票的小票图
        if (report.linkedPages) {
            for (inv in invoices) {
                // Invoices whose image is missing or fails to decode are skipped without a page,
                // so there can be fewer photo pages than invoices.
                val bmp = loadScaled(inv.imagePath) ?: continue
                pages.add(bmp)
            }
        }

        // One empty list is passed per page, so the second argument has the same length as pages.
        return ScanExport.buildPdf(pages, List(pages.size) { emptyList() }, false)
    }

    /** 加载发票原图，失败返回 null */
    private fun loadScaled(path: String): Bitmap? = runCatching {
        if (File(path).exists()) {
            // Halved while a side stays at least a page's, so a camera photo decodes near page size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }
            var sample = 1
            // For example, a 4000x3000 photo starts at sample 1, where 2000 >= 1240, so sample
            // becomes 2. At 2, the halved sizes 1000 and 750 are both under the page size, so the
            // photo decodes at 2000x1500.
            while (bounds.outWidth / (sample * 2) >= PAGE_W || bounds.outHeight / (sample * 2) >= PAGE_H) sample *= 2
            // RGB_565 matches the page bitmaps and uses half the bytes per pixel of ARGB_8888.
            val opts = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565 }
            BitmapFactory.decodeFile(path, opts)
        } else null
    }.getOrNull()

    // ----- 表格绘制辅助 -----

    private fun newPage(): Pair<Bitmap, Canvas> {
        val bmp = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.RGB_565)
        // An RGB_565 bitmap has no alpha, so unpainted pixels would show as black without this
        // white fill.
        bmp.eraseColor(Color.WHITE)
        return bmp to Canvas(bmp)
    }

    private fun textPaint(size: Float, bold: Boolean = false, color: Int = Color.rgb(26, 32, 40)): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            isFakeBoldText = bold
            this.color = color
            typeface = Typeface.DEFAULT
        }

    /** 标题 + 副标题 + 分割线 */
    private fun drawHeader(canvas: Canvas, title: String, subtitle: String, yStart: Float): Float {
        val titleP = textPaint(52f, bold = true, color = Color.rgb(15, 155, 142))
        val subP = textPaint(26f, color = Color.rgb(90, 100, 112))
        canvas.drawText(title, 80f, yStart, titleP)
        canvas.drawText(subtitle, 80f, yStart + 52f, subP)
        canvas.drawLine(80f, yStart + 76f, PAGE_W - 80f, yStart + 76f, linePaint)
        // Returns the y where content starts, 42 pixels below the divider line.
        return yStart + 118f
    }

    /** 按模板分组绘制详细表格 */
    private fun buildDetailTablePages(
        ctx: Context, invoices: List<Invoice>, template: Int
    ): List<Bitmap> {
        val sorted = sortInvoices(invoices, template)
        // groupBy keeps keys in first-seen order and rows in their sorted order within each key.
        // Flattening gives rows grouped by displayed label, so blank categories gather under the
        // fallback label.
        val list = when (template) {
            ReportTemplate.BY_CATEGORY_INVOICE ->
                sorted.groupBy { it.category.ifBlank { L10n.t("其他") } }
                    .flatMap { (_, items) -> items }
            else -> sorted
        }
        val pages = mutableListOf<Bitmap>()
        // The table starts at y 292, and 26 rows of 48 end at 1540. The footer lines at 1594, 1640
        // and 1686 then stay within the 1754 page height.
        val rowsPerPage = 26 // 每页显示多少行（末页还要放下合计三行）
        var i = 0
        while (i < list.size) {
            val (bmp, canvas) = newPage()
            var y = drawHeader(canvas, L10n.t("报销单"), L10n.t(ReportTemplate.label(template)), 120f)
            // 表头
            val cols = intArrayOf(90, 160, 360, 560, 720, 980)
            val heads = listOf(
                L10n.t("序号"), L10n.t("费用类型"), L10n.t("日期"),
                L10n.t("金额"), L10n.t("票据号码"), L10n.t("备注")
            )
            val headP = textPaint(24f, bold = true)
            heads.forEachIndexed { idx, h -> canvas.drawText(h, cols[idx].toFloat(), y + 34f, headP) }
            y += 54f
            canvas.drawLine(80f, y, PAGE_W - 80f, y, gridPaint)

            // Each page takes at most 26 rows. For example, 60 invoices give pages of 26, 26 and
            // 8. An empty list produces no pages.
            val count = minOf(rowsPerPage, list.size - i)
            val cellP = textPaint(22f)
            for (j in 0 until count) {
                val inv = list[i + j]
                val ty = y + 48f
                // The serial number uses the global index i + j, so numbering continues across
                // pages.
                canvas.drawText("${i + j + 1}", cols[0].toFloat(), ty, cellP)
                canvas.drawText(inv.category.ifBlank { L10n.t("其他") }, cols[1].toFloat(), ty, cellP)
                canvas.drawText(inv.date, cols[2].toFloat(), ty, cellP)
                canvas.drawText(String.format(Locale.US, "%.2f", inv.amount), cols[3].toFloat(), ty, cellP)
                // The number and note are cut to 20 and 10 characters, which limits their drawn
                // width.
                canvas.drawText(inv.number.take(20), cols[4].toFloat(), ty, cellP)
                canvas.drawText(inv.note.take(10), cols[5].toFloat(), ty, cellP)
                canvas.drawLine(80f, ty + 14f, PAGE_W - 80f, ty + 14f, linePaint)
                y += 48f
            }
            // 最后一页绘制合计
            if (i + count == list.size) drawFooter(canvas, list, y + 54f)
            pages.add(bmp)
            i += count
        }
        return pages
    }

    /** 模板 1：按费用类型统计 */
    private fun buildSummaryTable(ctx: Context, invoices: List<Invoice>): Bitmap {
        val (bmp, canvas) = newPage()
        var y = drawHeader(canvas, L10n.t("报销单"), L10n.t("按费用类型统计"), 120f)
        // toSortedMap orders the rows by the natural string order of the category labels.
        val groups = invoices.groupBy { it.category.ifBlank { L10n.t("其他") } }.toSortedMap()
        val headP = textPaint(24f, bold = true)
        val cellP = textPaint(26f)
        val smalP = textPaint(23f)

        canvas.drawText(L10n.t("费用类型"), 90f, y + 34f, headP)
        canvas.drawText(L10n.t("张数"), 520f, y + 34f, headP)
        canvas.drawText(L10n.t("小计（元）"), 760f, y + 34f, headP)
        y += 54f
        canvas.drawLine(80f, y, PAGE_W - 80f, y, gridPaint)

        for ((cat, items) in groups) {
            val total = items.sumOf { it.amount }
            canvas.drawText(cat, 90f, y + 52f, cellP)
            canvas.drawText("${items.size}", 520f, y + 52f, smalP)
            canvas.drawText(String.format(Locale.US, "%.2f", total), 760f, y + 52f, smalP)
            y += 52f
        }
        // Everything is drawn on one bitmap, so the summary is always a single page, whatever the
        // number of categories.
        drawFooter(canvas, invoices, y + 70f)
        return bmp
    }

    private fun drawFooter(canvas: Canvas, invoices: List<Invoice>, yStart: Float) {
        val total = invoices.sumOf { it.amount }
        val p = textPaint(24f, bold = true)
        val small = textPaint(22f)
        val lines = listOf(
            L10n.t("发票总数：%s 张").replace("%s", "${invoices.size}"),
            L10n.t("合计金额（小写）：¥%s").replace("%s", String.format(Locale.US, "%.2f", total)),
            L10n.t("合计金额（大写）：%s").replace("%s", amountToChinese(total))
        )
        var y = yStart
        for (l in lines) {
            // Only lines starting with the translated total-amount prefix are drawn bold. The
            // count line uses the smaller paint unless its translation shares that prefix.
            canvas.drawText(l, 90f, y, if (l.startsWith(L10n.t("合计金额"))) p else small)
            y += 46f
        }
    }

    /** 按模板预排序，保证表格行顺序固定 */
    private fun sortInvoices(invoices: List<Invoice>, template: Int): List<Invoice> {
        // Number and id break ties between equal dates, so rows keep the same order on every
        // build.
        val byDate = invoices.sortedWith(compareBy({ it.date }, { it.number }, { it.id }))
        return when (template) {
            // sortedBy is stable, so the date order is kept within each category.
            ReportTemplate.BY_CATEGORY_SUM -> byDate.sortedBy { it.category }
            ReportTemplate.BY_CATEGORY_INVOICE -> byDate.sortedBy { it.category }
            else -> byDate
        }
    }

    /** 将 PDF 写入内部目录 */
    fun savePdf(ctx: Context, bytes: ByteArray, title: String): File {
        val dir = File(ctx.filesDir, "invoice_reports").apply { if (!exists()) mkdirs() }
        // Every character other than word characters, the CJK range and hyphen becomes an
        // underscore, and the result is capped at 60 characters.
        val safe = title.replace(Regex("[^\\w\\u4e00-\\u9fff-]"), "_").take(60)
        // The millisecond timestamp separates reports saved with the same title.
        val f = File(dir, "${safe}_${System.currentTimeMillis()}.pdf")
        f.outputStream().use { it.write(bytes) }
        return f
    }
}
