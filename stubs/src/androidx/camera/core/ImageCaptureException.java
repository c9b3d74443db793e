// Stand-in for CameraX's ImageCaptureException (CameraX, a device, is not served here).
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message) { super(message); }
}
