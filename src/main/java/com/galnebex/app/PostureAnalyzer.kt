package com.galnebex.app

import android.graphics.PointF
import kotlin.math.abs

/**
 * Posture analysis from a normalized skeleton plus frame signals.
 *
 * COORDINATE FRAME: coordinates are normalized to [0,1] with origin at the
 * TOP-LEFT and y increasing DOWN. The hip (lower in the image) has a LARGER
 * y than the shoulder, the knees larger still. Values outside [0,1] mark a
 * missing landmark.
 *
 * LANDMARK INDEX MAP (same layout as the templates below):
 *   0 nose   1,2 shoulders   3,4 elbows   5,6 wrists
 *   7,8 hips   9,10 knees   11,12 ankles
 * Leg visibility (hips/knees/ankles) is the "how much body is in frame" cue.
 *
 * Rules:
 *   HALF_BODY: fewer than 2 leg joints in frame.
 *   LYING    : torso close to horizontal (small |dy| vs big |dx|).
 *   SITTING  : thigh (hip→knee) near horizontal and shin hanging down, or
 *              hips low in frame with ankles a little below them while the
 *              knee is missing or not clearly below the hip.
 *   STANDING : long vertical hip→ankle span, or knees clearly below the hip
 *              with the shin pointing down.
 *   Anything else falls back to HALF_BODY with low confidence.
 */
object PostureAnalyzer {

    /** Splits the points into x/y arrays and classifies them. */
    fun detect(pts: List<PointF>, sig: FrameSignals): PostureHit {
        // Index i of pts must be landmark i of the map above, so pts is split in order without
        // reordering.
        val xs = FloatArray(pts.size) { pts[it].x }
        val ys = FloatArray(pts.size) { pts[it].y }
        return detectCoords(xs, ys, sig)
    }

    /**
     * Bounds are inclusive, so 0 and 1 count as present, while the -1 slots of upper templates
     * count as missing.
     */
    private fun inRange(v: Float) = v in 0f..1f

    /**
     * Averages the left/right pair when both are present and falls back to one side. Returns null
     * when both are out of range or past the array end, so short arrays are allowed.
     */
    private fun avg(a: Int, b: Int, arr: FloatArray): Float? {
        val va = if (a < arr.size && inRange(arr[a])) arr[a] else null
        val vb = if (b < arr.size && inRange(arr[b])) arr[b] else null
        return when {
            va != null && vb != null -> (va + vb) / 2f
            va != null -> va
            vb != null -> vb
            else -> null
        }
    }

    /**
     * Both coordinates must be in range; xs and ys are checked separately because they may differ
     * in length.
     */
    private fun visible(xs: FloatArray, ys: FloatArray, i: Int): Boolean {
        if (i >= xs.size || i >= ys.size) return false
        return inRange(xs[i]) && inRange(ys[i])
    }

