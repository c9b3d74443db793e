// Stand-in for the ListenableFuture that CameraX hands back (CameraX is not served here): a
// CompletableFuture that also runs listeners on an executor once it is done.
package androidx.camera.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class CameraFuture<T> extends CompletableFuture<T> {
    public static <T> CameraFuture<T> done(T value) {
        CameraFuture<T> f = new CameraFuture<>();
        f.complete(value);
        return f;
    }

    public void addListener(Runnable listener, Executor executor) {
        whenComplete((v, t) -> executor.execute(listener));
    }
}
