/*
 * Sends the favorite call for a work's id on the IO dispatcher and returns the reply, or null.
 */
package com.galnebex.app.works

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun favoriteRequest(token: String, w: WorksApi.Work): org.json.JSONObject? =
    withContext(Dispatchers.IO) { WorksApi.favorite(token, w.id) }
