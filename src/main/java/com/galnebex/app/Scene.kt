/*
 * Enumerates the shooting scenes, each with an icon, a translated label and tip, and fixed English
 * versions of both. The extension functions in SceneCoach choose between the two sets based on the
 * current language. The L10n.t arguments are evaluated once, when the enum class initializes, so
 * the non-English label and secret keep whatever text L10n returned at that moment.
 */
package com.galnebex.app

/**
 * 场景 / Scene：每个场景带名称、图标和拍摄要点（中英文）。
 */
enum class Scene(
    val label: String, val icon: String, val secret: String,
    val labelEn: String, val secretEn: String
) {
    /**
     * Declared first, so it has ordinal 0 and leads values(). Reordering entries changes ordinals
     * and the order of any list built from values().
     */
    NO_FACE(L10n.t("不露脸"), "🙈", L10n.t("转身留背影或只拍局部，脸藏进光影里更耐看"),
             "Faceless", "Turn away for a back view or shoot details; hide your face in light and shadow"),
    GROUP(L10n.t("多人合影"), "👥", L10n.t("两后一前站成层次，肩膀靠拢、视线统一看镜头"),
           "Group", "Two in back, one in front; shoulders close, everyone looking at the camera"),
    SELFIE(L10n.t("自拍"), "🤳", L10n.t("手机略高于眼睛、别贴太近，脸小不畸变"),
            "Selfie", "Hold phone slightly above eye level, not too close—smaller face, less distortion"),
    KIDS(L10n.t("亲子儿童"), "🧒", L10n.t("蹲下与孩子平视，别俯拍；引导看镜头、抓自然笑"),
          "Kids", "Crouch to their eye level, don't shoot from above; guide them to look and smile naturally"),
    COUPLE(L10n.t("情侣合影"), "💑", L10n.t("靠近依偎、手有地方放；对视或同看镜头二选一"),
            "Couple", "Move close, hands resting naturally; either look at each other or both at the camera"),
    // —— 证件 / 古建 ——
    IDPHOTO(L10n.t("证件形象"), "🪪", L10n.t("正对镜头、肩线放平、光线均匀；表情自然收住"),
             "ID Photo", "Face the camera straight, level shoulders, even light; natural composed expression"),
    /**
     * IDPHOTO and ANCIENT sit under their own section marker but are ordinary constants built with
     * the same five-argument constructor.
     */
    ANCIENT(L10n.t("古建"), "🏯", L10n.t("中轴对称或门框框景，低角度显气势，人放三分线"),
            "Ancient", "Central axis or framed through a doorway, low angle for grandeur, subject on a third"),
    PORTRAIT(L10n.t("人像"), "🧍", L10n.t("平视微俯 + 背景留白，主体放三分线"),
              "Portrait", "Eye-level slight down angle + background space, subject on a third"),
    FOOD(L10n.t("美食"), "🍜", L10n.t("靠近 + 45° 俯拍 + 侧光，质感更出片"),
          "Food", "Get close + 45° overhead + side light for better texture"),
    NIGHT(L10n.t("夜景"), "🌙", L10n.t("找光源、稳住手机，靠墙或找支撑"),
           "Night", "Find a light source, steady the phone, lean on a wall or support"),
    LANDSCAPE(L10n.t("风景"), "🏞", L10n.t("地平线压正 + 三分法，留天空或前景"),
               "Landscape", "Level the horizon + rule of thirds, leave sky or foreground"),
    ARCHITECTURE(L10n.t("建筑"), "🏛", L10n.t("横平竖直 + 对称框景，仰拍显高"),
                  "Architecture", "Straight lines + symmetrical framing, shoot upward for height"),
    PLANT(L10n.t("花草"), "🌿", L10n.t("靠近一点 + 侧光透叶脉，背景虚化更出片"),
           "Plants", "Move closer + side light through leaves, blur the background"),
    ANIMAL(L10n.t("动物"), "🐾", L10n.t("与宠物视线齐平，凑近拍神态、背景虚化"),
            "Animals", "Get on the pet's eye level, move close for expression, blur the background"),
    /**
     * Unlike the other tips, this text assumes a document has already been detected and points to
     * a scan mode.
     */
    DOCUMENT(L10n.t("文档"), "📄", L10n.t("识别到文件/证件：正对拍摄、四角对齐，或用扫描模式自动裁边增强"),
              "Document", "Doc detected: shoot straight on, align corners, or use scan mode for auto-crop & enhance"),
    /**
     * Declared last, so it is the final entry of values().
     */
    GENERAL(L10n.t("通用"), "📷", L10n.t("照白色轮廓摆，把手机端平"),
             "General", "Follow the white outline and hold the phone level"),
}
