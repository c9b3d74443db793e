package com.galnebex.app

// 姿态轮廓种类
enum class Sil {
    // 全身
    FRONTAL_RELAXED,    // 正面站姿
    FRONTAL_HAND_WAIST, // 正面叉腰
    THREE_QUARTER,      // 45°站姿
    SIDE_PROFILE,       // 正侧面
    HAND_CHEEK,         // 单手托脸
    SITTING,            // 坐姿
    WALK,               // 步行
    LYING,              // 躺姿
    // 半身
    HALF_RELAXED,
    HALF_SIDE45,
    HALF_HAND_FACE,
    // 食物
    FOOD_TOP,           // 俯拍
    FOOD_45,            // 45°侧拍
    // 风景
    LAND_H,
    LAND_FG,
    LAND_SYM,
    HORIZON,
}
