// Stand-in for ML Kit's selfie segmentation (ML Kit is not served here): its client answers that
// segmentation is unavailable, so callers take their own path (CutoutEngine's classical cut-out).
package com.google.mlkit.vision.segmentation;

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public final class Segmentation {
    private Segmentation() {}

    public static Segmenter getClient(SelfieSegmenterOptions options) {
        return new Segmenter();
    }
}
