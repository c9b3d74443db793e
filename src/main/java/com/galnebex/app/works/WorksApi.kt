/*
 * Client for the app server's routes for works, interactions, feedback, events and policy. Most
 * functions build a path and a JSON body and end in request, which hands base and a 15 s read
 * timeout to MemberPay.request. init must run first: it sets base and queues a policy fetch on the
 * single bg thread, and the result goes to shared preferences for currentPolicy. The list calls
 * pass the reply through parseWorks; the rest return the raw reply.
 */
package com.galnebex.app.works

import android.content.Context
import android.util.Base64
import android.util.Log
import com.galnebex.app.MemberPay
import com.galnebex.app.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * 作品广场、互动、反馈、埋点与功能策略的后端客户端（与 MemberPay 同一服务器，同样的 Bearer token）。
 * 除 init / trackScan 外都是阻塞调用，须在后台线程调用；失败返回 null（列表返回空表）。
 */
object WorksApi {
    private const val TAG = "WorksApi"
    /**
     * Preference file written by init and read by currentPolicy.
     */
    private const val PREFS = "poseright_works"

    /**
     * Built by parseWorks with optString and optInt, so absent fields become empty strings or 0,
     * never null.
     */
    data class Work(
        val id: String,
        val status: String,
        val title: String,
        val score: Int,
        val likes: Int,
        val favorites: Int,
        val image: String,
    )

    data class FeaturePolicy(val watermarkExportFree: Boolean)

    /**
     * Written by init and read from other threads, hence volatile.
     */
    @Volatile private var base = ""
    /**
     * One worker thread, so policy fetches and scan events run one at a time in the order
     * submitted.
     */
    private val bg = Executors.newSingleThreadExecutor()

    /** 读后端地址，并在后台刷新功能策略缓存；不阻塞调用线程。 */
    fun init(ctx: Context) {
        // Trailing slashes are dropped so that paths starting with / join without a double slash.
        base = ctx.getString(R.string.pay_api_base).trim().trimEnd('/')
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        bg.execute {
            val r = request("GET", "/api/policy", null, null) ?: return@execute
            // Reached only with a reply, since a null reply leaves the stored value unchanged. A
            // missing field stores false, and apply writes in the background.
            prefs.edit().putBoolean("watermarkExportFree", r.optBoolean("watermarkExportFree", false)).apply()
        }
    }

    /** 最近一次从服务器取到的策略；从未取到时不免水印。 */
    fun currentPolicy(ctx: Context): FeaturePolicy =
        FeaturePolicy(ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("watermarkExportFree", false))

    fun track(event: String, token: String?) {
        request("POST", "/api/track", JSONObject().put("event", event), token)
    }

    /** 扫描模式埋点：发射即忘，在后台线程上报。 */
    fun trackScan(mode: Int) {
        // The token lookup and the event are each wrapped in runCatching, so a failure in either
        // stays inside the task. Without a token, the event goes out with null.
        bg.execute { runCatching { track("scan_mode_$mode", runCatching { MemberPay.getToken() }.getOrNull()) } }
    }

    /**
     * Query values are URL-encoded in UTF-8, so spaces and non-ASCII text such as region names
     * pass intact.
     */
    fun listWorks(category: String, region: String, sort: String): List<Work> =
        parseWorks(request("GET", "/api/works?category=${enc(category)}&region=${enc(region)}&sort=${enc(sort)}", null, null))

    fun mine(token: String): List<Work> = parseWorks(request("GET", "/api/works/mine", null, token))

    fun leaderboard(region: String): JSONObject? = request("GET", "/api/works/leaderboard?region=${enc(region)}", null, null)

    /**
     * The JPEG goes into the JSON body as one unbroken Base64 line (NO_WRAP).
     */
    fun upload(token: String, title: String, category: String, score: Int, region: String, jpeg: ByteArray): JSONObject? =
        request("POST", "/api/works", JSONObject().put("title", title).put("category", category).put("score", score)
            .put("region", region).put("image", Base64.encodeToString(jpeg, Base64.NO_WRAP)), token)

    fun like(token: String, workId: String): JSONObject? = request("POST", "/api/works/$workId/like", JSONObject(), token)
    fun favorite(token: String, workId: String): JSONObject? = request("POST", "/api/works/$workId/favorite", JSONObject(), token)
    fun remove(token: String, workId: String): JSONObject? = request("POST", "/api/works/$workId/remove", JSONObject(), token)
    fun trackView(token: String, workId: String): JSONObject? = request("POST", "/api/works/$workId/view", JSONObject(), token)
    fun comment(token: String, workId: String, text: String): JSONObject? =
        request("POST", "/api/works/$workId/comment", JSONObject().put("text", text), token)
    fun report(token: String, workId: String, reason: String): JSONObject? =
        request("POST", "/api/works/$workId/report", JSONObject().put("reason", reason), token)

    fun myInteractions(token: String): JSONObject? = request("GET", "/api/me/interactions", null, token)
    fun history(token: String): JSONObject? = request("GET", "/api/me/history", null, token)
    fun viewedAuthors(token: String): JSONObject? = request("GET", "/api/me/authors", null, token)
    fun notices(token: String): JSONObject? = request("GET", "/api/me/notices", null, token)
    fun myFeedbacks(token: String): JSONObject? = request("GET", "/api/me/feedbacks", null, token)
    fun sendFeedback(token: String?, text: String, contact: String): JSONObject? =
        request("POST", "/api/feedback", JSONObject().put("text", text).put("contact", contact), token)

    /** 作品图片的字节（Work.image 是服务器上的路径）。 */
    internal fun imageBytes(w: Work): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            // Values starting with http are used as given; anything else is taken as a path and
            // appended to base.
            conn = (URL(if (w.image.startsWith("http")) w.image else base + w.image).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 15000
            }
            // Only a 2xx status reads the body; any other status, or any exception, gives null.
            if (conn.responseCode in 200..299) conn.inputStream.use { it.readBytes() } else null
        } catch (t: Throwable) {
            Log.w(TAG, "image ${w.id} failed: ${t.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun parseWorks(o: JSONObject?): List<Work> {
        // A null reply or a missing works array gives an empty list.
        val arr: JSONArray = o?.optJSONArray("works") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val w = arr.optJSONObject(i) ?: return@mapNotNull null
            Work(w.optString("id"), w.optString("status"), w.optString("title"), w.optInt("score"),
                w.optInt("likes"), w.optInt("favorites"), w.optString("image"))
        }
    }

    /** MemberPay's request, with this client's base and a longer read for image uploads. */
    private fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject? =
        MemberPay.request(base, method, path, body, token, readTimeoutMs = 15000)
}