    fun detectCoords(xs: FloatArray, ys: FloatArray, sig: FrameSignals): PostureHit {
        val legIdx = intArrayOf(7, 8, 9, 10, 11, 12)
        // Counts single joints out of 6, so one visible hip and knee already gives 2 and skips
        // HALF_BODY.
        val legVis = legIdx.count { visible(xs, ys, it) }

        val hipY = avg(7, 8, ys)
        val kneeY = avg(9, 10, ys)
        val ankleY = avg(11, 12, ys)
        val shoulderY = avg(1, 2, ys)
        val hipX = avg(7, 8, xs)
        val shoulderX = avg(1, 2, xs)

        // These defaults (Δy=1, Δx=0) make the LYING rule impossible unless both shoulders and
        // hips have a value. LYING_BASE gives shoulderY .46, hipY .465 → Δy≈.005, and Δx=.34, so
        // it is classed LYING.
        val torsoDy = if (hipY != null && shoulderY != null) abs(hipY - shoulderY) else 1f
        val torsoDx = if (hipX != null && shoulderX != null) abs(hipX - shoulderX) else 0f

        // The first matching branch wins. Keep this order: the STANDING hip→ankle rule would also
        // match many seated frames.
        val (posture, conf, reason) = when {
            legVis < 2 -> Triple(Posture.HALF_BODY, 0.85f,
                L10n.t("只看到上半身（下半身可见点 %s）").format(legVis))

            // LYING — torso lies close to horizontal.
            torsoDy < 0.10f && torsoDx > 0.12f ->
                Triple(Posture.LYING, 0.80f,
                    "躯干接近水平（Δy=${"%.2f".format(torsoDy)}）")

            // SITTING (upright) — thigh horizontal AND shin roughly vertical.
            hipY != null && kneeY != null &&
                kneeY - hipY >= -0.14f && kneeY - hipY <= 0.16f &&
                (ankleY == null || ankleY - kneeY > 0.04f) ->
                Triple(Posture.SITTING, 0.86f,
                    "大腿近水平、小腿下垂（膝髋差 ${"%.2f".format(kneeY - hipY)}）")

            // SITTING / EDGE — hip low in frame, ankle a little below it, and
            // the knee missing or not clearly below the hip.
            hipY != null && ankleY != null &&
            hipY > 0.45f && ankleY - hipY >= 0.05f && ankleY - hipY <= 0.42f &&
                (kneeY == null || kneeY - hipY < 0.12f) ->
                Triple(Posture.SITTING, 0.72f,
                    L10n.t("髋低、踝在髋下（膝未检出/未明显下垂）"))

            // STANDING — full leg chain straight and vertical.
            hipY != null && ankleY != null && ankleY - hipY > 0.22f ->
                Triple(Posture.STANDING, 0.82f,
                    "髋→踝竖直跨度 ${"%.2f".format(ankleY - hipY)}")
            // The 0.12 knee drop here is the complement of the edge SITTING test (< 0.12). For
            // STAND_RELAXED, knee−hip=.20 fails both SITTING rules, and ankle−hip=.39 already
            // matches the earlier STANDING rule.
            hipY != null && kneeY != null && kneeY - hipY > 0.12f &&
                (ankleY == null || ankleY - kneeY > 0.06f) ->
                Triple(Posture.STANDING, 0.80f,
                    L10n.t("膝明显低于髋、小腿向下（踝可能未检出）"))

            else -> Triple(Posture.HALF_BODY, 0.55f,
                L10n.t("骨架信息不足，按半身处理"))
        }

        // The backdrop depends on the posture just found, because SITTING can yield SEAT.
        return PostureHit(posture, backdrop(sig, posture), conf, reason)
    }

    // --- Backdrop -----------------------------------------------------------

    private fun backdrop(sig: FrameSignals, posture: Posture): Backdrop = when {
        // Warm-coloured scene, camera tilted forward and no person detected.
        sig.warmRatio > 0.16f && sig.pitchDeg > 18f && !sig.hasPerson ->
            Backdrop.TABLE
        // A seated body in a reasonably lit frame counts as a seat backdrop.
        posture == Posture.SITTING && sig.brightness > 0.25f ->
            Backdrop.SEAT
        // Checked before INDOOR, and brightness exactly 0.55 falls through to INDOOR. A seated
        // frame with brightness above 0.25 is always SEAT.
        sig.brightness > 0.55f && sig.saturation > 0.18f -> Backdrop.OUTDOOR
        sig.brightness in 0.18f..0.55f -> Backdrop.INDOOR
        else -> Backdrop.UNKNOWN
    }

    // --- Template (unit-scale, normalized [0,1], y-down). -------------------

    fun template(p: Posture): List<PointF> = template(baseVariant(p))

