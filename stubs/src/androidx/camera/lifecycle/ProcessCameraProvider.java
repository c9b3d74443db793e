// Stand-in for CameraX's ProcessCameraProvider (CameraX, a device, is not served here): binds use
// cases to one stand-in Camera, which runs while the lifecycle is started.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private Camera camera;
    private LifecycleOwner owner;
    private LifecycleEventObserver observer;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCase... useCases) {
        // Each bind drops every earlier binding in this stub; CameraX keeps use cases bound
        // earlier and adds these to them.
        unbindAll();
        Camera cam = new Camera(selector);
        for (UseCase uc : useCases) cam.attach(uc);
        camera = cam;
        owner = lifecycleOwner;
        observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_START) cam.setRunning(true);
            else if (event == Lifecycle.Event.ON_STOP) cam.setRunning(false);
            else if (event == Lifecycle.Event.ON_DESTROY) unbindAll();
        };
        lifecycleOwner.getLifecycle().addObserver(observer);
        if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) cam.setRunning(true);
        return cam;
    }

    public synchronized void unbindAll() {
        if (camera != null) camera.detachAll();
        if (owner != null && observer != null) owner.getLifecycle().removeObserver(observer);
        camera = null; owner = null; observer = null;
    }
}
