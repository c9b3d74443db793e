/*
 * Reads the bundled catalog.json asset once into an in-memory pose list and a title index, then
 * filters and ranks those poses into localized suggestions for a scene, posture and backdrop. Call
 * load before the other functions; until then pick returns an empty list, isHuman returns true and
 * imageFor returns null. pick filters by scene and posture, builds suggestions through
 * toSuggestion, and puts scene-specific poses ahead of "*" poses.
 */
package com.galnebex.app

import android.content.Context
import org.json.JSONObject

object Catalog {
    private val poses = ArrayList<CatalogPose>()
    private val byTitle = HashMap<String, CatalogPose>()
    fun count(): Int = poses.size

    fun load(context: Context) {
        // An already-filled list makes later calls no-ops; an asset with an empty poses array
        // leaves the list empty, so each call reads it again.
        if (poses.isNotEmpty()) return
        // Missing required keys (title, tip, scenes, sil) make org.json throw, ending the load
        // with earlier entries already added.
        val json = context.assets.open("catalog.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(json)
        val arr = root.getJSONArray("poses")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val title = o.getString("title")
            val tip = o.getString("tip")
            // 英文为可选字段：无 titleEn/tipEn 时按空串处理，回退中文
            val titleEn = if (o.has("titleEn")) o.getString("titleEn") else ""
            val tipEn = if (o.has("tipEn")) o.getString("tipEn") else ""
            val tipAlt = if (o.has("tipAlt")) o.getString("tipAlt") else null
            val altArr = if (o.has("tipAltBackdrop")) o.getJSONArray("tipAltBackdrop") else null
            val tipAltBackdrop = altArr?.toStringList() ?: emptyList()
            val scenesArr = o.getJSONArray("scenes")
            val scenes = scenesArr.toStringList()
            // reqPosture, skeleton and image treat an explicit JSON null as absent; tipAlt only
            // checks has.
            val reqPosture = if (o.has("reqPosture") && !o.isNull("reqPosture")) o.getString("reqPosture") else null
            val sil = o.getString("sil")
            val skeleton = if (o.has("skeleton") && !o.isNull("skeleton")) o.getString("skeleton") else null
            val image = if (o.has("image") && !o.isNull("image")) o.getString("image") else null
            // Entries without a human flag count as human.
            val human = if (o.has("human")) o.getBoolean("human") else true
            val p = CatalogPose(title, tip, titleEn, tipEn, tipAlt, tipAltBackdrop, scenes, reqPosture, sil, skeleton, image, human)
            poses.add(p)
            // Duplicate titles stay in poses twice, but the index keeps the later entry.
            byTitle[p.title] = p
        }
    }

    /** 扩展姿势库大小（目录里总条数） */
    fun size(): Int = poses.size

