// Stand-in for CameraX's ExtensionsManager (CameraX, a device, is not served here): the stand-in
// camera has no vendor extensions library, so no mode is available.
package androidx.camera.extensions;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ExtensionsManager {
    public static ListenableFuture<ExtensionsManager> getInstanceAsync(Context context, ProcessCameraProvider provider) {
        return Futures.immediateFuture(new ExtensionsManager());
    }

    public boolean isExtensionAvailable(CameraSelector selector, int mode) { return false; }
}
