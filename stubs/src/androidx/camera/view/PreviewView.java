// Stand-in for CameraX's PreviewView (CameraX, a device, is not served here): draws the stand-in
// camera's picture scaled to fill the view, centred (FILL_CENTER), under its children.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private volatile Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Preview.SurfaceProvider surfaceProvider = f -> {
        frame = f;
        postInvalidate();
    };

    public PreviewView(Context context) { this(context, null); }
    public PreviewView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

    /** The picture last shown, or null. */
    public Bitmap getBitmap() {
        Bitmap f = frame;
        // This stub copies the whole camera frame at its own size; CameraX's PreviewView gives the
        // content as displayed, at the view's size and crop.
        return f == null ? null : f.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap f = frame;
        if (f == null || getWidth() == 0 || getHeight() == 0) return;
        float s = Math.max(getWidth() / (float) f.getWidth(), getHeight() / (float) f.getHeight());
        float w = f.getWidth() * s, h = f.getHeight() * s;
        float l = (getWidth() - w) / 2f, t = (getHeight() - h) / 2f;
        canvas.drawBitmap(f, null, new RectF(l, t, l + w, t + h), paint);
    }
}
