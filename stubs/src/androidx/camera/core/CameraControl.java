// Stand-in for CameraX's CameraControl (CameraX, a device, is not served here): zoom crops the
// stand-in camera's picture; the torch has no light to switch.
package androidx.camera.core;

public class CameraControl {
    private final Camera camera;

    CameraControl(Camera camera) { this.camera = camera; }

    public CameraFuture<Void> setZoomRatio(float ratio) {
        camera.setZoom(ratio);
        return CameraFuture.done(null);
    }

    public CameraFuture<Void> enableTorch(boolean on) { return CameraFuture.done(null); }
}
