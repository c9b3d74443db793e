// Stand-in for CameraX's ImageInfo (CameraX, a device, is not served here).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
