// Part of the CameraX stand-in (CameraX, a device, is not served here): one picture of the
// stand-in camera in ARGB and in YUV 4:2:0, and the ImageProxy views over it.
package androidx.camera.core;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

final class Frame {
    final Bitmap argb;
    final int width, height;
    private final byte[] y, u, v;
    private final int cw;

    Frame(Bitmap src) {
        argb = src;
        width = src.getWidth(); height = src.getHeight();
        cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        int[] px = new int[width * height];
        src.getPixels(px, 0, width, 0, 0, width, height);
        y = new byte[width * height];
        u = new byte[cw * ch];
        v = new byte[cw * ch];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            y[i] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
        }
        // chroma of each 2x2 block, from its top-left pixel
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int c = px[(cy * 2) * width + cx * 2];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                u[cy * cw + cx] = (byte) clamp(Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128));
                v[cy * cw + cx] = (byte) clamp(Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128));
            }
        }
    }

    private static int clamp(int x) { return x < 0 ? 0 : (x > 255 ? 255 : x); }

    ImageProxy proxy(Runnable onClose) {
        return new ImageProxy() {
            private final PlaneProxy[] planes = {
                plane(y, width), plane(u, cw), plane(v, cw)
            };
            private boolean closed;
            @Override public PlaneProxy[] getPlanes() { return planes; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            // Rotation is always 0 in this stub; CameraX reports the rotation each frame needs to
            // be upright, which follows the sensor and the target rotation.
            @Override public ImageInfo getImageInfo() { return () -> 0; }
            @Override public Bitmap toBitmap() { return argb.copy(Bitmap.Config.ARGB_8888, true); }
            @Override public synchronized void close() {
                if (closed) return;
                closed = true;
                if (onClose != null) onClose.run();
            }
        };
    }

    private static ImageProxy.PlaneProxy plane(byte[] data, int rowStride) {
        ByteBuffer buf = ByteBuffer.wrap(data).asReadOnlyBuffer();
        return new ImageProxy.PlaneProxy() {
            @Override public ByteBuffer getBuffer() { return buf.duplicate(); }
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
        };
    }
}
