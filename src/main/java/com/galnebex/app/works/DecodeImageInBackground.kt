/*
 * Runs decodeImage for a work on the IO dispatcher, so the decoding stays off the calling thread.
 */
package com.galnebex.app.works

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WorksActivity.decodeImageInBackground(w: WorksApi.Work): Bitmap? =
    withContext(Dispatchers.IO) { decodeImage(w) }
