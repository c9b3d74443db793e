// Stand-in for ML Kit's PoseLandmark (ML Kit is not served here): one body point of a Pose, in the
// pixels of the picture handed to the detector.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

public class PoseLandmark {
    public static final int NOSE = 0;
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_ELBOW = 13;
    public static final int RIGHT_ELBOW = 14;
    public static final int LEFT_WRIST = 15;
    public static final int RIGHT_WRIST = 16;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;
    public static final int LEFT_KNEE = 25;
    public static final int RIGHT_KNEE = 26;
    public static final int LEFT_ANKLE = 27;
    public static final int RIGHT_ANKLE = 28;

    /** The names a landmarks file uses, mapped to the types above. */
    static int typeOf(String name) {
        try {
            return PoseLandmark.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    private final int type;
    private final PointF position;
    private final float inFrameLikelihood;

    PoseLandmark(int type, PointF position, float inFrameLikelihood) {
        this.type = type;
        this.position = position;
        this.inFrameLikelihood = inFrameLikelihood;
    }

    public int getLandmarkType() { return type; }
    public PointF getPosition() { return position; }
    public float getInFrameLikelihood() { return inFrameLikelihood; }
}
