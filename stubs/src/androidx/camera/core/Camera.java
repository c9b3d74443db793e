// Stand-in for CameraX's Camera (CameraX, a device, is not served here). Its picture is the image
// file that the system property camera.picture names (a plain grey 640x480 frame when none), at
// that file's size; zoom crops the centre and scales it back to that size. While running it hands
// a frame to the bound use cases about ten times a second.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
    static final long FRAME_MS = 100;
    public static final float MAX_ZOOM = 8f;

    private final CameraSelector selector;
    final List<UseCase> useCases = new CopyOnWriteArrayList<>();
    private final CameraControl control = new CameraControl(this);
    private volatile float zoom = 1f;
    private Frame frame;
    private float frameZoom = -1f;
    private static volatile float lastFrameZoom = 1f;
    private Thread loop;

    public Camera(CameraSelector selector) { this.selector = selector; }

    public CameraControl getCameraControl() { return control; }
    public CameraSelector getSelector() { return selector; }

    void setZoom(float ratio) { zoom = Math.max(1f, Math.min(MAX_ZOOM, ratio)); }
    public float getZoom() { return zoom; }
    /** The zoom of the frame handed out last, for the pose stand-in to see the same crop. */
    public static float lastFrameZoom() { return lastFrameZoom; }

    /** The part of a w x h picture that zoom z shows: its centre, 1/z of each side. */
    public static Rect centreCrop(int w, int h, float z) {
        int cw = Math.max(1, Math.round(w / z)), ch = Math.max(1, Math.round(h / z));
        return new Rect((w - cw) / 2, (h - ch) / 2, (w - cw) / 2 + cw, (h - ch) / 2 + ch);
    }

    /** The picture as the lens sees it now. */
    synchronized Frame currentFrame() {
        if (frame == null || frameZoom != zoom) {
            Bitmap pic = picture();
            float z = zoom;
            if (z > 1f) {
                int w = pic.getWidth(), h = pic.getHeight();
                Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                new Canvas(out).drawBitmap(pic, centreCrop(w, h, z), new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
                pic = out;
            }
            frame = new Frame(pic);
            frameZoom = z;
        }
        lastFrameZoom = frameZoom;
        return frame;
    }

    private static Bitmap picture() {
        String path = System.getProperty("camera.picture");
        if (path != null && !path.isEmpty()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = null;
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
                b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            } catch (java.io.IOException ignored) {
            }
            if (b != null) return b.getConfig() == Bitmap.Config.ARGB_8888 ? b : b.copy(Bitmap.Config.ARGB_8888, false);
        }
        Bitmap grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        return grey;
    }

    synchronized void start() {
        if (loop != null) return;
        loop = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Frame f = currentFrame();
                    for (UseCase uc : useCases) uc.onFrame(this, f);
                    Thread.sleep(FRAME_MS);
                }
            } catch (InterruptedException ignored) {
            }
        }, "camera-standin");
        loop.setDaemon(true);
        loop.start();
    }

    synchronized void stop() {
        if (loop != null) loop.interrupt();
        loop = null;
    }

    /** Lets ProcessCameraProvider start and stop it with its lifecycle. */
    public void setRunning(boolean on) { if (on) start(); else stop(); }

    public void attach(UseCase uc) { uc.camera = this; useCases.add(uc); }

    public void detachAll() {
        stop();
        for (UseCase uc : useCases) uc.camera = null;
        useCases.clear();
    }
}
