// Stand-in for ML Kit's PoseDetection (ML Kit is not served here): hands out the stand-in detector.
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

public final class PoseDetection {
    private PoseDetection() {}

    public static PoseDetector getClient(PoseDetectorOptions options) { return new PoseDetector(); }
}
