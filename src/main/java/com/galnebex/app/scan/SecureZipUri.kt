/*
 * Renders every page that loads, with its OCR text, into a PDF in cacheDir. It then packs the PDF
 * into an encrypted zip keyed by the text in et, saves the zip as a document and returns its Uri.
 * The result is null when no page loads or no zip is produced.
 */
package com.galnebex.app.scan

import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText

import java.io.File

internal suspend fun ScanExportActivity.secureZipUri(et: EditText): Uri? {
    val bmps = ArrayList<Bitmap>(); val ocrs = ArrayList<List<ScanOcr.Block>>()
    for (i in 0 until ScanSession.count()) {
        val b = ScanSession.loadBitmap(i) ?: continue
        bmps += b
        // OCR computed here is not written back to ScanSession.
        ocrs += (ScanSession.getOcr(i) ?: ScanOcr.recognize(b))
    }
    if (bmps.isEmpty()) return null
    val pdf = ScanExport.buildPdf(bmps, ocrs, false, sizeKey)
    val pdfName = "摆拍王扫描_${ScanExport.stamp()}.pdf"
    val pdfFile = File(cacheDir, pdfName).apply { writeBytes(pdf) }
    val zip = ScanPrint.encryptZip(this, listOf(pdfFile), et.text.toString(), "secured_scan")
    var uri: Uri? = null
    if (zip != null) uri = ScanExport.saveDocument(this, zip.readBytes(), "application/zip", "摆拍王加密扫描_${ScanExport.stamp()}.zip")
    // Both temporary files are removed whether or not saving happened.
    pdfFile.delete(); zip?.delete()
    return uri
}
