/*
 * Holds one process-wide scan session in memory: an ordered list of page image files in the cache
 * directory, plus signature stamps, OCR blocks and edited table cells that are each keyed by page
 * index. addPage writes a new JPEG and replacePageBitmap rewrites an existing one in place.
 * removeAt and move renumber every index-keyed store to match the new page order, so side data
 * stays with its page. clear resets the list and all three stores but does not delete the page
 * files.
 */
package com.galnebex.app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

// Shared state for a scan session; page images are kept as files in the cache dir.
object ScanSession {
    // Document modes.
    const val MODE_WHITE = 0
    const val MODE_ID = 1
    const val MODE_PAPER = 2
    const val MODE_WORD = 3
    const val MODE_SIGN = 4

    /**
     * Holds one of the MODE_ constants; nothing here checks the value.
     */
    var mode: Int = MODE_WHITE

    /**
     * Rows of cell strings per page index; removeAt and move renumber it, but replacePageBitmap
     * leaves it alone.
     */
    private val excelCellCache = HashMap<Int, List<List<String>>>()
    fun getExcelCells(idx: Int): List<List<String>>? = excelCellCache[idx]
    fun setExcelCells(idx: Int, cells: List<List<String>>) { excelCellCache[idx] = cells }

    // Last saved signature file.
    var lastSignature: File? = null

    data class Page(val file: File)

    fun dir(ctx: Context): File =
        File(ctx.cacheDir, "scan_pages").apply { if (!exists()) mkdirs() }

    fun signDir(ctx: Context): File =
        File(ctx.cacheDir, "scan_sign").apply { if (!exists()) mkdirs() }

    /**
     * Writes lossless PNG into signDir and records the file as lastSignature before returning it.
     */
    fun saveSignature(ctx: Context, bmp: Bitmap): File {
        val f = File(signDir(ctx), "sig_${System.currentTimeMillis()}.png")
        FileOutputStream(f).use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        lastSignature = f
        return f
    }

    private val pages = ArrayList<Page>()
    /**
     * Returns a copy, so callers cannot change the session list through it.
     */
    fun list(): List<Page> = pages.toList()
    fun count(): Int = pages.size
    /**
     * Only in-memory state is reset; page files, mode and lastSignature are left as they are.
     */
    fun clear() { pages.clear(); stamps.clear(); ocrCache.clear(); excelCellCache.clear() }

    /**
     * Appends at the end, so the new page's index equals the count() from before the call.
     */
    fun addPage(ctx: Context, bmp: Bitmap): Page {
        val f = File(dir(ctx), "page_${System.currentTimeMillis()}.jpg")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        val p = Page(f)
        pages.add(p)
        return p
    }

