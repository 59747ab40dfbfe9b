// Stand-in for androidx.camera.core.ImageCapture (CameraX camera-core): "captures" a plain grey 320x240 JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** The still-picture use case. There is no camera device, so each picture is a solid grey frame. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 4;

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /**
     * Only stored: unlike CameraX, the capture mode has no effect on the saved picture.
     */
    private final int captureMode;

    private ImageCapture(int captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * Writes the picture as a JPEG to the options' file on executor, then calls onImageSaved
     * there; onError (ERROR_FILE_IO) if the file cannot be written, or (ERROR_INVALID_CAMERA)
     * if this use case is not bound to a camera.
     */
    public void takePicture(final OutputFileOptions options, Executor executor, final OnImageSavedCallback callback) {
        final boolean bound = boundCamera() != null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!bound) {
                    callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA,
                            "Not bound to a valid Camera [" + ImageCapture.this + "]", null));
                    return;
                }
                try {
                    writeJpeg(options.file);
                } catch (IOException e) {
                    callback.onError(new ImageCaptureException(ERROR_FILE_IO,
                            "Failed to write or close the file", e));
                    return;
                }
                callback.onImageSaved(new OutputFileResults());
            }
        });
    }

    /**
     * The file always holds a 320x240 grey frame at JPEG quality 90, while CameraX saves the
     * camera's image.
     */
    private static void writeJpeg(File file) throws IOException {
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        OutputStream out = new FileOutputStream(file);
        try {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            out.close();
            frame.recycle();
        }
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MAXIMIZE_QUALITY;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode);
        }
    }

    /** Where to save a picture. */
    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** Tells that a picture was saved. */
    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
