// Stand-in for CameraX's ImageAnalysis (CameraX, a device, is not served here): hands the stand-in
// camera's frames to the analyzer on its executor, a new one only after the last one was closed
// (keep only latest).
package androidx.camera.core;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static class Builder {
        public Builder setBackpressureStrategy(int strategy) { return this; }
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile boolean busy;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() { analyzer = null; }

    @Override void onFrame(Camera from, Frame frame) {
        Analyzer a = analyzer;
        Executor e = executor;
        if (a == null || e == null || busy) return;
        busy = true;
        ImageProxy proxy = frame.proxy(() -> busy = false);
        e.execute(() -> a.analyze(proxy));
    }
}
