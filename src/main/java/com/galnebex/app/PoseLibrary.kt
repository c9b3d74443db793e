package com.galnebex.app

import org.json.JSONArray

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

/**
 * Builds a new list over indices 0 until length(), so an empty array yields an empty list.
 */
fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { getString(it) }
