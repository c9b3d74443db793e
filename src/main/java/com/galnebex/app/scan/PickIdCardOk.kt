package com.galnebex.app.scan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Combines the front and back images into a single page appended to the session.
suspend fun ScanExportActivity.pickIdCardOk(fi: Int, bi: Int): Boolean = withContext(Dispatchers.IO) {
    val front = ScanSession.loadBitmap(fi) ?: return@withContext false
    val back = ScanSession.loadBitmap(bi) ?: run { front.recycle(); return@withContext false }
    val merged = ScanVision.combineIdCard(front, back)
    // Front and back are freed once merged; merged itself is freed only after addPage has used it.
    front.recycle(); back.recycle()
    ScanSession.addPage(this@pickIdCardOk, merged)
    merged.recycle()
    true
}
