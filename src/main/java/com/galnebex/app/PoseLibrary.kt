/*
 * Keeps pose data in process-wide mutable lists filled from app assets and searches it in two
 * ways. load parses poses.json into full RefPose objects with keypoints plus bone pairs, and
 * retrieve ranks them by weighted field matches. loadIndex instead reads the lighter
 * pose_index.json into PoseEntry and PackMeta lists, retrieveIndex ranks those, and loadPackPose
 * parses a single full pose from its pack file on demand. Each loader skips its work once its own
 * list is filled, so the two routes are independent. examplePath probes the assets for reference
 * images and stores the results per pack and pose.
 */
package com.galnebex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// 关键点顺序（共 13 点）
val JOINT_ORDER = listOf(
    "nose",
    "l_shoulder", "r_shoulder",
    "l_elbow", "r_elbow",
    "l_wrist", "r_wrist",
    "l_hip", "r_hip",
    "l_knee", "r_knee",
    "l_ankle", "r_ankle",
)

/** 场景 → 该场景下的姿势组。 */
val SCENE_PACKS = mapOf(
    Scene.PORTRAIT to listOf("flower_wall", "cafe", "street", "rooftop", "staircase", "bookstore", "grass", "oldtown", "skyline", "sakura", "ginkgo", "snow", "graffiti", "mirror", "car_window", "basketball", "formal", "concert", "travel_checkin", "graduation"),
    Scene.SELFIE to listOf("mirror", "car_window", "cafe", "flower_wall"),
    Scene.NIGHT to listOf("night_portrait", "seaside", "skyline"),
    Scene.FOOD to listOf("food_table"),
    Scene.LANDSCAPE to listOf("seaside", "skyline", "grass", "oldtown"),
    Scene.GENERAL to listOf("flower_wall", "cafe", "street", "grass", "skyline"),
)

fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { getString(it) }

object PoseLibrary {
    /**
     * Each bone pair is appended by list concatenation, which builds a new list every time.
     */
    private var bones: List<Pair<String, String>> = emptyList()
    private val all = mutableListOf<RefPose>()
    private val entries = mutableListOf<PoseEntry>()    // 轻量索引
    private val packs = mutableListOf<PackMeta>()

    fun load(context: Context) {
        // Returns early once poses are parsed, so repeated calls don't append duplicates.
        if (all.isNotEmpty()) return
        val json = context.assets.open("poses.json").bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        val b = root.getJSONArray("bones")
        // Each bones item is a two-element array, read as a pair of names.
        for (i in 0 until b.length()) { val a=b.getJSONArray(i); bones = bones + (a.getString(0) to a.getString(1)) }
        val p = root.getJSONArray("poses")
        for (i in 0 until p.length()) all.add(parseRefPose(p.getJSONObject(i)))
    }
    fun bones(): List<Pair<String, String>> = bones
    fun all(): List<RefPose> = all
    fun entries(): List<PoseEntry> = entries
    fun packs(): List<PackMeta> = packs
    /**
     * Linear search; returns null before load or when no id matches.
     */
    fun getById(id: String): RefPose? = all.find { it.id == id }

    /** 轻量加载索引，不读 kp */
    fun loadIndex(context: Context): Int {
        // Repeat calls return the existing count without reading the asset again.
        if (entries.isNotEmpty()) return entries.size
        val json = context.assets.open("pose_index.json").bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        val pk = root.getJSONArray("packs")
        for (i in 0 until pk.length()) {
            val o = pk.getJSONObject(i)
            // Every field is required; a missing key makes org.json throw a JSONException.
            packs.add(PackMeta(o.getString("id"), o.getString("name"),
                o.getJSONArray("keywords").toStringList(), o.getInt("count"), o.getString("file")))
        }
        val e = root.getJSONArray("entries")
        for (i in 0 until e.length()) {
            val a = e.getJSONArray(i)
            // Entries are positional arrays. Index 8 holds tags joined by "|" (for example "a|b"
            // becomes [a, b], and "" becomes [""]). Index 9 is the pose's position in its pack
            // file, which loadPackPose uses.
            entries.add(PoseEntry(a.getString(0), a.getString(1), a.getString(2), a.getString(3),
                a.getString(4), a.getString(5), a.getString(6), a.getString(7),
                a.getString(8).split("|"), a.getInt(9)))
        }
        return entries.size
    }

    /**
     * The index count takes priority when both sources are loaded.
     */
    fun total(): Int = if (entries.isNotEmpty()) entries.size else all.size

    /**
     * Used only by retrieve; scene carries the most weight, and difficulty has no default weight.
     */
    val defaultWeights = mapOf("scene" to 3f, "bodyPart" to 2f, "facing" to 2f, "angle" to 1.5f, "style" to 1f, "tag" to 1f)

