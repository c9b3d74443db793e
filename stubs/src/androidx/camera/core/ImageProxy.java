// Stand-in for CameraX's ImageProxy (CameraX, a device, is not served here): one YUV_420_888 frame
// of the stand-in camera, three planes (Y, U, V), upright (rotation 0).
package androidx.camera.core;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        ByteBuffer getBuffer();
        int getRowStride();
        int getPixelStride();
    }

    PlaneProxy[] getPlanes();
    int getWidth();
    int getHeight();
    ImageInfo getImageInfo();
    /** A new ARGB_8888 bitmap of the frame; the caller owns it. */
    Bitmap toBitmap();
    @Override void close();
}
