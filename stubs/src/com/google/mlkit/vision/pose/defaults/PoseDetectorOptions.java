// Stand-in for ML Kit's PoseDetectorOptions (ML Kit is not served here).
package com.google.mlkit.vision.pose.defaults;

/**
 * Only records the mode; this stub's PoseDetection.getClient ignores these options, which ML Kit's
 * detector uses.
 */
public class PoseDetectorOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    private final int mode;

    private PoseDetectorOptions(int mode) { this.mode = mode; }

    public int getDetectorMode() { return mode; }

    public static class Builder {
        private int mode = STREAM_MODE;
        public Builder setDetectorMode(int mode) { this.mode = mode; return this; }
        public PoseDetectorOptions build() { return new PoseDetectorOptions(mode); }
    }
}
