/*
 * Shows progress as bmps.size over n, so two collected bitmaps of five reads 2/5.
 */
package com.galnebex.app.scan

import android.graphics.Bitmap

import com.galnebex.app.L10n

/** 导出时显示逐页识别文字的进度 */
internal suspend fun ScanExportActivity.showExportProgress(bmps: ArrayList<Bitmap>, n: Int) {
    tvResult.text = String.format(
        L10n.t("识别第 %s/%s 页文字…"),
        bmps.size, n)
}
