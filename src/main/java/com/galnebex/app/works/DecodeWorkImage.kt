package com.galnebex.app.works

/** 解码作品图片 */
suspend fun decodeWorkImage(activity: WorksActivity, work: WorksApi.Work) = activity.decodeImage(work)
