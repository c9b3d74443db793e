// Stand-in for CameraX's CameraControl (CameraX, a device, is not served here): zoom crops the
// stand-in camera's picture; the torch has no light to switch.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class CameraControl {
    private final Camera camera;

    CameraControl(Camera camera) { this.camera = camera; }

    public ListenableFuture<Void> setZoomRatio(float ratio) {
        camera.setZoom(ratio);
        return Futures.immediateFuture(null);
    }

    public ListenableFuture<Void> enableTorch(boolean on) { return Futures.immediateFuture(null); }
}
