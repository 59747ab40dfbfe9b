/*
 * Lets a user photograph a pamphlet and upload it through BookingViewModel, together with the
 * device's latest location fix. onCreate checks the location permission and GPS, then starts
 * location updates that keep overwriting latitude and longitude, and registers observers that
 * close the progress dialog and report the upload result. Tapping the image opens the camera: the
 * system camera below Lollipop, ImageCaptureActivity otherwise. onActivityResult decodes the photo
 * at screen size, shows it and keeps its file in imagePath. Tapping upload sends that image as the
 * multipart part picFile with lat, lon and type parts, and onDestroy stops the location updates.
 */
package com.weldaria.ninja.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.ArrayMap
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.weldaria.ninja.R
import com.weldaria.ninja.model.ApiResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.ImageUtils
import com.weldaria.ninja.util.NetworkUtils
import com.weldaria.ninja.util.PermissionUtils
import com.weldaria.ninja.util.ProgressDialogHelper
import com.weldaria.ninja.viewmodel.BookingViewModel

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.properties.Delegates

class UploadPamphletActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Request codes that tag the activity's requests; cameraRequestCode is the one
     * onActivityResult matches.
     */
    private val locationRequestCode: Int = 102
    private val permissionRequestCode: Int = 103
    private val cameraRequestCode: Int = 105
    /**
     * Path of the photo to upload. launchCamera first sets it to a bare timestamped file name,
     * then to the absolute path the camera writes to. After ImageCaptureActivity returns, it
     * becomes the path ImageUtils.saveBitmap reported. It stays null until a photo is taken, which
     * onClick checks from Lollipop on.
     */
    private var imagePath: String? = null
    private var imageUri: Uri? = null
    /**
     * Screen size in pixels, assigned at the end of onCreate and used as the target size when
     * decoding photos. The notNull delegate throws IllegalStateException on a read before that
     * assignment; the click and result callbacks that read these fields run only after onCreate
     * has returned.
     */
    private var reqHeight: Int by Delegates.notNull()
    private var reqWidth: Int by Delegates.notNull()

    /**
     * Latest fix as decimal strings, written by the location callback. Both stay null until the
     * first fix arrives, and uploadFile treats that as not ready.
     */
    private var latitude: String? = null
    private var longitude: String? = null
    /**
     * Kept so that onDestroy removes exactly the callback that requestLocationUpdates registered.
     */
    private var locationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null

    private lateinit var homeViewModel: BookingViewModel
    private var progressDialogHelper: ProgressDialogHelper? = null


    /**
     * Asks the system camera to write a full-size JPEG named after the current time in
     * milliseconds. Does nothing if no installed app handles the capture intent.
     */
    private fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            imagePath = "${System.currentTimeMillis()}.jpg"
            val photoFile: File =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)    // below android 10
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        imagePath
                    )
                else
                    File(getExternalFilesDir("img"), imagePath)

            // Replaced by the absolute path so that onActivityResult and onClick decode the same
            // file the camera wrote.
            imagePath = photoFile.absolutePath

            // A plain file URI is used at or below Lollipop. Later versions get a content URI from
            // FileProvider, whose authority is the package name plus ".fileprovider" and has to
            // match a provider the app declares.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                imageUri = Uri.fromFile(photoFile)
            else
                imageUri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".fileprovider",
                    photoFile
                )
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // These flags let the camera app read and write the URI that belongs to this app.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(takePictureIntent, cameraRequestCode)
        }
    }
    /**
     * Returns true only when fine location is granted. Otherwise it shows the permission dialog
     * and returns false; both buttons on that dialog close this screen.
     */
    private fun checkLocationPermission() : Boolean{
        return if(ContextCompat.checkSelfPermission(
                this@UploadPamphletActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ){
            showPermissionDialog(this@UploadPamphletActivity)
            return false
        } else
            return true
    }

    /**
     * Both observers close the progress dialog opened by uploadFile or compressAndUpload. Any
     * error code shows a generic toast. A response whose status is true closes the screen;
     * otherwise its message is shown and the user can try again.
     */
    private fun observeViewModel() {
        homeViewModel.errorCode.observe(this, object : Observer<Int> {
            override fun onChanged(errorCode: Int?) {
                progressDialogHelper?.dismiss()
                AppUtils.showToast(this@UploadPamphletActivity, "Something went wrong")
            }
        })


        homeViewModel.receiptResponse.observe(this, object : Observer<ApiResponse> {
            override fun onChanged(apiResponse: ApiResponse?) {
                progressDialogHelper?.dismiss()

                if (apiResponse!!.status) {
                    AppUtils.showToast(this@UploadPamphletActivity, "Uploaded Successfully")
                    finish()

                } else
                    AppUtils.showToast(this@UploadPamphletActivity, apiResponse.message)


            }
        })


    }

    /**
     * Proceeds only when PermissionUtils.hasPermissions passes; otherwise it requests permissions
     * under permissionRequestCode and opens nothing. From Lollipop on, ImageCaptureActivity takes
     * the photo with the back lens, and onActivityResult reads its "file_path" extra.
     */
    private fun openCamera(requestCode: Int) {
        if (PermissionUtils.hasPermissions(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                launchCamera()
            } else {

                val intent = Intent(this, ImageCaptureActivity::class.java)
                intent.putExtra("LENS_TYPE", CameraCharacteristics.LENS_FACING_BACK)
                startActivityForResult(intent, requestCode)

            }
        } else PermissionUtils.requestPermissions(this, permissionRequestCode)

    }

    private fun setClickListeners() {
        findViewById<Button>(R.id.btnUpload).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAddVehicleImage).setOnClickListener(this)

    }

    /**
     * Asks the fused provider for high-accuracy fixes at a 2000 ms interval and at most every 2000
     * ms. Callbacks arrive on the looper of the calling thread, which is the main thread when
     * called from onCreate. Each batch is walked in order, so the last location in it wins.
     */
    private fun requestLocationUpdates() {

        val client = LocationServices.getFusedLocationProviderClient(this)
        locationClient = client
        var request: LocationRequest = LocationRequest()

        request.setInterval(2000)
        request.setFastestInterval(2000)
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        client.requestLocationUpdates(request, object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                val locations: List<Location> = locationResult.locations
                for (location in locations) {
                    latitude = location.latitude.toString()
                    longitude = location.longitude.toString()
                }
            }

        }.also { locationCallback = it }, Looper.myLooper())

    }

    /**
     * The dialog cannot be cancelled, so the user has to pick a button. Cancel closes this screen.
     * Go to settings opens the system location settings and also closes this screen, so location
     * is never requested from it.
     */
    private fun showGpsDialog(activity: AppCompatActivity) {

        var dialog: Dialog = MaterialAlertDialogBuilder(activity)
            .setView(R.layout.layout_generic_alert_dialog)
            .create()

        if (dialog.window == null) {
            throw NullPointerException()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()


        // The title and text views are looked up only after show(), because the dialog's content
        // views exist only from then on.
        dialog.findViewById<TextView>(R.id.tvTitle)?.text = "GPS Required"
        dialog.findViewById<TextView>(R.id.tvDescription)?.text =
            "GPS is required to capture your location"



        // Both buttons are required; if the layout lacks one, the NullPointerException ends the
        // setup here.
        val btnNeg = dialog.findViewById<Button>(R.id.btnNegative) ?: throw NullPointerException()
        btnNeg.setText(R.string.action_cancel)
        val btnPos = dialog.findViewById<Button>(R.id.btnPositive) ?: throw NullPointerException()
        btnPos.setText(R.string.go_to_setting)

        dialog.findViewById<View>(R.id.btnNegative)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                finish()

            }
        })

        dialog.findViewById<View>(R.id.btnPositive)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                finish()

            }
        })
    }

    /**
     * Same layout and flow as showGpsDialog, but the positive button opens this app's details page
     * in system settings, addressed by a package: URI built from the package name.
     */
    private fun showPermissionDialog(activity: AppCompatActivity) {

        var dialog: Dialog = MaterialAlertDialogBuilder(activity)
            .setView(R.layout.layout_generic_alert_dialog)
            .create()

        if (dialog.window == null) {
            throw NullPointerException()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()


        dialog.findViewById<TextView>(R.id.tvTitle)?.text = "Permissions Required"
        dialog.findViewById<TextView>(R.id.tvDescription)?.text =
            "Permissions are required to capture your location and image"



        val btnNeg = dialog.findViewById<Button>(R.id.btnNegative) ?: throw NullPointerException()
        btnNeg.setText(R.string.action_cancel)
        val btnPos = dialog.findViewById<Button>(R.id.btnPositive) ?: throw NullPointerException()
        btnPos.setText(R.string.go_to_setting)

        dialog.findViewById<View>(R.id.btnNegative)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                finish()

            }
        })

        dialog.findViewById<View>(R.id.btnPositive)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.setData(Uri.fromParts("package", this@UploadPamphletActivity.packageName, null))

                startActivity(intent)
                finish()

            }
        })
    }


    /**
     * Only camera results with RESULT_OK are handled. Below Lollipop the camera app has already
     * written to imagePath. From Lollipop on, the file named by "file_path" is decoded, saved
     * again through ImageUtils.saveBitmap, and imagePath then points at that copy. Both branches
     * decode at about screen size using reqHeight and reqWidth. Any exception is logged and
     * otherwise ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == cameraRequestCode){
            if(resultCode != Activity.RESULT_OK)
                return

            try {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val bitmap = ImageUtils.decodeSampledBitmap(
                        imagePath, reqHeight,
                        reqWidth
                    ) ?: let {
                        AppUtils.log("camera bitmap", "null")
                        return

                    }

                    findViewById<ImageView>(R.id.ivImagePreview).setImageBitmap(bitmap)
                } else {
                    val bitmap = ImageUtils.decodeSampledBitmap(
                        data?.getStringExtra("file_path"),
                        reqHeight,
                        reqWidth
                    )
                    // The saved copy, not the file from ImageCaptureActivity, is what onClick
                    // later uploads.
                    val path = ImageUtils.saveBitmap(bitmap!!, this)
                    imagePath = File(path).absolutePath
                     findViewById<ImageView>(R.id.ivImagePreview).setImageBitmap(bitmap)

                }
            }
            catch(e : Exception){
                AppUtils.log("exception camera image", e.toString())
                AppUtils.logException(e)
            }

        }


    }

    /**
     * Below Lollipop the stored file is decoded again and goes through compressAndUpload, which
     * rotates and recompresses it. From Lollipop on, the file saved in onActivityResult is sent
     * unchanged through uploadFile. Exceptions are only logged.
     */
    override fun onClick(view: View?) {
        if (view?.id == R.id.btnUpload) {

            try {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val bitmap = ImageUtils.decodeSampledBitmap(
                        imagePath, reqHeight,
                        reqWidth
                    ) ?: let {
                        AppUtils.log("camera bitmap", "null")
                        return

                    }

                    compressAndUpload(bitmap, imagePath!!)
                } else {

                    // From Lollipop on, the file saved in onActivityResult is sent as-is, once a
                    // photo was taken.
                    if (imagePath == null) {
                        AppUtils.showToast(this, getString(R.string.take_pamphlet_photo))
                        return
                    }
                    uploadFile(imagePath!!)

                }
            }
            catch(e : Exception){
                AppUtils.log("exception camera image", e.toString())
                AppUtils.logException(e)
            }
        } else if (view?.id == R.id.ivAddVehicleImage) {
            // The same request code is passed on, so either camera path reports back under
            // cameraRequestCode.
            openCamera(cameraRequestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_pamphlet)
        setSupportActionBar(findViewById<Toolbar>(R.id.complianceToolbar))
        // The ViewModel is scoped to this activity, so the observers registered below see the
        // results of uploads started here.
        homeViewModel =  ViewModelProvider(this).get(BookingViewModel::class.java)

        supportActionBar?.setTitle("Pamphlet Compliance")
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        setClickListeners()

        // Location updates start only if the permission is granted and GPS is on. When
        // checkLocationPermission returns false it has already shown its dialog, so nothing more
        // is needed here.
        if(checkLocationPermission()){

            if( NetworkUtils.isGpsEnabled){
                requestLocationUpdates()
            }
            else
                showGpsDialog(this@UploadPamphletActivity)

        }
        observeViewModel()

        // Full display metrics give the screen height and width in pixels, which become the decode
        // target size for photos.
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        reqHeight = displaymetrics.heightPixels
        reqWidth = displaymetrics.widthPixels

    }

    override fun onDestroy() {
        // The updates requested in onCreate stop with the screen, so they no longer hold it.
        locationCallback?.let { locationClient?.removeLocationUpdates(it) }
        super.onDestroy()
    }

    /**
     * The up arrow closes the screen; every item, including any other, is reported as handled by
     * returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }


    /**
     * Streams the file as the form part picFile, with the full path as its file name, plus the
     * text parts lat, lon and type "pamphlet". If there is no location fix yet, it shows a toast
     * and returns before the progress dialog appears. Otherwise it posts through uploadDocument
     * with the ViewModel's uploadCode, and the observers close the dialog.
     */
    private fun uploadFile(imgPath: String) {
        val file = File(imgPath)

        val requestFile =
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())

        // MultipartBody.Part is used to send also the actual file name
        val body =
            MultipartBody.Part.createFormData("picFile", imgPath, requestFile)

        val partMap = ArrayMap<String, RequestBody>()

        // Until the first fix arrives there is no location to send, so nothing is uploaded yet.
        if (latitude == null || longitude == null) {
            AppUtils.showToast(this, getString(R.string.waiting_for_location))
            return
        }
        partMap["lat"] = latitude.toString().toRequestBody("application/text".toMediaTypeOrNull())
        partMap["lon"] = longitude.toString().toRequestBody("application/text".toMediaTypeOrNull())
        partMap["type"] = "pamphlet".toRequestBody("application/text".toMediaTypeOrNull())


        progressDialogHelper = ProgressDialogHelper.showDialog(this)
        homeViewModel.uploadDocument(homeViewModel.uploadCode, body, partMap)
    }




    /**
     * Rotates the bitmap with ImageUtils.fixOrientation from the file at imgPath, then encodes it
     * as JPEG at quality 50. It then checks the size against 2 MB, recompresses if needed, and
     * sends the bytes from memory with the same form parts as uploadFile.
     */
    private fun compressAndUpload(bitmap: Bitmap, imgPath: String) {
        var bitmap= ImageUtils.fixOrientation(bitmap, imgPath)
        val byteArrayOutputStream = ByteArrayOutputStream()

        bitmap.compress(Bitmap.CompressFormat.JPEG, 50 /*ignored for PNG*/, byteArrayOutputStream)

        // Whole megabytes by integer division: 2.9 MB counts as 2, which is not over the limit, so
        // that image is sent at quality 50.
        val actualSize = byteArrayOutputStream.size() / 1024 / 1024
        AppUtils.log("size - byteArray", byteArrayOutputStream.size().toString())
        AppUtils.log("kbsize - byteArray", (byteArrayOutputStream.size() / 1024).toString())
        AppUtils.log("mbsize - byteArray", (byteArrayOutputStream.size() / 1048576).toString())
        if (actualSize > 2) {

            // Quality scales down with size, e.g. 4 MB gives 200 / 4 = 50 and 3 MB gives 66.
            var compressionQuality = 2 * 100 / actualSize

            if (compressionQuality > 100)
                compressionQuality = 100

            AppUtils.log("compress Quality ", compressionQuality.toString())

            // Drop the first encoding so only the recompressed image is sent
            byteArrayOutputStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, byteArrayOutputStream)
        }

        val compressedActualSize = byteArrayOutputStream.size() / 1024 / 1024
        // If the recompressed image is still over 2 whole megabytes, a message is shown and
        // nothing is uploaded.
        if (compressedActualSize > 2) {
            AppUtils.showMessage(this, this.getString(R.string.image_should_be_lower_than_2mb))
            return
        }
        val bodyRequest =
            byteArrayOutputStream.toByteArray().toRequestBody("multipart/form-data".toMediaTypeOrNull())

        // Frees the bitmap's memory
        bitmap.recycle()

        // MultipartBody.Part is used to send also the actual file name
        val body =
            MultipartBody.Part.createFormData("picFile", imgPath, bodyRequest)

        val partMap = ArrayMap<String, RequestBody>()

        partMap["lat"] = latitude!!.toRequestBody("application/text".toMediaTypeOrNull())
        partMap["lon"] = longitude!!.toRequestBody("application/text".toMediaTypeOrNull())
        partMap["type"] = "pamphlet".toRequestBody("application/text".toMediaTypeOrNull())

        // The progress dialog stays open until one of the observers in observeViewModel dismisses
        // it.
        progressDialogHelper = ProgressDialogHelper.showDialog(this)
        homeViewModel.uploadDocument(homeViewModel.uploadCode, body, partMap)
    }



}