    /** 确定性检索：返回 Top-K 轻量条目（不读 kp） + 检索耗时ms */
    fun retrieveIndex(query: Map<String, String>, limit: Int = 24): Pair<List<PoseEntry>, Float> {
        val t0 = System.nanoTime()
        // With strictPack "1", entries from other packs are skipped. Otherwise they can still
        // score through the other fields.
        val strictPack = query["strictPack"] == "1"
        val p = query["pack"] ?: ""
        val scored = ArrayList<Pair<PoseEntry, Float>>()
        for (e in entries) {
            var s = 0f
            if (p.isNotEmpty()) {
                // Example: an entry in the requested pack that also matches angle and tag scores
                // 50+14+4 = 68. An entry from another pack that matches only angle scores 14, or
                // is dropped under strictPack.
                if (e.pack == p) s += 50f else if (strictPack) continue
            }
            // Substring match on the name or any tag. An empty keyword matches every entry, since
            // contains("") is true.
            query["keyword"]?.let { k -> if (e.name.contains(k) || e.tags.any { it.contains(k) }) s += 40f }
            if (query["angle"] != null && e.angle == query["angle"]) s += 14f
            if (query["facing"] != null && e.facing == query["facing"]) s += 10f
            if (query["bodyPart"] != null && e.bodyPart == query["bodyPart"]) s += 12f
            if (query["style"] != null && e.style == query["style"]) s += 10f
            if (query["difficulty"] != null && e.difficulty == query["difficulty"]) s += 6f
            if (query["tag"] != null && e.tags.contains(query["tag"])) s += 4f
            // Entries scoring zero are left out, so an empty query returns an empty list.
            if (s > 0) scored.add(e to s)
        }
        // Ties break by ascending idx, so equal scores always come back in the same order.
        scored.sortWith(compareByDescending<Pair<PoseEntry, Float>> { it.second }.thenBy { it.first.idx })
        // The measured time covers scoring and sorting, but not the take/map below.
        val ms = (System.nanoTime() - t0) / 1e6f
        return scored.take(limit).map { it.first } to ms
    }

    /** 按需从 pack 文件加载完整 RefPose */
    fun loadPackPose(context: Context, entry: PoseEntry): RefPose? {
        // Returns null when the entry's pack isn't in packs, for example before loadIndex has run.
        val pack = packs.find { it.id == entry.pack } ?: return null
        // The whole pack file is read and parsed on every call. Any read or parse failure yields
        // null.
        return try {
            val json = context.assets.open(pack.file).bufferedReader().use { it.readText() }
            val arr = JSONObject(json).getJSONArray("poses")
            if (entry.idx < 0 || entry.idx >= arr.length()) null else parseRefPose(arr.getJSONObject(entry.idx))
        } catch (e: Throwable) { null }
    }

    // 缓存某pose在assets中找到的大参考图路径
    private val exampleCache = HashMap<String, String?>()  // key -> path/null

    /** 该pose是否有完整参考图（webp优先，jpg兜底），返回path或null */
    fun examplePath(context: Context, packId: String, poseId: String): String? {
        val key = "$packId/$poseId"
        // A stored null doesn't return here, so misses are probed again on each call; only found
        // paths return early.
        exampleCache[key]?.let { return it }
        var found: String? = null
        // webp is tried before jpg. Opening and closing the asset only tests that it exists, and a
        // thrown exception means it is absent.
        for (ext in arrayOf("webp", "jpg")) {
            val p = "examples/full/$packId/$poseId.$ext"
            try {
                context.assets.open(p).close()
                found = p
                break
            } catch (e: Throwable) { }
        }
        exampleCache[key] = found
        return found
    }

    /** 完整参考图库的目录文件存在吗 */
    fun hasFullExamples(context: Context): Boolean = try {
        // Only tests that the catalogue file opens; its contents are not read.
        context.assets.open("examples/full/index.json").close(); true
    } catch (e: Throwable) { false }

    // 检索：query 是 key->value 对，weights 是字段权重
    fun retrieve(query: Map<String, String>, weights: Map<String, Float> = defaultWeights): List<RefPose> {
        val scored = ArrayList<Pair<RefPose, Float>>()
        for (pose in all) {
            var s = 0f
            for ((k, v) in query) {
                // Keys without a weight add 0, so a query key like "pack" never affects the score.
                // Example: a pose matching scene and bodyPart under the defaults scores 3+2 = 5.
                val w = weights[k] ?: 0f
                when (k) {
                    "scene" -> if (pose.scene == v) s += w
                    "bodyPart" -> if (pose.bodyPart == v) s += w
                    "angle" -> if (pose.angle == v) s += w
                    "facing" -> if (pose.facing == v) s += w
                    "style" -> if (pose.style == v) s += w
                    "difficulty" -> if (pose.difficulty == v) s += w
                    "tag" -> if (pose.tags.contains(v)) s += w
                }
            }
            // Poses with no weighted match are excluded.
            if (s > 0) scored.add(pose to s)
        }
        // sortedByDescending is stable, so equal scores keep the poses.json order.
        return scored.sortedByDescending { it.second }.map { it.first }
    }

    private fun parseRefPose(o: JSONObject): RefPose {
        val kp = mutableMapOf<String, Keypoint>()
        val kpO = o.getJSONObject("kp")
        kpO.keys().forEach { k ->
            val arr = kpO.getJSONArray(k)
            // Each kp value is an [x, y] array, stored as floats under its key.
            kp[k] = Keypoint(arr.getDouble(0).toFloat(), arr.getDouble(1).toFloat())
        }
        // id, name, tags and kp are required. Each other field falls back to a localized default
        // through L10n.t.
        return RefPose(
            o.getString("id"), o.getString("name"),
            o.optString("scene", L10n.t("人像")), o.optString("bodyPart", L10n.t("全身")), o.optString("angle", L10n.t("平视")),
            o.optString("facing", L10n.t("正面")), o.optString("style", L10n.t("自然")), o.optString("difficulty", L10n.t("易")),
            o.getJSONArray("tags").toStringList(), o.optString("instruction", L10n.t("照着虚线摆好姿势")), kp
        )
    }
}
