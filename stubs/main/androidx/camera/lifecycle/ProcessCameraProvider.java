// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX camera-lifecycle).
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** Binds use cases to a (pretend) camera for as long as a lifecycle owner is not destroyed. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Each bound use case and the lifecycle owner it is bound for. */
    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final LifecycleEventObserver unbindOnDestroy = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event != Lifecycle.Event.ON_DESTROY) {
                return;
            }
            Iterator<Map.Entry<UseCase, LifecycleOwner>> it = bound.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UseCase, LifecycleOwner> entry = it.next();
                if (entry.getValue() == source) {
                    entry.getKey().unbind();
                    it.remove();
                }
            }
            source.getLifecycle().removeObserver(this);
        }
    };

    private ProcessCameraProvider() {
    }

    /** A future that is already done with the process-wide provider. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Returns a future that is already done with the shared instance and ignores context,
        // whereas the real provider's future completes only after CameraX has initialized.
        return new DoneFuture<>(INSTANCE);
    }

    public void unbindAll() {
        checkMainThread();
        for (UseCase useCase : bound.keySet()) {
            useCase.unbind();
        }
        bound.clear();
    }

    /** The use cases stay bound until unbindAll() or until owner's lifecycle is destroyed. */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        checkMainThread();
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create LifecycleCamera with destroyed lifecycle.");
        }
        for (UseCase useCase : useCases) {
            LifecycleOwner current = bound.get(useCase);
            if (current != null && current != owner) {
                throw new IllegalStateException("Use case " + useCase + " already bound to a different lifecycle.");
            }
        }
        // Use cases are bound at once whatever the owner's state, with no check that any camera
        // matches the selector; the real method returns a Camera, which opens only while the owner
        // is started.
        for (UseCase useCase : useCases) {
            useCase.bindTo(cameraSelector);
            bound.put(useCase, owner);
        }
        owner.getLifecycle().addObserver(unbindOnDestroy);
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }

    /** A ListenableFuture that already holds its value. */
    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
