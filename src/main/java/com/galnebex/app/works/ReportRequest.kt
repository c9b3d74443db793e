/*
 * Sends a report for a work with the reason at index i, using the IO dispatcher.
 */
package com.galnebex.app.works

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * i must be a valid index into reasons, or the array access throws before any request is sent.
 */
internal suspend fun reportRequest(t: String, w: WorksApi.Work, reasons: Array<String>, i: Int): org.json.JSONObject? =
    withContext(Dispatchers.IO) { WorksApi.report(t, w.id, reasons[i]) }
