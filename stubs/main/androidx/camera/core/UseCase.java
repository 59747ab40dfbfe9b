// Stand-in for androidx.camera.core.UseCase (CameraX camera-core).
package androidx.camera.core;

/** Something a camera is bound to do (preview, capture); bound and unbound by ProcessCameraProvider. */
public abstract class UseCase {
    private CameraSelector camera;

    UseCase() {
    }

    /** For ProcessCameraProvider: binds this use case to the camera that selector picks. */
    public final void bindTo(CameraSelector selector) {
        camera = selector;
    }

    /** For ProcessCameraProvider. */
    public final void unbind() {
        camera = null;
    }

    /** The camera this use case is bound to, or null when unbound. */
    final CameraSelector boundCamera() {
        return camera;
    }
}
