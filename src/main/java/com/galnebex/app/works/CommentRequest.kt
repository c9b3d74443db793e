/*
 * Posts a comment on a work's id via the IO dispatcher and returns the JSON reply, or null.
 */
package com.galnebex.app.works

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun commentRequest(token: String, w: WorksApi.Work, text: String): org.json.JSONObject? =
    withContext(Dispatchers.IO) { WorksApi.comment(token, w.id, text) }
