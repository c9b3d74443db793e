// Stand-in for ML Kit's Pose (ML Kit is not served here): the landmarks found in one picture, none
// when no person was found.
package com.google.mlkit.vision.pose;

import java.util.Collections;
import java.util.List;

public class Pose {
    private final List<PoseLandmark> landmarks;

    Pose(List<PoseLandmark> landmarks) { this.landmarks = Collections.unmodifiableList(landmarks); }

    public List<PoseLandmark> getAllPoseLandmarks() { return landmarks; }

    public PoseLandmark getPoseLandmark(int type) {
        for (PoseLandmark l : landmarks) if (l.getLandmarkType() == type) return l;
        return null;
    }
}
