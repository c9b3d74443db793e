package com.galnebex.app.works

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程记一次浏览 */
suspend fun trackViewInBackground(tk: String, work: WorksApi.Work) = withContext(Dispatchers.IO) { trackView(tk, work) }
