// Part of the stand-in server (see LocalServer): the app's own /api/ routes, kept in memory.
// Guest login, tokens, member state, works and their images, interactions, history, notices,
// feedback, tracking events and the feature policy do the real work. WeChat sign-in and payment are
// plain stand-ins: a WeChat code signs in as the user bound to that code, and an order is never paid
// (only a test may set an Order's status to "paid").
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID

object AppApi {
    class User(val uid: String) {
        val history = LinkedHashMap<String, Long>()       // workId -> last viewed at
        val authorsSeen = LinkedHashMap<String, Int>()    // author uid -> views
        val notices = ArrayList<JSONObject>()
    }
    class Order(val id: String, val uid: String, val planId: String, val createdAt: Long) { @Volatile var status = "created" }
    class Work(val id: String, val author: String, val title: String, val category: String, val score: Int,
               val region: String, val image: ByteArray, val createdAt: Long) {
        var status = "published"
        val likes = LinkedHashSet<String>()
        val favorites = LinkedHashSet<String>()
        val reporters = LinkedHashSet<String>()
        val comments = ArrayList<JSONObject>()
    }
    class Feedback(val uid: String?, val text: String, val contact: String, val at: Long) { var status = "待处理" }
    class Event(val name: String, val uid: String?, val at: Long)

    const val DEFAULT_REGION = "香港"
    private const val PLAN_YEAR = "member_year"
    private const val YEAR_MS = 365L * 24 * 3600 * 1000
    private const val HISTORY_MS = 90L * 24 * 3600 * 1000
    /** 一个地区榜在有这么多张已发布作品时点亮。 */
    private const val BOARD_LIT_AT = 3
    /** 这么多不同用户投诉后，作品转回审核中。 */
    private const val REPORTS_TO_REVIEW = 3

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, String>()      // token -> uid
    private val logins = HashMap<String, String>()      // "device:<id>" / "wx:<code>" -> uid
    val orders = LinkedHashMap<String, Order>()
    val works = LinkedHashMap<String, Work>()
    val feedbacks = ArrayList<Feedback>()
    val events = ArrayList<Event>()
    @Volatile var watermarkExportFree = false

    private class Reply(val code: Int, val json: JSONObject)
    private fun ok(o: JSONObject = JSONObject()) = Reply(200, o)
    private fun fail(code: Int, msg: String) = Reply(code, JSONObject().put("ok", false).put("error", msg))

    fun install(s: HttpServer) {
        s.createContext("/api/") { ex ->
            try {
                val path = ex.requestURI.rawPath
                val imageId = Regex("^/api/works/([^/]+)/image$").find(path)?.groupValues?.get(1)
                if (imageId != null && ex.requestMethod == "GET") {
                    val img = synchronized(this) { works[imageId]?.takeIf { it.status != "removed" }?.image }
                    if (img == null) send(ex, fail(404, "no such work")) else {
                        ex.responseHeaders.add("Content-Type", "image/jpeg")
                        ex.sendResponseHeaders(200, img.size.toLong())
                        ex.responseBody.use { it.write(img) }
                    }
                    return@createContext
                }
                val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JSONObject() else JSONObject(text)
                val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                send(ex, synchronized(this) { route(ex.requestMethod, path, query, body, token) })
            } catch (t: Throwable) {
                send(ex, fail(400, t.message ?: "bad request"))
            }
        }
    }

