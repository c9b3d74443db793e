/*
 * Builds an export of the current scan session in the requested kind and returns the saved Uri or
 * null. Each page is decoded with its OCR lines, its stamps are drawn on, and in spread mode it
 * may be split in two. The resulting list of bitmaps feeds a PDF, a Word file, one stitched long
 * image or one gallery image per page, while a document record is saved alongside. The finally
 * block recycles every bitmap created along the way, whether the export succeeds or throws.
 */
package com.galnebex.app.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri

import com.galnebex.app.works.WorksApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 按所选格式生成并保存导出结果；返回可分享的 Uri，失败返回 null。
 *  逐张读图时切到主线程报进度 [showExportProgress]。 */
internal suspend fun ScanExportActivity.exportUri(kind: String): Uri? {
        val n = ScanSession.count()
        val decoded = ArrayList<Bitmap>(n)
        val ocrs = ArrayList<List<OcrLine>>(n)
        // Declared before try so the finally block can reach whatever list was built; it starts as
        // decoded so an early failure still cleans up correctly.
        var final: List<Bitmap> = decoded
        return try {
            for (i in 0 until n) {
                // Pages that fail to load are skipped, so decoded and ocrs can hold fewer than n
                // entries, but always the same number.
                val bmp = ScanSession.loadBitmap(i) ?: continue
                decoded.add(bmp)
                withContext(Dispatchers.Main) { showExportProgress(decoded, n) }   // 边读边报进度
                // OCR results are cached in the session, so recognition runs only for pages
                // without a stored result, and later exports reuse it.
                ocrs.add(ScanSession.getOcr(i) ?: ScanOcr.recognize(bmp).also { ScanSession.setOcr(i, it) })
            }
        val stamp = "摆拍王扫描_" + ScanExport.stamp()
        // 扫描签字（每页）：导出前贴到对应页的图像上
        val pages = decoded.mapIndexed { i, b0 -> var b = b0
            val pl = ScanSession.stampsFor(i)
            if (pl.isNotEmpty()) {
                b = ScanVision.applyStamps(b, pl.map { Triple(it.file, it.fx, it.fy) })
            }
            b }
        // 书刊拍摄拆页：整本摊开拍的一张拆成左右两页；拆页后文字不再对齐，OCR 改用空列表
        final =
            if (spreadMode) {
                // Capacity assumes every page may split into two; splitSpread returning null keeps
                // the page whole.
                ArrayList<Bitmap>(pages.size * 2).also { dst ->
                    for (b in pages) {
                        val sp = ScanPrint.splitSpread(b)
                        if (sp != null) {
                            dst.add(sp.first)
                            dst.add(sp.second)
                            // A stamped page is a new bitmap that neither final nor decoded holds.
                            if (b !in decoded) b.recycle()
                        } else {
                            dst.add(b)
                        }
                    }
                }
            } else {
                pages
            }
        val ocrForDoc =
            if (spreadMode) {
                // One empty OCR list per output page keeps ocrForDoc the same length as final.
                ArrayList<List<OcrLine>>().apply { repeat(final.size) { add(emptyList()) } }
            } else {
                ocrs
            }
        val imgKind = kind == "img" || kind == "longimg"
        // 非图片导出：政策不免水印、非会员且 FreeQuota 未消耗成功时加水印
        val policy = WorksApi.currentPolicy(this)
        // Because of short-circuiting, FreeQuota.consume is called, and quota spent, only for
        // non-image exports when the policy does not waive the watermark and the user is not a
        // member.
        val wm = !imgKind &&
                !(policy.watermarkExportFree || com.galnebex.app.scan.ScanExport.isMember() || com.galnebex.app.scan.FreeQuota.consume(this))
        // UI 状态切回主线程更新
        withContext(Dispatchers.Main) { showWatermarkHint(imgKind, policy, wm) }
        // 整次扫描存一份可回看记录；失败不影响导出
                try { DocLibrary.save(this, ScanSession.list().map { it.file }, ocrForDoc, stamp, ScanSession.mode) } catch (e: Throwable) { /* ignore */ }
        // The value of this when becomes the function's result, so a null branch reports failure
        // to the caller.
        when (kind) {
            "pdf" -> ScanExport.saveDocument(this, ScanExport.buildPdf(final, ocrForDoc, wm, sizeKey), "application/pdf", "$stamp.pdf")
            "docx" -> ScanExport.saveDocument(this, ScanExport.buildDocx(final, ocrForDoc, wm), "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "$stamp.docx")
            "longimg" -> {
                if (final.isEmpty()) null else {
                    val gap = 16
                    // Every page is scaled to the narrowest width. For pages of 1000x1500 and
                    // 800x1000, targetW is 800, the heights are 1200 and 1000, and totalH is 1200
                    // + 1000 + 16 = 2216.
                    val targetW = final.minOf { it.width }
                    val totalH = final.sumOf { (it.height.toFloat() * targetW / it.width).toInt() } + gap * (final.size - 1)
                    // RGB_565 has no alpha and uses 2 bytes per pixel, which keeps a tall stitched
                    // image smaller in memory.
                    val out = Bitmap.createBitmap(targetW, totalH, Bitmap.Config.RGB_565)
                    val canvas = Canvas(out)
                    canvas.drawColor(android.graphics.Color.WHITE)
                    var y = 0
                    for (bm in final) {
                        val h = (bm.height.toFloat() * targetW / bm.width).toInt()
                        val sc = Bitmap.createScaledBitmap(bm, targetW, h, true)
                        canvas.drawBitmap(sc, 0f, y.toFloat(), null)
                        // createScaledBitmap can return the source itself when the size is
                        // unchanged; recycling it then would free a page still held by final.
                        if (sc !== bm) sc.recycle()
                        y += h + gap
                    }
                    val uri = ScanExport.saveImageToGallery(this, out, "$stamp" + "_长图.jpg")
                    out.recycle()
                    uri
                }
            }
            else -> {
                var ok = 0
                final.forEachIndexed { i, bm -> if (ScanExport.saveImageToGallery(this, bm, "${stamp}_p${i + 1}.jpg") != null) ok++ }
                // Succeeds only when every page saved; the Uri carries just the saved count.
                if (ok == final.size) Uri.parse("gallery://$ok") else null
            }
        }
        } finally {
            // 释放本次导出解码的位图；final 里新建的位图（签字/拆页）也一并回收
            for (b in final) if (!b.isRecycled && b !in decoded) b.recycle()
            for (b in decoded) if (!b.isRecycled) b.recycle()
        }
    }
