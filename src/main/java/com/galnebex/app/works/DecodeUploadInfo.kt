package com.galnebex.app.works

import android.net.Uri

/** 解码所选图片，生成上传信息 */
suspend fun decodeUploadInfo(activity: WorksActivity, uri: Uri): WorksActivity.UploadInfo? =
    activity.decodeAndStrip(uri)
