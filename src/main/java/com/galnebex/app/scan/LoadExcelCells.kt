/*
 * Produces page 0's cells for spreadsheet export: cached cells first; otherwise loads the page
 * bitmap and OCRs each detected table cell, or lists OCR lines when no table is found.
 */
package com.galnebex.app.scan

import com.galnebex.app.L10n

/** 第一页的表格单元格：优先取缓存；检测到表格则逐格识别，否则按识别文本逐行列出 */
internal suspend fun ScanExportActivity.loadExcelCells(): List<List<String>>? {
    ScanSession.getExcelCells(0)?.let { return it }
    val bmp = ScanSession.loadBitmap(0) ?: return null
    val tbl = ScanVision.tableCellRects(bmp)
    // With no table detected, there is one row per OCR line, numbered from 1 in the first column.
    if (tbl == null) {
        // Stored OCR for page 0 is reused, and recognition runs again only when none is stored.
        val ocr = ScanSession.getOcr(0) ?: ScanOcr.recognize(bmp)
        val rows = ArrayList<List<String>>()
        rows.add(listOf(L10n.t("行号"), L10n.t("识别文本")))
        for (i in ocr.indices) rows.add(listOf((i + 1).toString(), ocr[i].text))
        bmp.recycle(); return rows
    }
    val (rn, cn, rects) = tbl
    val rows = ArrayList<List<String>>()
    for (r in 0 until rn) {
        val row = ArrayList<String>()
        for (c in 0 until cn) row.add(ScanOcr.recognizeCell(bmp, rects[r][c]))
        rows.add(row)
    }
    bmp.recycle(); return rows
}
