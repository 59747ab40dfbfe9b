/*
 * Shows a live camera preview and saves one still photo as a timestamped JPEG, then hands its path
 * back to the caller. onCreate reads the requested lens from the "LENS_TYPE" extra, picks the
 * output folder and starts fetching the camera provider. onResume posts bindCameraUseCases to the
 * preview view, and once the provider future completes that method binds preview and capture to
 * this activity's lifecycle. A tap on the capture button writes the file on a single background
 * thread. On success, control hops back to the UI thread, which sets RESULT_OK with the
 * "file_path" extra and finishes.
 */
package com.weldaria.ninja.activity

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.weldaria.ninja.R
import com.weldaria.ninja.util.AppUtils
import kotlinx.android.synthetic.main.activity_image_capture.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

class ImageCaptureActivity : AppCompatActivity() {
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var imagePreview: Preview
    private lateinit var imageCapture: ImageCapture
    /**
     * Starts as the back lens; onCreate may replace it before the first bind in onResume.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private lateinit var outputDirectory: File
    /**
     * takePicture callbacks run on this one thread, so any UI work inside them is posted back to
     * previewView.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    private fun bindCameraUseCases() {

        val previewBuilder = Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .setTargetRotation(previewView.display.rotation)

        imagePreview = previewBuilder.build()
        imagePreview.setSurfaceProvider(previewView.surfaceProvider)

        val imageCaptureBuilder = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        imageCapture = imageCaptureBuilder.build()

        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // The listener runs on the main thread when the provider is ready, or at once if the
        // future has already completed.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // Unbinding first means each onResume replaces the previous preview and capture with
            // fresh ones instead of binding a second set.
            cameraProvider.unbindAll()

            cameraProvider.bindToLifecycle(this, cameraSelector, imagePreview, imageCapture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun capturePhoto() {
        // The file name is the current time to the millisecond in the given pattern, plus ".jpg".
        val photoFile = createTimestampFile(outputDirectory, "yyyy-MM-dd-HH-mm-ss-SSS", ".jpg")
        val outputFileOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        imageCapture.takePicture(outputFileOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    AppUtils.log("Photo capture failed:", exc.message.toString())
                    // The user is told, and can try again.
                    previewView.post {
                        AppUtils.showToast(this@ImageCaptureActivity, getString(R.string.something_went_wrong))
                    }
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults){
                    AppUtils.log("Photo capture succeeded:", "${photoFile.absolutePath} Path");
                    previewView.post {
                        val resultIntent = Intent()
                        resultIntent.putExtra("file_path",photoFile.absolutePath)
                        setResult(RESULT_OK,resultIntent)
                        finish()
                    }
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_capture)
        if(intent!=null) {
            // A missing extra counts as back; any other value, front or external, selects the
            // front lens.
            var cameraType = intent.getIntExtra("LENS_TYPE", CameraCharacteristics.LENS_FACING_BACK);
            lensFacing =
                if(cameraType==CameraCharacteristics.LENS_FACING_BACK) CameraSelector.LENS_FACING_BACK
                else CameraSelector.LENS_FACING_FRONT
        }
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        outputDirectory = OutputFileHelper.getOutputDirectory(this)
        captureButton.setOnClickListener {
            capturePhoto()
        }
    }

    companion object OutputFileHelper {
        /**
         * Prefers an app-named folder inside the first external media directory, creating it when
         * needed; falls back to internal filesDir when no media directory exists or the folder
         * could not be made.
         */
        fun getOutputDirectory(context: Context): File {
            val appContext = context.applicationContext
            val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
                File(it, appContext.resources.getString(R.string.app_name)).apply { mkdirs() }
            }
            return if (mediaDir != null && mediaDir.exists()) mediaDir else appContext.filesDir
        }

        fun createTimestampFile(baseFolder: File, format: String, extension: String) =
            File(baseFolder, SimpleDateFormat(format, Locale.US).format(System.currentTimeMillis()) + extension)
    }

    /**
     * shutdown lets a save that is already queued finish but rejects new tasks, so capturePhoto
     * must not run after this.
     */
    override fun onDestroy() {
        // The capture thread ends with the screen.
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        previewView.post { bindCameraUseCases() }
    }
}