    private fun send(ex: HttpExchange, r: Reply) {
        val bytes = r.json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(r.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, b: JSONObject, token: String?): Reply {
        val uid = token?.let { tokens[it] }
        val me = uid?.let { users[it] }
        fun needUser(block: (User) -> Reply) = if (me == null) fail(401, "请先登录") else block(me)
        val work = Regex("^/api/works/([^/]+)/(\\w+)$").find(path)?.groupValues
        if (work != null && method == "POST") {
            val w = works[work[1]]?.takeIf { it.status != "removed" } ?: return fail(404, "作品不存在")
            return needUser { workAction(it, w, work[2], b) }
        }
        return when ("$method $path") {
            "POST /api/login/guest" -> {
                val deviceId = b.optString("deviceId")
                if (deviceId.length < 6) fail(400, "deviceId 无效") else login("device:$deviceId")
            }
            // Stand-in for WeChat's code exchange: each code stands for one WeChat account.
            "POST /api/login/wx" -> {
                // WeChat hands out a fresh one-time code at each sign-in, and the server trades it
                // for the same openid every time. Here the code itself is the key, so only a
                // repeated code signs in as the same user, and each new code makes a new user.
                val code = b.optString("code")
                if (code.isEmpty()) fail(400, "缺少 code") else login("wx:$code")
            }
            "GET /api/me" -> needUser { ok(JSONObject().put("member", member(it.uid))) }
            "POST /api/order/create" -> needUser {
                val plan = b.optString("planId")
                if (plan != PLAN_YEAR) fail(400, "未知套餐") else {
                    val o = Order("o_" + UUID.randomUUID().toString().replace("-", "").take(16), it.uid, plan, System.currentTimeMillis())
                    orders[o.id] = o
                    ok(JSONObject().put("order", JSONObject().put("id", o.id).put("planId", plan).put("status", o.status)))
                }
            }
            // WeChat Pay and Alipay stand-ins: they hand out payment parameters; nothing ever pays.
            "POST /api/pay/app" -> needUser { u ->
                val o = orders[b.optString("orderId")]?.takeIf { it.uid == u.uid } ?: return@needUser fail(404, "订单不存在")
                // WeChat Pay needs a prepay order placed with it and a sign computed over these
                // fields with the merchant key. These values are fixed or made up locally and
                // carry no such sign, so WeChat would not accept them.
                if (o.status == "paid") ok(JSONObject().put("alreadyPaid", true).put("member", member(u.uid)))
                else ok(JSONObject().put("pay", JSONObject().put("appId", "wx0000000000000000").put("partnerId", "0000000000")
                    .put("prepayId", "prepay_" + o.id).put("packageValue", "Sign=WXPay").put("nonceStr", UUID.randomUUID().toString().take(8))
                    .put("timeStamp", (System.currentTimeMillis() / 1000).toString()).put("sign", "stand-in")))
            }
            "POST /api/pay/ali" -> needUser { u ->
                val o = orders[b.optString("orderId")]?.takeIf { it.uid == u.uid } ?: return@needUser fail(404, "订单不存在")
                // An Alipay order string carries the app id, the method and a sign. This one holds
                // only the order number, the plan and a fixed amount of 1.00, with no sign; the
                // PayTask stub never reads it.
                if (o.status == "paid") ok(JSONObject().put("alreadyPaid", true).put("member", member(u.uid)))
                else ok(JSONObject().put("orderStr", "out_trade_no=${o.id}&subject=$PLAN_YEAR&total_amount=1.00"))
            }
            "GET /api/order/status", "POST /api/order/recheck" -> needUser { u ->
                val id = if (method == "GET") q["orderId"] else b.optString("orderId")
                // Both routes read only the stored status and never query WeChat Pay or Alipay, so
                // an order's status changes only when it is set on the Order directly.
                val o = orders[id]?.takeIf { it.uid == u.uid } ?: return@needUser fail(404, "订单不存在")
                ok(JSONObject().put("status", o.status).put("member", member(u.uid)))
            }
            "GET /api/policy" -> ok(JSONObject().put("watermarkExportFree", watermarkExportFree))
            "POST /api/track" -> {
                val e = b.optString("event")
                if (e.isEmpty()) fail(400, "缺少 event") else { events.add(Event(e, uid, System.currentTimeMillis())); ok(JSONObject().put("ok", true)) }
            }
            "POST /api/feedback" -> {
                val t = b.optString("text").trim()
                if (t.length < 4 || t.length > 500) fail(400, "反馈需 4–500 字")
                else { feedbacks.add(Feedback(uid, t, b.optString("contact"), System.currentTimeMillis())); ok(JSONObject().put("ok", true)) }
            }
            "GET /api/works" -> {
                val list = works.values.filter { it.status == "published" && (q["category"].isNullOrEmpty() || it.category == q["category"]) &&
                        (q["region"].isNullOrEmpty() || it.region == q["region"]) }
                val sorted = if (q["sort"] == "featured") list.sortedWith(compareByDescending<Work> { it.likes.size + it.favorites.size }.thenByDescending { it.createdAt })
                    else list.sortedByDescending { it.createdAt }
                ok(JSONObject().put("works", JSONArray(sorted.map { json(it) })))
            }
            "GET /api/works/mine" -> needUser { u ->
                ok(JSONObject().put("works", JSONArray(works.values.filter { it.author == u.uid && it.status != "removed" }.sortedByDescending { it.createdAt }.map { json(it) })))
            }
            "GET /api/works/leaderboard" -> {
                val region = q["region"].orEmpty().ifEmpty { DEFAULT_REGION }
                val board = works.values.filter { it.status == "published" && it.region == region }
                    .sortedWith(compareByDescending<Work> { it.score }.thenByDescending { it.likes.size })
                ok(JSONObject().put("region", region).put("lit", board.size >= BOARD_LIT_AT)
                    .put("works", JSONArray(board.mapIndexed { i, w -> json(w).put("rank", i + 1) })))
            }
            "POST /api/works" -> needUser { u ->
                val img = Base64.getDecoder().decode(b.optString("image"))
                val title = b.optString("title").trim()
                when {
                    img.size < 4 || img[0] != 0xFF.toByte() || img[1] != 0xD8.toByte() -> fail(400, "图片无效")
                    title.length > 40 -> fail(400, "标题最多 40 字")
                    else -> {
                        val w = Work("w_" + UUID.randomUUID().toString().replace("-", "").take(12), u.uid, title,
                            b.optString("category").ifEmpty { "GENERAL" }, b.optInt("score").coerceIn(0, 100),
                            b.optString("region").ifEmpty { DEFAULT_REGION }, img, System.currentTimeMillis())
                        works[w.id] = w
                        ok(JSONObject().put("ok", true).put("work", json(w)))
                    }
                }
            }
            "GET /api/me/interactions" -> needUser { u ->
                val live = works.values.filter { it.status != "removed" }
                ok(JSONObject().put("liked", JSONArray(live.filter { u.uid in it.likes }.map { json(it) }))
                    .put("favorited", JSONArray(live.filter { u.uid in it.favorites }.map { json(it) })))
            }
            "GET /api/me/history" -> needUser { u ->
                val since = System.currentTimeMillis() - HISTORY_MS
                u.history.entries.removeIf { it.value < since }
                ok(JSONObject().put("works", JSONArray(u.history.entries.sortedByDescending { it.value }
                    .mapNotNull { (id, at) -> works[id]?.takeIf { it.status != "removed" }?.let { json(it).put("viewedAt", at) } })))
            }
            "GET /api/me/authors" -> needUser { u ->
                ok(JSONObject().put("authors", JSONArray(u.authorsSeen.entries.sortedByDescending { it.value }
                    .map { JSONObject().put("uid", it.key).put("count", it.value) })))
            }
            "GET /api/me/notices" -> needUser { u -> ok(JSONObject().put("notices", JSONArray(u.notices.reversed()))) }
            "GET /api/me/feedbacks" -> needUser { u ->
                ok(JSONObject().put("feedbacks", JSONArray(feedbacks.filter { it.uid == u.uid }.reversed()
                    .map { JSONObject().put("status", it.status).put("at", it.at).put("text", it.text) })))
            }
            else -> fail(404, "no route $method $path")
        }
    }

    private fun workAction(u: User, w: Work, action: String, b: JSONObject): Reply {
        val now = System.currentTimeMillis()
        fun notifyAuthor(text: String) {
            if (w.author != u.uid) users[w.author]?.notices?.add(JSONObject().put("type", "fan").put("at", now).put("text", text))
        }
        return when (action) {
            "like" -> { if (w.likes.add(u.uid)) notifyAuthor("有人赞了你的作品《${w.title}》"); ok(JSONObject().put("ok", true).put("likes", w.likes.size)) }
            "favorite" -> { if (w.favorites.add(u.uid)) notifyAuthor("有人收藏了你的作品《${w.title}》"); ok(JSONObject().put("ok", true).put("favorites", w.favorites.size)) }
            "view" -> {
                u.history.remove(w.id); u.history[w.id] = now
                if (w.author != u.uid) u.authorsSeen[w.author] = (u.authorsSeen[w.author] ?: 0) + 1
                ok(JSONObject().put("ok", true))
            }
            "comment" -> {
                val t = b.optString("text").trim()
                when {
                    t.isEmpty() -> fail(400, "留言不能为空")
                    t.length > 200 -> fail(400, "留言最多 200 字")
                    else -> {
                        w.comments.add(JSONObject().put("uid", u.uid).put("text", t).put("at", now))
                        notifyAuthor("你的作品《${w.title}》有新留言：$t")
                        ok(JSONObject().put("ok", true))
                    }
                }
            }
            "report" -> {
                if (b.optString("reason").isBlank()) return fail(400, "缺少投诉原因")
                if (w.reporters.add(u.uid) && w.reporters.size >= REPORTS_TO_REVIEW && w.status == "published") {
                    w.status = "pending"
                    users[w.author]?.notices?.add(JSONObject().put("type", "system").put("at", now).put("text", "你的作品《${w.title}》被多次投诉，已转入审核"))
                }
                ok(JSONObject().put("ok", true))
            }
            "remove" -> if (w.author != u.uid) fail(403, "只能下架自己的作品") else { w.status = "removed"; ok(JSONObject().put("ok", true)) }
            else -> fail(404, "no route $action")
        }
    }

    private fun login(key: String): Reply {
        val uid = logins.getOrPut(key) { "u_" + UUID.randomUUID().toString().replace("-", "").take(10) }
        users.getOrPut(uid) { User(uid) }
        val token = "t_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = uid
        return ok(JSONObject().put("token", token).put("member", member(uid)))
    }

    /** 会员状态：最近一笔已付订单起一年内有效。 */
    private fun member(uid: String): JSONObject {
        val paid = orders.values.filter { it.uid == uid && it.status == "paid" }.maxByOrNull { it.createdAt }
        val until = paid?.let { it.createdAt + YEAR_MS }
        val active = until != null && until > System.currentTimeMillis()
        return JSONObject().put("active", active)
            .put("expiresAtText", if (active) SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(until!!)) else JSONObject.NULL)
            .put("planId", if (active) paid!!.planId else JSONObject.NULL)
    }

    private fun json(w: Work) = JSONObject().put("id", w.id).put("status", w.status).put("title", w.title).put("score", w.score)
        .put("likes", w.likes.size).put("favorites", w.favorites.size).put("image", "/api/works/${w.id}/image")
        .put("category", w.category).put("region", w.region).put("author", w.author).put("createdAt", w.createdAt)
        .put("comments", w.comments.size)
}