    /**
     * This when covers every Posture with no else, so a new Posture value needs a branch here to
     * compile.
     */
    fun baseVariant(p: Posture): PoseVariant = when (p) {
        Posture.STANDING  -> PoseVariant.STAND_RELAXED
        Posture.SITTING   -> PoseVariant.SIT_HANDS_KNEES
        Posture.LYING     -> PoseVariant.LYING_BASE
        Posture.HALF_BODY -> PoseVariant.HALF_RELAXED
    }

    fun template(v: PoseVariant): List<PointF> {
        val g = templateCoords(v).toList()
        // Reads flat x,y pairs, so coordinate 2i,2i+1 becomes landmark i. Every template has 26
        // floats, giving 13 points.
        return (0 until g.size step 2).map { PointF(g[it], g[it + 1]) }
    }

    /**
     * SIT_HANDS_KNEES gives hipY .58, kneeY .61, ankleY .88. That is knee−hip=.03 and
     * ankle−knee=.27, so detection classes it SITTING at 0.86.
     */
    fun templateCoords(v: PoseVariant): FloatArray = when (v) {
        // Upper-body variants: only nose, shoulders, elbows and wrists are set.
        PoseVariant.HALF_RELAXED -> upper(
            .50f, .18f,
            .38f, .34f, .62f, .34f, .31f, .52f, .69f, .52f, .30f, .70f, .70f, .70f)
        PoseVariant.HALF_HAND_FACE -> upper(
            .50f, .18f,
            .38f, .34f, .62f, .34f, .30f, .52f, .67f, .45f, .29f, .70f, .57f, .25f)
        PoseVariant.HALF_SIDE45 -> upper(
            .43f, .18f,
            .39f, .34f, .57f, .31f, .33f, .51f, .55f, .48f, .38f, .64f, .46f, .62f)
        // SIT_HANDS_KNEES: seated, hands resting near the knees.
        PoseVariant.SIT_HANDS_KNEES -> full(
            .50f, .14f,
            .40f, .26f, .60f, .26f, .35f, .42f, .65f, .42f,
            .37f, .57f, .63f, .57f,
            .43f, .58f, .57f, .58f, .30f, .61f, .70f, .61f,
            .31f, .88f, .69f, .88f)
        // SIT_HANDS_TABLE: seated, wrists raised to table height.
        PoseVariant.SIT_HANDS_TABLE -> full(
            .50f, .14f,
            .40f, .26f, .60f, .26f, .30f, .40f, .70f, .40f,
            .33f, .50f, .67f, .50f,
            .43f, .58f, .57f, .58f, .30f, .61f, .70f, .61f,
            .31f, .88f, .69f, .88f)
        // SIT_TURN_BACK: seated body with the head turned to one side.
        PoseVariant.SIT_TURN_BACK -> full(
            .58f, .13f,
            .42f, .26f, .58f, .26f, .35f, .42f, .65f, .42f,
            .37f, .57f, .63f, .57f,
            .43f, .58f, .57f, .58f, .30f, .61f, .70f, .61f,
            .31f, .88f, .69f, .88f)
        // SIT_HOLD_CUP: seated, both wrists raised in front of the chest.
        PoseVariant.SIT_HOLD_CUP -> full(
            .50f, .14f,
            .40f, .26f, .60f, .26f, .33f, .46f, .67f, .46f,
            .45f, .38f, .55f, .38f,
            .43f, .58f, .57f, .58f, .30f, .61f, .70f, .61f,
            .31f, .88f, .69f, .88f)
        // LYING_BASE: body lying horizontally, head on the left.
        PoseVariant.LYING_BASE -> full(
            .16f, .46f, .29f, .40f, .29f, .52f, .42f, .38f, .42f, .55f,
            .55f, .36f, .55f, .57f, .63f, .40f, .63f, .53f,
            .80f, .39f, .80f, .54f, .94f, .38f, .94f, .55f)
        // LYING_LOOK: same as LYING_BASE with the nose moved up.
        PoseVariant.LYING_LOOK -> full(
            .15f, .41f, .29f, .40f, .29f, .52f, .42f, .38f, .42f, .55f,
            .55f, .36f, .55f, .57f, .63f, .40f, .63f, .53f,
            .80f, .39f, .80f, .54f, .94f, .38f, .94f, .55f)
        // LYING_CHEEK: same as LYING_BASE with one arm raised toward the head.
        PoseVariant.LYING_CHEEK -> full(
            .16f, .46f, .29f, .40f, .29f, .52f, .36f, .30f, .42f, .55f,
            .22f, .40f, .55f, .57f, .63f, .40f, .63f, .53f,
            .80f, .39f, .80f, .54f, .94f, .38f, .94f, .55f)
        // LYING_PROPPED: lying with the upper body raised.
        PoseVariant.LYING_PROPPED -> full(
            .26f, .30f, .38f, .32f, .39f, .44f,
            .40f, .58f, .52f, .52f, .42f, .70f, .62f, .56f,
            .68f, .52f, .69f, .62f, .84f, .56f, .85f, .66f,
            .96f, .58f, .97f, .68f)
        // STAND_RELAXED: upright, arms hanging at the sides.
        PoseVariant.STAND_RELAXED -> full(
            .50f,.10f, .40f,.22f,.60f,.22f, .34f,.38f,.66f,.38f, .32f,.54f,.68f,.54f,
                       .43f,.56f,.57f,.56f, .42f,.76f,.58f,.76f, .41f,.95f,.59f,.95f)
        // STAND_SIDE45: upright, body turned partly to the side.
        PoseVariant.STAND_SIDE45 -> full(
            .45f,.10f, .42f,.22f,.58f,.21f, .36f,.38f,.58f,.38f, .44f,.52f,.50f,.53f,
                       .45f,.56f,.55f,.56f, .44f,.76f,.56f,.76f, .43f,.95f,.57f,.95f)
        // STAND_STAGGER: upright with the feet staggered.
        PoseVariant.STAND_STAGGER -> full(
            .50f,.10f, .40f,.22f,.60f,.22f, .33f,.42f,.66f,.38f, .44f,.52f,.68f,.54f,
                       .46f,.56f,.54f,.56f, .42f,.76f,.58f,.73f, .40f,.95f,.62f,.90f)
    }

