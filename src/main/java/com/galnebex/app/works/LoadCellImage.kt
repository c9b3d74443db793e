/*
 * Decodes a work's image off the main thread, then sets it on the cell only if the cell still
 * shows that work.
 */
package com.galnebex.app.works

import android.widget.ImageView

internal suspend fun WorksActivity.loadCellImage(iv: ImageView, w: WorksApi.Work) {
    // The caller must set iv.tag to w.id first, or the bitmap is never shown.
    val bmp = decodeImageInBackground(w)
    // 回到主线程展示之前确认格子没被回收复用
    if (bmp != null && iv.tag == w.id) iv.setImageBitmap(bmp)
}
