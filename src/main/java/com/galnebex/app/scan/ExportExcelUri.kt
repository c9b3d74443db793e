/*
 * Builds a multi-sheet .xlsx from the scanned pages, saves it as a document and returns its Uri,
 * or null when no page loads. Each page's bitmap is turned into a cell matrix, one sheet per page,
 * and then recycled. The non-blank cells are also stored in the document library, and the
 * watermark choice is made before the bytes are built. gridPages is a counter shared with the
 * caller and is bumped for every page filled from edited or grid cells.
 */
package com.galnebex.app.scan

import android.graphics.Rect
import android.net.Uri

import com.galnebex.app.L10n
import com.galnebex.app.works.WorksApi

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成 Excel 多 sheet 单元格矩阵：每页一个 sheet，按检测到的网格排成 N×M。
 * 第一页优先用编辑后的单元格；否则对表格页按网格逐格识别；都没有 → 文本回退（行号 + 识别文本）。
 */
internal suspend fun ScanExportActivity.exportExcelUri(pageCount: Int, gridPages: AtomicInteger): Uri? {
    val sheets = mutableListOf<List<List<String>>>()
    for (i in 0 until pageCount) {
        // Pages whose bitmap fails to load are skipped, so there can be fewer sheets than
        // pageCount.
        val bmp = ScanSession.loadBitmap(i) ?: continue
        try {
        withContext(Dispatchers.Main) {
            // i + 1 makes the page number 1-based, so the second of five pages shows as 2/5.
            tvResult.text = String.format(L10n.t("识别第 %s/%s 页表格…"), i + 1, pageCount)
        }
        val grid = ScanVision.tableCellRects(bmp)
        // Only page 0 can use edited cells, and they take priority over a detected grid.
        val edited = if (i == 0) ScanSession.getExcelCells(0) else null
        val cells: List<List<String>> = when {
            edited != null -> { gridPages.incrementAndGet(); edited }
            grid != null -> {
                gridPages.incrementAndGet()
                val (r, c, rects) = grid
                (0 until r).map { ri -> (0 until c).map { ci -> ScanOcr.recognizeCell(bmp, rects[ri][ci]) } }
            }
            else -> {
                // Cached OCR is reused; otherwise it is computed and stored for page i.
                val blocks = ScanSession.getOcr(i) ?: ScanOcr.recognize(bmp).also { ScanSession.setOcr(i, it) }
                listOf(listOf(L10n.t("行号"), L10n.t("识别文本"))) +
                    blocks.mapIndexed { k, b -> listOf((k + 1).toString(), b.text) }
            }
        }
        sheets += cells
        } finally { bmp.recycle() }
    }
    if (sheets.isEmpty()) return null

    // 把扫到的非空文本落一份到文档库；失败不影响导出
    runCatching {
        val bitmapsAll = ScanSession.list().map { it.file }
        // Rect() is a placeholder box because only the cell text matters here.
        val blocksAll = sheets.flatMap { it.flatten() }.filter { it.isNotBlank() }.map { ScanOcr.Block(it, Rect()) }
        DocLibrary.save(
            this, bitmapsAll, listOf(blocksAll), "摆拍王表格_${ScanExport.stamp()}", ScanSession.mode
        )
    }

    val fileName = "摆拍王表格_${ScanExport.stamp()}.xlsx"
    val po = WorksApi.currentPolicy(this)
    // The conditions short-circuit, so quota is consumed only for non-members whose policy does
    // not waive the watermark; a false consume means watermark.
    val wm = !po.watermarkExportFree && !ScanExport.isMember() && !FreeQuota.consume(this)
    val bytes = ScanExport.buildXlsxMulti(sheets, wm)
    return ScanExport.saveDocument(
        this, bytes,
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        fileName
    )
}
