/*
 * Sends anonymous usage events: each public function passes one fixed event name to emit, which
 * launches a coroutine on the IO dispatcher in the caller's scope and hands the name with
 * MemberPay.getToken() to WorksApi.track, so callers never wait and never see an error.
 */
package com.galnebex.app

import com.galnebex.app.works.WorksApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 匿名埋点。
 * 发射即忘:fire-and-forget,上报失败不影响用户(任何异常静默)。
 */
object Track {
    private const val EVENT_APP_OPEN = "app_open"
    private const val EVENT_POSE_SELECT = "pose_select"
    private const val EVENT_PHOTO_TAKEN = "photo_taken"
    private const val EVENT_PHOTO_EXPORT = "photo_export"
    private const val EVENT_SHARE = "share"
    private const val EVENT_PAY = "pay"

    private fun emit(scope: CoroutineScope, event: String) {
        scope.launch(Dispatchers.IO) {
            // The token is read inside the coroutine, at send time, and any Throwable, including
            // one from the token lookup, is swallowed.
            try { WorksApi.track(event, MemberPay.getToken()) } catch (_: Throwable) { /* 静默 */ }
        }
    }

    fun appOpen(scope: CoroutineScope) = emit(scope, EVENT_APP_OPEN)
    fun poseSelect(scope: CoroutineScope) = emit(scope, EVENT_POSE_SELECT)
    fun photoTaken(scope: CoroutineScope) = emit(scope, EVENT_PHOTO_TAKEN)
    fun photoExport(scope: CoroutineScope) = emit(scope, EVENT_PHOTO_EXPORT)
    fun share(scope: CoroutineScope) = emit(scope, EVENT_SHARE)
    fun pay(scope: CoroutineScope) = emit(scope, EVENT_PAY)
}
