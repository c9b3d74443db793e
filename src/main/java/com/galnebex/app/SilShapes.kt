/*
 * Maps each Sil kind to a list of vector primitives in the 200×340 viewBox: filled path outlines
 * for bodies, stroked paths for arms, circles for heads and plates, and lines for landscape
 * guides. drawSilInto calls prims twice, once to take the Circle entries and once to take the Line
 * entries, and draws each group in list order.
 */
package com.galnebex.app

// ============================================================================
// SILHOUETTES — width 200, height 340 viewBox.
// [SilPrim] is the vector-primitive model; [SilShapes.prims] returns the
// primitives for a kind.
// ============================================================================
object SilShapes {
    /**
     * Head for the standing figures: a filled circle centred on the horizontal middle (x=100) with
     * radius 20, so its bottom at y=54 sits just above the shoulder edge at y=60.
     */
    private fun head(): SilPrim.Circle = SilPrim.Circle(100f, 34f, 20f)

    /**
     * With no else branch, this when expression only compiles while every Sil value has its own
     * case.
     */
    fun prims(kind: Sil): List<SilPrim> = when (kind) {
        Sil.FRONTAL_RELAXED   -> listOf(SilPrim.Fill("M70 60 H130 V120 Q140 130 130 200 H120 V300 Q115 320 100 320 Q85 320 80 300 V200 H70 Z"), head())
        Sil.FRONTAL_HAND_WAIST-> listOf(SilPrim.Fill("M70 60 H130 V120 Q150 150 120 175 H120 V300 Q115 320 100 320 Q85 320 80 300 V200 H70 Z"), SilPrim.Stroke("M120 175 q18 5 10 35", 9f), head())
        Sil.THREE_QUARTER     -> listOf(SilPrim.Fill("M78 60 H128 V120 Q150 150 132 210 H118 V300 Q112 320 100 320 Q88 320 84 300 V210 H78 Z"), head())
        // The radius-6 circle at (118,30) has its centre 18.4 units from the head centre, so it
        // sticks out about 4 units past the head's right edge.
        Sil.SIDE_PROFILE      -> listOf(SilPrim.Fill("M95 60 H125 V120 Q135 160 120 230 H112 V300 Q108 320 100 320 Q92 320 90 300 V230 H95 Z"), SilPrim.Circle(118f, 30f, 6f), head())
        Sil.HAND_CHEEK        -> listOf(SilPrim.Fill("M72 60 H128 V120 Q138 135 126 200 H116 V300 Q110 320 100 320 Q86 320 80 300 V200 H72 Z"), SilPrim.Stroke("M118 70 q14 14 6 36", 9f), head())
        Sil.SITTING           -> listOf(SilPrim.Fill("M72 60 H128 V120 Q140 140 128 190 H150 V280 H100 V210 H72 Z"), SilPrim.Fill("M150 280 H200 V300 H150 Z"), head())
        Sil.WALK              -> listOf(SilPrim.Fill("M78 60 H128 V120 Q140 150 124 210 H118 V280 L108 320 H100 L96 280 V210 H82 Z"), head())
        // No head() here; this figure lies horizontally, with its own head circle at the left.
        Sil.LYING             -> listOf(SilPrim.Circle(30f, 170f, 24f), SilPrim.Fill("M58 148 H140 Q160 148 160 172 Q160 194 140 194 H66 Q58 194 58 172 Z"), SilPrim.Stroke("M70 194 q22 26 44 6", 9f))
        // Upper bodies
        Sil.HALF_RELAXED -> listOf(SilPrim.Circle(100f, 66f, 26f), SilPrim.Fill("M86 94 H114 V104 Q154 116 160 162 V340 H40 V162 Q46 116 86 104 Z"))
        // Head is shifted to x=110, 10 units right of the other half-body heads.
        Sil.HALF_SIDE45  -> listOf(SilPrim.Circle(110f, 66f, 26f), SilPrim.Fill("M96 94 H122 V104 Q148 120 152 164 V340 H62 V164 Q70 122 96 104 Z"))
        Sil.HALF_HAND_FACE -> listOf(SilPrim.Circle(100f, 66f, 26f), SilPrim.Fill("M84 94 H112 V104 Q150 118 156 164 V340 H44 V164 Q50 118 84 104 Z"), SilPrim.Stroke("M128 86 q16 18 6 46", 9f))
        // Still life
        Sil.FOOD_TOP -> listOf(SilPrim.Circle(100f, 100f, 60f, stroke = true, dash = true))
        // drawSilInto draws every stroked circle at width 4, and dashes it only when dash is true,
        // so this ring is solid.
        Sil.FOOD_45  -> listOf(SilPrim.Circle(100f, 120f, 70f, stroke = true))
        // Landscape grids
        Sil.LAND_H  -> listOf(SilPrim.Line(0f, 266f, 200f, 266f, 4f))
        Sil.LAND_FG -> listOf(SilPrim.Stroke("M40 340 q20 -40 40 0", 4f), SilPrim.Line(0f, 266f, 200f, 266f, 3f))
        // y=170 is half of the 340 height, so this line divides the frame into equal top and
        // bottom halves.
        Sil.LAND_SYM -> listOf(SilPrim.Line(0f, 170f, 200f, 170f, 4f))
        // A horizon at y=200, plus four L-shaped corner marks built from two 38-unit lines meeting
        // at (24,40), (176,40), (24,300) and (176,300).
        Sil.HORIZON -> listOf(
            SilPrim.Line(0f, 200f, 200f, 200f, 3f),
            SilPrim.Line(24f, 40f, 24f, 78f, 3f), SilPrim.Line(24f, 40f, 62f, 40f, 3f),
            SilPrim.Line(176f, 40f, 176f, 78f, 3f), SilPrim.Line(138f, 40f, 176f, 40f, 3f),
            SilPrim.Line(24f, 300f, 24f, 262f, 3f), SilPrim.Line(24f, 300f, 62f, 300f, 3f),
            SilPrim.Line(176f, 300f, 176f, 262f, 3f), SilPrim.Line(138f, 300f, 176f, 300f, 3f))
    }
}