    /**
     * Overwrites the same file, so the Page object stays valid; stamps and table cells keep their
     * entries.
     */
    fun replacePageBitmap(idx: Int, bmp: Bitmap): Boolean {
        if (idx !in pages.indices) return false
        FileOutputStream(pages[idx].file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // Invalidate OCR results for this page since image changed.
        ocrCache.remove(idx)
        return true
    }

    /**
     * Example with pages 0..3 and idx 1: stamps on page 1 are dropped, stamps on pages 2 and 3
     * become 1 and 2, and OCR key 3 becomes 2 while key 0 stays.
     */
    fun removeAt(idx: Int) {
        if (idx !in pages.indices) return
        pages[idx].file.delete()
        pages.removeAt(idx)
        // Dropping must come before the shift; otherwise stamps from page idx+1 would be shifted
        // onto idx and then removed.
        stamps.removeAll { it.pageIdx == idx }
        stamps.replaceAll { if (it.pageIdx > idx) it.copy(pageIdx = it.pageIdx - 1) else it }
        // Shift OCR cache indices: drop entry for removed page, decrement later ones.
        val shifted = HashMap<Int, List<ScanOcr.Block>>()
        for ((k, v) in ocrCache) {
            if (k == idx) continue
            shifted[if (k > idx) k - 1 else k] = v
        }
        ocrCache.clear(); ocrCache.putAll(shifted)
        // Edited table cells shift the same way.
        val cells = excelCellCache.filterKeys { it != idx }.mapKeys { (k, _) -> if (k > idx) k - 1 else k }
        excelCellCache.clear(); excelCellCache.putAll(cells)
    }

    /**
     * Mirrors the list's remove-then-insert. For from=1 and to=3, page 1 goes to 3 and pages 2 and
     * 3 slide down to 1 and 2. For from=3 and to=1, pages 1 and 2 slide up to 2 and 3. Depending
     * on direction, one of the two ranges is empty.
     */
    fun move(from: Int, to: Int): Boolean {
        // A false result means the list and stores are untouched.
        if (from !in pages.indices || to !in pages.indices || from == to) return false
        val p = pages.removeAt(from)
        pages.add(to, p)
        stamps.replaceAll {
            val ni = when (it.pageIdx) {
                from -> to
                in (from + 1)..to -> it.pageIdx - 1
                in to until from -> it.pageIdx + 1
                else -> it.pageIdx
            }
            it.copy(pageIdx = ni)
        }
        val remapped = HashMap<Int, List<ScanOcr.Block>>()
        for ((k, v) in ocrCache) {
            val nk = when (k) {
                from -> to
                in (from + 1)..to -> k - 1
                in to until from -> k + 1
                else -> k
            }
            remapped[nk] = v
        }
        ocrCache.clear(); ocrCache.putAll(remapped)
        // Edited table cells follow their page the same way.
        val cells = excelCellCache.mapKeys { (k, _) -> when (k) { from -> to; in (from + 1)..to -> k - 1; in to until from -> k + 1; else -> k } }
        excelCellCache.clear(); excelCellCache.putAll(cells)
        return true
    }

    fun loadBitmap(idx: Int, maxSide: Int = 2200): Bitmap? {
        if (idx !in pages.indices) return null
        val f = pages[idx].file
        return decodeScaled(f, maxSide)
    }

    /**
     * Reads only the dimensions first, then picks the power-of-two sample that brings both sides
     * to at most 2×maxSide. Example: a 6000×4000 file with maxSide 2200 gets sample 2 and decodes
     * to about 3000×2000. Returns null if the file cannot be decoded.
     */
    fun decodeScaled(f: File, maxSide: Int): Bitmap? {
        val bo = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bo)
        var sample = 1
        while (bo.outWidth / sample > maxSide * 2 || bo.outHeight / sample > maxSide * 2) {
            sample *= 2
        }
        val o = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(f.absolutePath, o)
    }

    // Signature / image stamps placed on pages.
    data class Stamp(val pageIdx: Int, val file: File, val fx: Float, val fy: Float)
    private val stamps = ArrayList<Stamp>()
    /**
     * Clamps both coordinates into 0.05..0.95, so an fx of 1.2 becomes 0.95; pageIdx is not
     * checked against the page count.
     */
    fun addStamp(pageIdx: Int, file: File, fx: Float, fy: Float): Stamp {
        val s = Stamp(pageIdx, file, fx.coerceIn(0.05f, 0.95f), fy.coerceIn(0.05f, 0.95f))
        stamps.add(s)
        return s
    }
    fun stampsFor(idx: Int): List<Stamp> = stamps.filter { it.pageIdx == idx }
    fun clearStamps(idx: Int) { stamps.removeAll { it.pageIdx == idx } }

    // OCR block cache, keyed by page idx.
    private val ocrCache = HashMap<Int, List<ScanOcr.Block>>()
    /**
     * Cleared for a page by replacePageBitmap and renumbered by removeAt and move.
     */
    fun getOcr(idx: Int): List<ScanOcr.Block>? = ocrCache[idx]
    fun setOcr(idx: Int, blocks: List<ScanOcr.Block>) { ocrCache[idx] = blocks }
}