    fun pick(
        scene: Scene,
        posture: Posture,
        backdrop: Backdrop,
        weights: Map<String, Float> = emptyMap(),
        limit: Int = 200
    ): List<SuggestedPose> {
        // 人像类场景：需要人摆姿势
        val personScene = scene in setOf(Scene.PORTRAIT, Scene.SELFIE, Scene.GENERAL, Scene.NIGHT)
        // 由真实姿态反推能命中的轮廓集合（实现“拍什么秀什么姿势”）
        val bodySilByPosture: Set<String?> = when (posture) {
            // Only these three postures narrow by silhouette; any other posture gives an empty
            // set, which disables silhouette filtering below.
            Posture.STANDING -> setOf("FRONTAL_RELAXED", "FRONTAL_HAND_WAIST", "THREE_QUARTER", "SIDE_PROFILE", "WALK")
            Posture.SITTING -> setOf("SITTING")
            Posture.LYING -> setOf("LYING")
            else -> emptySet()
        }
        val matched = poses.filter { p ->
            val sceneOk = p.scenes.contains(scene.name) || (p.scenes.contains("*") && personScene)
            // 姿态匹配优先级：
            // 1) 显式 reqPosture（最高优先，明确绑定）
            // 2) 姿态无对应轮廓集合时不筛
            // 3) 非人像场景（群体/自拍/宝宝/情侣/证件照除外）不筛姿态
            // 4) 其余按轮廓匹配，姿态不符就刷掉
            val postureOk = when {
                // Example: a pose with sil "SITTING" and no reqPosture is dropped for PORTRAIT
                // with STANDING, but kept in a non-person scene outside the exempt list.
                p.reqPosture != null -> p.reqPosture == posture.name
                bodySilByPosture.isEmpty() -> true
                !personScene && scene !in setOf(
                    Scene.GROUP, Scene.SELFIE, Scene.KIDS, Scene.COUPLE, Scene.IDPHOTO
                ) -> true
                else -> bodySilByPosture.contains(p.sil)
            }
            sceneOk && postureOk
        }
        // 场景专属优先，通用肖像兜底
        val dedicated = matched.filter { it.scenes.contains(scene.name) }
        // Dedicated poses keep a stable weight sort and generic ones use reorder. distinctBy on
        // the displayed title keeps the first copy, so a dedicated pose beats a generic one with
        // the same title.
        val generic = matched.filter { !it.scenes.contains(scene.name) && it.scenes.contains("*") }
        // 专属/通用各自独立排序，再拼接，避免“用户自己选的场景”被个性化排序打散
        // 个性化（权重）：按过往偏好靠前，按标题去重后截取前 limit 条。
        return (reorderKeepOrder(dedicated.mapNotNull { toSuggestion(backdrop, posture, it) }, weights)
            + reorder(generic.mapNotNull { toSuggestion(backdrop, posture, it) }, weights))
            .distinctBy { it.title }
            .take(limit)
    }

    private fun toSuggestion(backdrop: Backdrop, posture: Posture, p: CatalogPose): SuggestedPose? {
        // tipAlt replaces tip only for backdrops named in tipAltBackdrop; the English tip, when
        // present, overrides both.
        val tip = p.tipAlt?.takeIf { p.tipAltBackdrop.contains(backdrop.name) } ?: p.tip
        // An unknown sil or skeleton name returns null from toSuggestion, dropping the pose from
        // pick.
        val sil = try { Sil.valueOf(p.sil) } catch (e: Throwable) { return null }
        val skel = p.skeleton?.let {
            val variant = try { PoseVariant.valueOf(it) } catch (e: Throwable) { return null }
            PostureAnalyzer.template(variant)
        } ?: PostureAnalyzer.template(posture)
        // 按语言输出：英文用户看到英文名/英文引导，中文用户保持原中文
        val en = L10n.lang == "en"
        val title = if (en && p.titleEn.isNotBlank()) p.titleEn else p.title
        val finalTip = if (en && p.tipEn.isNotBlank()) p.tipEn else tip
        return SuggestedPose(title, finalTip, posture, skel, sil, titleKey = p.title)
    }

    /**
     * Lookups use the catalog title (titleKey), not the English display title.
     */
    fun isHuman(title: String): Boolean = byTitle[title]?.human ?: true
    fun imageFor(title: String): String? = byTitle[title]?.image

    // 按权重降序排序（稳定排序，同权重保持原顺序；无权重记录的按 60 计）
    private fun reorderKeepOrder(list: List<SuggestedPose>, weights: Map<String, Float>): List<SuggestedPose> {
        if (weights.isEmpty() || list.size <= 1) return list
        // Example: weights {A:80} on [B, A, C] gives [A, B, C], since B and C both score 60 and
        // keep their order.
        return list.sortedByDescending { weights[it.titleKey] ?: 60f }
    }

    private fun reorder(list: List<SuggestedPose>, weights: Map<String, Float>): List<SuggestedPose> {
        // Example: [X, A, Y, Z] with weights {A:50} gives [A, Y, Z, X]. Weighted poses always
        // precede unweighted ones.
        if (weights.isEmpty() || list.size <= 3) return list
        val known = list.filter { weights.containsKey(it.titleKey) }
            .sortedByDescending { weights[it.titleKey] ?: 60f }
        val unknown = list.filter { !weights.containsKey(it.titleKey) }
        // 第一条陌生姿势挪到最后，保留探索但不压低个性化前段
        val explore = unknown.take(1)
        return (known + unknown.drop(1)).distinctBy { it.title }.let { kept -> (kept + explore).distinctBy { it.title } }
    }
}
