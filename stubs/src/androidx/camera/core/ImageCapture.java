// Stand-in for CameraX's ImageCapture (CameraX, a device, is not served here): a picture is the
// stand-in camera's current frame at full size; unbound, it reports an error.
package androidx.camera.core;

import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static abstract class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) { image.close(); }
        public void onError(ImageCaptureException exception) {}
    }

    public static class Builder {
        private int flashMode = FLASH_MODE_OFF;
        public Builder setFlashMode(int mode) { flashMode = mode; return this; }
        public ImageCapture build() {
            ImageCapture c = new ImageCapture();
            c.flashMode = flashMode;
            return c;
        }
    }

    private volatile int flashMode = FLASH_MODE_OFF;

    public int getFlashMode() { return flashMode; }
    public void setFlashMode(int mode) { flashMode = mode; }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        Camera cam = camera;
        if (cam == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a valid Camera")));
            return;
        }
        Thread t = new Thread(() -> {
            // This stub gives the YUV frame and never reads the flash mode; CameraX captures a
            // JPEG by default and fires the flash by the mode.
            ImageProxy image = cam.currentFrame().proxy(null);
            executor.execute(() -> callback.onCaptureSuccess(image));
        }, "camera-standin-capture");
        t.setDaemon(true);
        t.start();
    }
}
