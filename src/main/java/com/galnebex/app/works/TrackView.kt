/*
 * Reports one view of a work to the server under the given token.
 */
package com.galnebex.app.works

/** 记一次浏览 */
suspend fun trackView(tk: String, work: WorksApi.Work) {
    WorksApi.trackView(tk, work.id)
}
