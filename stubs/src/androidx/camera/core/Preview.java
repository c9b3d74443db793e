// Stand-in for CameraX's Preview (CameraX, a device, is not served here): hands each new picture of
// the stand-in camera to its surface provider (a PreviewView).
package androidx.camera.core;

import android.graphics.Bitmap;

public class Preview extends UseCase {
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    public static class Builder {
        public Preview build() { return new Preview(); }
    }

    private volatile SurfaceProvider provider;
    private Frame shown;

    public void setSurfaceProvider(SurfaceProvider provider) {
        this.provider = provider;
        shown = null;
    }

    @Override void onFrame(Camera from, Frame frame) {
        SurfaceProvider p = provider;
        if (p == null || frame == shown) return;
        shown = frame;
        p.onFrame(frame.argb);
    }
}
