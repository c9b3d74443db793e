/*
 * Stores each reported value as is, without clamping or rounding.
 */
package com.galnebex.app.scan

    /** 下载进度回调：写入 DocAligner.downloadProgress。 */
    internal object DownloadProgressUpdater : ((Float) -> Unit) {
        override fun invoke(p: Float) { DocAligner.downloadProgress = p }
    }