    /** Upper-body template; hip, knee and ankle slots are set to -1 (missing). */
    private fun upper(
        nX: Float, nY: Float,
        lsX: Float, lsY: Float, rsX: Float, rsY: Float,
        leX: Float, leY: Float, reX: Float, reY: Float,
        lwX: Float, lwY: Float, rwX: Float, rwY: Float
    ) = FloatArray(26).also {
        it[0] = nX;  it[1] = nY;  it[2] = lsX; it[3] = lsY
        it[4] = rsX; it[5] = rsY; it[6] = leX; it[7] = leY
        it[8] = reX; it[9] = reY; it[10] = lwX; it[11] = lwY
        it[12] = rwX; it[13] = rwY
        // Slots 14..25 are hips, knees and ankles. With -1 they all fail visible(), so an upper
        // template gives legVis=0 and is read as HALF_BODY.
        for (k in 14..25) it[k] = -1f
    }

    private fun full(
        nX: Float, nY: Float,
        lsX: Float, lsY: Float, rsX: Float, rsY: Float,
        leX: Float, leY: Float, reX: Float, reY: Float,
        lwX: Float, lwY: Float, rwX: Float, rwY: Float,
        lhX: Float, lhY: Float, rhX: Float, rhY: Float,
        lkX: Float, lkY: Float, rkX: Float, rkY: Float,
        laX: Float, laY: Float, raX: Float, raY: Float
    ): FloatArray = floatArrayOf(
        nX, nY, lsX, lsY, rsX, rsY, leX, leY, reX, reY, lwX, lwY, rwX, rwY,
        lhX, lhY, rhX, rhY, lkX, lkY, rkX, rkY, laX, laY, raX, raY
    )
}
