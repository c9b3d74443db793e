/*
 * Uploads JPEG bytes with a title and score under the current token, always passing the fixed
 * value GENERAL.
 */
package com.galnebex.app.works

import com.galnebex.app.MemberPay
import org.json.JSONObject

/** 上传作品，返回服务器响应；未登录返回 null */
suspend fun uploadWork(title: String, score: Int, jpeg: ByteArray): JSONObject? {
    val t = MemberPay.getToken() ?: return null
    return WorksApi.upload(t, title, "GENERAL", score, "", jpeg)
}
