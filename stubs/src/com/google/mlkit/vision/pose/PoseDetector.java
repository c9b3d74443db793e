// Stand-in for ML Kit's pose detector (ML Kit is not served here). It finds no person by itself:
// it reports, for the stand-in camera's picture, the landmarks that a person wrote in the file
// named by the system property pose.landmarks, a JSON object of landmark name -> [x, y] (or
// [x, y, inFrameLikelihood]) in the pixels of the picture named by camera.picture, e.g.
// {"NOSE": [320, 80], "LEFT_SHOULDER": [360, 150]}. The points follow the camera stand-in's zoom
// (its centre crop) and are scaled to the size of the image handed in; a point outside it gets likelihood 0.1, one inside 0.99. No file: a pose with no
// landmarks, as for a picture without a person.
package com.google.mlkit.vision.pose;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PoseDetector implements AutoCloseable {
    PoseDetector() {}

    public Task<Pose> process(InputImage image) {
        try {
            return Tasks.forResult(detect(image));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Pose detect(InputImage image) throws Exception {
        List<PoseLandmark> out = new ArrayList<>();
        String path = System.getProperty("pose.landmarks");
        if (path == null || path.isEmpty() || !new File(path).isFile()) return new Pose(out);
        float sx = 1f, sy = 1f, ox = 0f, oy = 0f;
        String pic = System.getProperty("camera.picture");
        if (pic != null && !pic.isEmpty() && new File(pic).isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            byte[] bytes = Files.readAllBytes(new File(pic).toPath());
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            if (o.outWidth > 0 && o.outHeight > 0) {
                // the same centre crop as androidx.camera.core.Camera's zoom
                android.graphics.Rect crop = androidx.camera.core.Camera.centreCrop(o.outWidth, o.outHeight, androidx.camera.core.Camera.lastFrameZoom());
                ox = crop.left; oy = crop.top;
                sx = image.getWidth() / (float) crop.width();
                sy = image.getHeight() / (float) crop.height();
            }
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            int type = PoseLandmark.typeOf(name);
            if (type < 0) continue;
            JSONArray a = json.getJSONArray(name);
            float x = ((float) a.getDouble(0) - ox) * sx, y = ((float) a.getDouble(1) - oy) * sy;
            boolean inside = x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
            float like = a.length() > 2 ? (float) a.getDouble(2) : (inside ? 0.99f : 0.1f);
            out.add(new PoseLandmark(type, new PointF(x, y), like));
        }
        return new Pose(out);
    }

    @Override public void close() {}
}
