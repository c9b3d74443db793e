// Stand-in for CameraX's UseCase (CameraX, a device, is not served here): what a camera feeds once
// bound; the camera of this stand-in is set while bound.
package androidx.camera.core;

public abstract class UseCase {
    volatile Camera camera;

    void onFrame(Camera from, Frame frame) {}
}
