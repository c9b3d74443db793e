// Stand-in for ML Kit's segmenter (ML Kit is not served here): every request fails as unavailable.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class Segmenter {
    Segmenter() {}

    public Task<SegmentationMask> process(InputImage image) {
        return Tasks.forException(new IllegalStateException("ML Kit selfie segmentation is unavailable"));
    }
}
