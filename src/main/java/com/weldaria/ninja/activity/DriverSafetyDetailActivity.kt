/*
 * Shows one driver's safety check for a trip and lets the driver send a body-temperature photo
 * with a reading and a vehicle sanitization photo, then submit the trip. The Vehicle passed in the
 * intent supplies the ids for fetchTripDetail, and the fetched object then replaces it in the
 * sanitization field, which every later step reads and whose image URLs gate submission.
 * pendingRequestCode records which photo a camera or gallery result belongs to. Vehicle photos
 * upload as soon as they are captured, while the body-temperature photo path waits in
 * tempImagePath until btnUpload sends it with the typed temperature and unit. TripViewModel
 * results arrive through four LiveData observers registered in onCreate, and a successful status
 * update returns the object to the caller with RESULT_OK.
 */
package com.weldaria.ninja.activity

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.ArrayMap
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetDialog

import com.weldaria.ninja.R
import com.weldaria.ninja.model.Vehicle
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.ImageUtils
import com.weldaria.ninja.util.PermissionUtils
import com.weldaria.ninja.viewmodel.TripViewModel

import kotlinx.android.synthetic.main.activity_driver_safety_detail.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.properties.Delegates

import org.json.JSONArray

/**
 * Implements View.OnClickListener so that one onClick handles every form control registered in
 * setupClickListeners and both bottom sheet rows.
 */
class DriverSafetyDetailActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Screen height in pixels, set in onCreate and passed to ImageUtils.decodeSampledBitmap as the
     * target size. Delegates.notNull throws if it is read before onCreate assigns it.
     */
    private var reqHeight by Delegates.notNull<Int>()

    private var reqWidth by Delegates.notNull<Int>()
    private lateinit var bottomSheetView: View
    /**
     * Built once in setupBottomSheet. The llCamera and llGallery handlers dismiss it before
     * starting a capture or the picker.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * bodyTempRequestCode and vehicleRequestCode are never passed to startActivityForResult. They
     * are only stored in pendingRequestCode to tag which photo is being taken, while the results
     * themselves come back under cameraRequestCode or galleryRequestCode.
     */
    private val bodyTempRequestCode = 101
    private val vehicleRequestCode = 102
    /**
     * Passed to PermissionUtils.requestPermissions when startCameraCapture finds permissions
     * missing.
     */
    private val permissionRequestCode = 103
    private val galleryRequestCode = 104
    private val cameraRequestCode = 105
    /**
     * Output location handed to the system camera in launchCameraIntent. imagePath holds the same
     * file's absolute path, which onActivityResult decodes.
     */
    private var imageUri: Uri? = null
    private var imagePath: String? = null
    /**
     * Path of the captured body-temperature photo that waits for btnUpload. While it is null,
     * btnUpload refuses to upload.
     */
    private var tempImagePath: String? = null
    /**
     * Stays -1 until a capture button is tapped. Result handling and both upload methods branch on
     * it, and any value other than the two photo codes makes them skip the image.
     */
    private var pendingRequestCode: Int = -1
    /**
     * Holds the intent's Vehicle until fetchTripDetail succeeds, and the fetched one after that.
     * Upload and status results write into it, and it is the object returned to the caller.
     */
    private var sanitization: Vehicle? = null
    /**
     * Unit sent with the temperature upload, either "F" or "C". The radio group listener and
     * bindSanitizationData keep it in sync with the screen.
     */
    private var tempUnit: String = "F"

    /**
     * Scoped to this activity through ViewModelProvider(this). It is created on first use in
     * observeViewModel.
     */
    private val viewModel: TripViewModel by lazy {
        ViewModelProvider(this).get(TripViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_safety_detail)
        setSupportActionBar(toolbar)
        // The result is replaced later by the fetched trip detail. Only driverId, vehicleId
        // and oyeNumber are used from the extra.
        if (intent.hasExtra("data")) {
            sanitization = intent.getSerializableExtra("data") as Vehicle
        }
        // The title comes from the intent's Vehicle, not the fetched one, so it is not updated
        // after the fetch.
        supportActionBar?.title = sanitization?.oyeNumber
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        reqHeight = displayMetrics.heightPixels
        reqWidth = displayMetrics.widthPixels
        AppUtils.log("width-height", "$reqWidth $reqHeight")
        // All observers and listeners are in place before the fetch at the end of onCreate starts.
        observeViewModel()
        setupTempUnitSelector()
        setupBottomSheet()
        setupClickListeners()

        // show loader till the trip data is fetched
        setProgressBarVisibility(View.VISIBLE)
        // The content stays hidden until the trip detail observer decides to show it.
        setParentLayoutVisibility(View.GONE)
        // Requires the "data" extra with non-null driverId and vehicleId. Otherwise the !!
        // operators throw here and onCreate fails.
        viewModel.fetchTripDetail(viewModel.tripDetailCode, sanitization!!.driverId!!, sanitization!!.vehicleId!!)
    }

    /**
     * Only the Up arrow is handled, but true is returned for every item, so no selection is passed
     * on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return true
    }

    private fun setParentLayoutVisibility(visibility: Int) {
        clParentLayout.visibility = visibility
    }

    private fun setProgressBarVisibility(visibility: Int) {
        progressBar.visibility = visibility
    }

    /**
     * Rebuilds the form from a fetched Vehicle: temperature text, unit radio, expiry line,
     * editability and per-image status icons. The icons come from the JSON string in images,
     * matched by each entry's name; states 2, 3 and 4 select the pending, approved and rejected
     * icons, and any other state leaves the icons as the layout set them.
     */
    private fun bindSanitizationData(sanitization: Vehicle) {
        sanitization.driverTemperature?.let { etEnterTemp.setText(it) }

        // setting temp unit
        sanitization.tempUnit?.let { unit ->
            if (sanitization.tempUnit == "F") {
                rbFahrenheit.isChecked = true
                tempUnit = "F"
            } else if (sanitization.tempUnit == "C") {
                rbCelsius.isChecked = true
                tempUnit = "C"
            }
        }

        // sanitization expiry info
        sanitization.sanitizationExpiredAt?.let {
            tvSanitizatonExpiresAt.text = "Sanitization Expires at: ${sanitization.sanitizationExpiredAt}"
            tvSanitizatonExpiresAt.visibility = View.VISIBLE
        } ?: run {
            tvSanitizatonExpiresAt.visibility = View.GONE
        }

        // When formEnabled is false, submit is hidden and upload plus both unit buttons stop
        // taking clicks.
        if (sanitization.formEnabled) {
            btnSubmit.visibility = View.VISIBLE
            btnUpload.isClickable = true
        } else {
            btnSubmit.visibility = View.GONE
            btnUpload.isClickable = false
            rbCelsius.isClickable = false
            rbFahrenheit.isClickable = false
        }

        // This is the default. A driver_temperature entry in images overrides it through its own
        // "enabled" flag below.
        etEnterTemp.isEnabled = sanitization.formEnabled
        // parsing pictures data
        sanitization.images?.let {
            // Each element needs name, url, enabled and state, because getString, getBoolean and
            // getInt throw on a missing key and nothing in this method catches that.
            val imagesArray = JSONArray(sanitization.images)
            if (imagesArray.length() > 0) {

                for (index in 0 until imagesArray.length()) {
                    val jsonObject = imagesArray.getJSONObject(index)
                    when (jsonObject.getString("name")) {
                        // handling driver body temperature pic
                        "driver_temperature" -> {
                            // This writes to the field, not the parameter. The observer assigns
                            // the same object to the field before binding, so the URL set
                            // here is the one btnSubmit checks.
                            this.sanitization?.bodyTempImageUrl = jsonObject.getString("url")
                            val isUploadBtnEnabled = jsonObject.getBoolean("enabled")
                            etEnterTemp.isEnabled = isUploadBtnEnabled
                            // In the pending and rejected states the add icon is hidden and the
                            // re-click link appears only when enabled is true. In the approved
                            // state, enabled shows the add icon instead.
                            when (jsonObject.getInt("state")) {
                                2 -> { // pending
                                    ivBodyTempImageStatus.setImageResource(R.drawable.ic_pending_error)
                                    ivBodyTempImageStatus.visibility = View.VISIBLE
                                    ivAddBodyTempPhoto.visibility = View.GONE
                                    if (isUploadBtnEnabled) {
                                        tvReclickBodyTemp.visibility = View.VISIBLE
                                    }
                                }
                                3 -> { // approved
                                    ivBodyTempImageStatus.setImageResource(R.drawable.ic_baseline_check_circle_24px)
                                    ivBodyTempImageStatus.visibility = View.VISIBLE
                                    if (isUploadBtnEnabled) {
                                        ivAddBodyTempPhoto.visibility = View.VISIBLE
                                    } else {
                                        tvReclickBodyTemp.visibility = View.GONE
                                        ivAddBodyTempPhoto.visibility = View.GONE
                                    }
                                }
                                4 -> { // rejected
                                    ivBodyTempImageStatus.setImageResource(R.drawable.ic_close_circular_red)
                                    ivBodyTempImageStatus.visibility = View.VISIBLE
                                    ivAddBodyTempPhoto.visibility = View.GONE
                                    if (isUploadBtnEnabled) {
                                        tvReclickBodyTemp.visibility = View.VISIBLE
                                    }
                                }
                            }
                            // Any driver_temperature entry shows and recolors the preview link,
                            // whatever its state.
                            tvPreviewBodyTempPhoto.visibility = View.VISIBLE
                            tvPreviewBodyTempPhoto.setTextColor(ContextCompat.getColor(this, R.color.blue_41776f))
                        }

                        // handling vehicle sanitization related pic
                        "vehicle_sanitization" -> {
                            // Uses the same state handling as the body-temperature entry, applied
                            // to the vehicle views. This branch does not change etEnterTemp.
                            val isUploadBtnEnabled: Boolean = jsonObject.getBoolean("enabled")
                            this.sanitization?.vehicleSanitizeImageUrl = jsonObject.getString("url")

                            when (jsonObject.getInt("state")) {
                                2 -> { // pending
                                    ivVehicleImageStatus.setImageResource(R.drawable.ic_pending_error)
                                    ivAddVehicleImage.visibility = View.GONE
                                    ivVehicleImageStatus.visibility = View.VISIBLE
                                    if (isUploadBtnEnabled) {
                                        tvReclickVehicleImage.visibility = View.VISIBLE
                                    }
                                }
                                3 -> { // approved
                                    ivVehicleImageStatus.setImageResource(R.drawable.ic_baseline_check_circle_24px)
                                    ivVehicleImageStatus.visibility = View.VISIBLE
                                    if (isUploadBtnEnabled) {
                                        ivAddVehicleImage.visibility = View.VISIBLE
                                    } else {
                                        tvReclickVehicleImage.visibility = View.GONE
                                        ivAddVehicleImage.visibility = View.GONE
                                    }
                                }
                                4 -> { // rejected
                                    ivVehicleImageStatus.setImageResource(R.drawable.ic_close_circular_red)
                                    ivAddVehicleImage.visibility = View.GONE
                                    ivVehicleImageStatus.visibility = View.VISIBLE
                                    if (isUploadBtnEnabled) {
                                        tvReclickVehicleImage.visibility = View.VISIBLE
                                    }
                                }
                            }
                            tvPreviewVehiclePhoto.visibility = View.VISIBLE
                            tvPreviewVehiclePhoto.setTextColor(ContextCompat.getColor(
                                tvPreviewVehiclePhoto.context,
                                R.color.blue_41776f
                            ))
                        }
                    }
                }
            } else {
                // An empty array clears both URLs, so btnSubmit stays blocked until both photos
                // are uploaded again. A null images string leaves the URLs as they came in the
                // fetched object.
                this.sanitization?.bodyTempImageUrl = null
                this.sanitization?.vehicleSanitizeImageUrl = null
            }
        }
    }

    /**
     * Capture buttons set pendingRequestCode before starting the camera, because the result
     * handler and the upload methods read that field, not the request code, to decide which photo
     * arrived.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivAddBodyTempPhoto -> { // to capture driver body temperature related pic
                pendingRequestCode = bodyTempRequestCode
                startCameraCapture(cameraRequestCode)
            }

            R.id.tvReclickBodyTemp -> { // to recapture driver body temperature related pic
                pendingRequestCode = bodyTempRequestCode
                startCameraCapture(cameraRequestCode)
            }

            // Opens DisplayImageActivity with the stored URL, using a Sanitization_Image value of
            // 2 for the body-temperature photo and 1 for the vehicle photo. Before any URL exists
            // the tap is ignored.
            R.id.tvPreviewBodyTempPhoto -> { // to preview driver body temperature related pic
                if (sanitization?.bodyTempImageUrl == null) {
                    return
                }
                val intent = Intent(this, DisplayImageActivity::class.java)
                startActivity(intent.putExtra("data", sanitization?.bodyTempImageUrl).putExtra("Sanitization_Image", 2))
            }

            R.id.tvPreviewVehiclePhoto -> { // to preview vehicle photo
                if (sanitization?.vehicleSanitizeImageUrl == null) {
                    return
                }
                val intent = Intent(this, DisplayImageActivity::class.java)
                startActivity(intent.putExtra("data", sanitization?.vehicleSanitizeImageUrl).putExtra("Sanitization_Image", 1))
            }

            R.id.ivAddVehicleImage -> { // to upload vehicle sanitization related pic
                pendingRequestCode = vehicleRequestCode
                startCameraCapture(cameraRequestCode)
            }

            R.id.tvReclickVehicleImage -> { // to recapture vehicle sanitization related pic
                pendingRequestCode = vehicleRequestCode
                startCameraCapture(cameraRequestCode)
            }

            // The bottom sheet rows reuse whatever pendingRequestCode the last capture button set.
            R.id.llCamera -> {
                AppUtils.log("camera", "true")
                if (bottomSheetDialog!!.isShowing) {
                    bottomSheetDialog!!.dismiss()
                }
                startCameraCapture(cameraRequestCode)
            }

            R.id.llGallery -> {
                AppUtils.log("gallery", "true")
                if (bottomSheetDialog!!.isShowing) {
                    bottomSheetDialog!!.dismiss()
                }
                // The picked image comes back to onActivityResult under galleryRequestCode.
                startActivityForResult(
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    galleryRequestCode
                )
            }

            // Submit needs a temperature value and both uploaded image URLs, checked in that
            // order, and it shows a message for the first one missing.
            R.id.btnSubmit -> {
                // driverTemperature comes from the server or is set by btnUpload before its photo
                // check, so a typed value can pass here even if the photo upload never succeeded.
                if (sanitization?.driverTemperature == null) {
                    AppUtils.showMessage(this, getString(R.string.driver_body_temp_not_available))
                    return
                }

                if (sanitization?.bodyTempImageUrl == null) {
                    AppUtils.showMessage(this, getString(R.string.body_temp_picture_not_available))
                    return
                }

                if (sanitization?.vehicleSanitizeImageUrl == null) {
                    AppUtils.showMessage(this, getString(R.string.vehicle_sanitization_pic_not_available))
                    return
                }
                // The loader stays visible until statusResult or errorCode hides it.
                setProgressBarVisibility(View.VISIBLE)
                viewModel.updateTripStatus(viewModel.tripUpdateCode, sanitization!!.vehicleId!!, sanitization?.driverId!!)
            }

            R.id.btnUpload -> {
                if (etEnterTemp.text == null || etEnterTemp.text.isEmpty()) {
                    AppUtils.showMessage(this, getString(R.string.driver_body_temp_not_available))
                    return
                }
                // The text is stored in sanitization before the photo check, so it is kept even
                // when no photo has been taken yet.
                sanitization?.driverTemperature = etEnterTemp.text.toString()
                if (tempImagePath == null) {
                    AppUtils.showMessage(this, getString(R.string.body_temp_picture_not_available))
                    return
                }

                // Below API 21 the held photo is decoded at screen size and recompressed to stay
                // under 2 MB. From API 21 on, the file saved after capture is sent unchanged.
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        val bi: Bitmap? = ImageUtils.decodeSampledBitmap(tempImagePath, reqHeight, reqWidth)
                        if (bi == null) {
                            AppUtils.log("camera bitmap", "null")
                            return
                        }
                        pendingRequestCode = bodyTempRequestCode
                        compressAndUploadBitmap(bi, tempImagePath!!, pendingRequestCode)
                    } else { // to support android devices with api level >= 21
                        pendingRequestCode = bodyTempRequestCode
                        uploadImageFile(tempImagePath!!, pendingRequestCode)
                    }
                } catch (e: Exception) {
                    AppUtils.log("exception camera image", e.toString())
                    AppUtils.logException(e)
                }
            }
        }
    }

    private fun setupTempUnitSelector() {
        // Keeps tempUnit matched to the checked radio button. The value is only read when a
        // body-temperature upload is built.
        rgTempUnit.setOnCheckedChangeListener { radioGroup, checkedId ->
            when (checkedId) {
                R.id.rbCelsius -> tempUnit = "C"
                R.id.rbFahrenheit -> tempUnit = "F"
            }
        }
    }

    /**
     * The sheet is built once and reused. Its two rows route their clicks to onClick through this
     * activity.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView = layoutInflater.inflate(R.layout.layout_bottomsheet_upload_pic, null)
        bottomSheetDialog!!.setContentView(bottomSheetView)
        bottomSheetView.findViewById<LinearLayout>(R.id.llGallery)
            .setOnClickListener(this)
        bottomSheetView.findViewById<LinearLayout>(R.id.llCamera)
            .setOnClickListener(this)
    }

    private fun observeViewModel() {
        // trip detail observer
        viewModel.tripDetail.observe(this, Observer { vehicleDataResponse ->
            setProgressBarVisibility(View.GONE)
            // On success the fetched object replaces sanitization before binding, so the URLs
            // written through the field land on that object. On failure, code 1 shows the form
            // without binding new data, any other non-null code keeps it hidden with no message,
            // and a null code keeps it hidden and shows the server message.
            if (vehicleDataResponse.status) {
                sanitization = vehicleDataResponse.data
                bindSanitizationData(vehicleDataResponse.data!!)
                setParentLayoutVisibility(View.VISIBLE)
            } else {
                if (vehicleDataResponse.code != null) {
                    if (vehicleDataResponse.code == 1) {
                        setParentLayoutVisibility(View.VISIBLE)
                    }
                } else {
                    setParentLayoutVisibility(View.GONE)
                    AppUtils.showError(this, vehicleDataResponse.message)
                }
            }
        })

        // document upload observer
        viewModel.uploadResult.observe(this, Observer { result ->
            setProgressBarVisibility(View.GONE)
            // The response's imageName decides which URL is stored, so the reply is matched by the
            // server's label rather than by pendingRequestCode. The old status icon is then hidden
            // and the re-click link shown.
            if (result.getBoolean("status")) {
                val data = result.getJSONObject("data")
                when (data.getString("imageName")) {
                    "vehicle_sanitization" -> {
                        sanitization?.vehicleSanitizeImageUrl = data.getString("url")
                        tvPreviewVehiclePhoto.setTextColor(ContextCompat.getColor(this, R.color.blue_41776f))
                        tvReclickVehicleImage.visibility = View.VISIBLE
                        ivAddVehicleImage.visibility = View.GONE
                        ivVehicleImageStatus.visibility = View.GONE
                    }
                    "driver_temperature" -> {
                        sanitization?.bodyTempImageUrl = data.getString("url")
                        tvPreviewBodyTempPhoto.setTextColor(ContextCompat.getColor(this, R.color.blue_41776f))
                        tvReclickBodyTemp.visibility = View.VISIBLE
                        ivAddBodyTempPhoto.visibility = View.GONE
                        ivBodyTempImageStatus.visibility = View.GONE
                    }
                }
            } else {
                AppUtils.showError(this, result.getString("message"))
            }
        })

        // update trip status info
        viewModel.statusResult.observe(this, Observer { result ->
            setProgressBarVisibility(View.GONE)
            // A successful status update sets sanitizationState to 2 on the object and hands it
            // back under "data" before closing.
            if (result.getBoolean("status")) {
                val intent = Intent()
                sanitization?.sanitizationState = 2
                intent.putExtra("data", sanitization)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                AppUtils.showError(this, result.getString("message"))
            }
        })

        // error code observer
        viewModel.errorCode.observe(this, Observer { code ->
            setProgressBarVisibility(View.GONE)
            // This only hides the loader and shows a generic message. Form visibility is left
            // unchanged, so a failed initial fetch keeps the content hidden.
            AppUtils.showError(this, getString(R.string.something_went_wrong))
        })
    }

    // to capture image via camera
    private fun startCameraCapture(requestCode: Int) {
        // With permissions, API levels below 21 use the system camera writing to a file, and API
        // 21 and up open ImageCaptureActivity with the back lens. Without permissions, it requests
        // them and starts no capture.
        if (PermissionUtils.hasPermissions(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                launchCameraIntent()
            } else { // to support android devices with api level >= 21
                val intent = Intent(this, ImageCaptureActivity::class.java)
                intent.putExtra("LENS_TYPE", CameraCharacteristics.LENS_FACING_BACK)
                startActivityForResult(intent, requestCode)
            }
        } else {
            PermissionUtils.requestPermissions(this, permissionRequestCode)
        }
    }

    /**
     * Does nothing if no app handles ACTION_IMAGE_CAPTURE. imagePath first holds the bare file
     * name, made from the current time in milliseconds, and is then replaced by the full path that
     * onActivityResult decodes.
     */
    private fun launchCameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            imagePath = "${System.currentTimeMillis()}.jpg"
            val photoFile = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imagePath)
            } else {
                File(getExternalFilesDir("img"), imagePath)
            }
            imagePath = photoFile.absolutePath
            imageUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Uri.fromFile(photoFile)
            } else {
                FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".fileprovider", photoFile
                )
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, cameraRequestCode)
        }
    }

    /**
     * Registers this activity for every form control. The bottom sheet rows are registered in
     * setupBottomSheet.
     */
    private fun setupClickListeners() {
        ivAddBodyTempPhoto.setOnClickListener(this)
        tvPreviewBodyTempPhoto.setOnClickListener(this)
        tvReclickBodyTemp.setOnClickListener(this)
        tvPreviewVehiclePhoto.setOnClickListener(this)
        ivAddVehicleImage.setOnClickListener(this)
        tvReclickVehicleImage.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnUpload.setOnClickListener(this)
    }

    // upload image file to server for sanitization
    private fun uploadImageFile(filePath: String, requestCode: Int) {
        val requestFile: RequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(),
            File(filePath)
        )
        // The file is sent unchanged as the multipart part "image", and the part's filename is the
        // whole path.
        val imagePart = MultipartBody.Part.createFormData("image", filePath, requestFile)

        val mTypeMap: ArrayMap<String, RequestBody> =
            ArrayMap()
        mTypeMap.put(
            "vehicleId",
            RequestBody.create("application/text".toMediaTypeOrNull(),
                "${sanitization?.vehicleId}"
            )
        )
        mTypeMap.put(
            "driverId", RequestBody.create(
                "application/text".toMediaTypeOrNull(),
                "${sanitization?.driverId}"
            )
        )
        // Vehicle uploads send only the ids and imageName. Body-temperature uploads also send the
        // current etEnterTemp text and tempUnit. With any other pendingRequestCode nothing is sent
        // and the loader stays hidden; requestCode is only logged.
        if (pendingRequestCode == vehicleRequestCode) {
            mTypeMap.put(
                "imageName", RequestBody.create(
                    "application/text".toMediaTypeOrNull(),
                    "vehicle_sanitization"
                )
            )
            setProgressBarVisibility(View.VISIBLE)
            viewModel.uploadDocuments(viewModel.tripUploadCode, imagePart, mTypeMap)
        } else if (pendingRequestCode == bodyTempRequestCode) {
            sanitization?.driverTemperature = etEnterTemp.text.toString()
            mTypeMap.put("imageName", RequestBody.create(
                "application/text".toMediaTypeOrNull(),
                "driver_temperature"
            ))
            mTypeMap.put(
                "driverTemperature",
                RequestBody.create(
                    "application/text".toMediaTypeOrNull(),
                    "${sanitization?.driverTemperature}"
                )
            )
            mTypeMap.put("tempUnit", RequestBody.create("application/text".toMediaTypeOrNull(), tempUnit))
            setProgressBarVisibility(View.VISIBLE)
            viewModel.uploadDocuments(viewModel.tripUploadCode, imagePart, mTypeMap)
        }
        AppUtils.log("current Image Code", "$requestCode")
    }

    // to compress the bitmap and then upload the file to server
    private fun compressAndUploadBitmap(bitmap: Bitmap, path: String, requestCode: Int) {
        // Hack for orientation
        var bitmap = bitmap
        // Rotates the bitmap with ImageUtils.fixOrientation, then encodes it as JPEG and sends
        // those bytes with the same form fields as uploadImageFile.
        bitmap = ImageUtils.fixOrientation(bitmap, path)
        val stream = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)  // 50 is compression quality
        // mbSize counts whole megabytes by integer division, so a 2.9 MB result counts as 2 and
        // skips the retry.
        val mbSize = stream.size() / 1024 / 1024

        AppUtils.log("size - byteArray", "${stream.size()}")
        AppUtils.log("kbsize - byteArray", "${stream.size() / 1024}")
        AppUtils.log("mbsize - byteArray", "${stream.size() / 1024 / 1024}")

        // The retry scales quality by 2 divided by the size in MB. For example, a 5 MB first pass
        // gives 100 * 2 / 5 = 40, and a 3 MB pass gives 66.
        if (mbSize > 2) {
            quality = quality * 2 / mbSize
            if (quality > 100) {
                quality = 100
            }
            AppUtils.log("compress Quality ", "$quality")
            stream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }

        // to check if image size > 2mb or not
        if (stream.size() / 1024 / 1024 > 2) {
            AppUtils.showMessage(this, getString(R.string.image_should_be_lower_than_2mb))
            return
        }

        val requestFile: RequestBody = RequestBody.create(
            "multipart/form-data".toMediaTypeOrNull(),
            stream.toByteArray()
        )
        // Recycled only after both compress calls. The request body holds the encoded bytes, not
        // the bitmap.
        bitmap.recycle()
        val imagePart = MultipartBody.Part.createFormData("image", path, requestFile)
        val mTypeMap: ArrayMap<String, RequestBody> =
            ArrayMap()
        mTypeMap.put(
            "vehicleId",
            RequestBody.create("application/text".toMediaTypeOrNull(),
                "${sanitization?.vehicleId}"
            )
        )
        mTypeMap.put(
            "driverId",
            RequestBody.create(
                "application/text".toMediaTypeOrNull(),
                "${sanitization?.driverId}"
            )
        )
        if (pendingRequestCode == vehicleRequestCode) {
            mTypeMap.put(
                "imageName",
                RequestBody.create("application/text".toMediaTypeOrNull(), "vehicle_sanitization")
            )
            setProgressBarVisibility(View.VISIBLE)
            viewModel.uploadDocuments(viewModel.tripUploadCode, imagePart, mTypeMap)
        } else if (pendingRequestCode == bodyTempRequestCode) {
            sanitization?.driverTemperature = etEnterTemp.text.toString()
            mTypeMap.put("imageName", RequestBody.create(
                "application/text".toMediaTypeOrNull(),
                "driver_temperature"
            ))
            mTypeMap.put(
                "driverTemperature",
                RequestBody.create(
                    "application/text".toMediaTypeOrNull(),
                    "${sanitization?.driverTemperature}"
                )
            )
            mTypeMap.put("tempUnit", RequestBody.create("application/text".toMediaTypeOrNull(), tempUnit))
            setProgressBarVisibility(View.VISIBLE)
            viewModel.uploadDocuments(viewModel.tripUploadCode, imagePart, mTypeMap)
        }
        AppUtils.log("current Image Code", "$requestCode")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and other request codes are ignored.
        if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
            var bitmap: Bitmap? = null
            val uri = data!!.data
            if (uri != null) {
                try {
                    var gpath = ""
                    var fname: String? = ""
                    if (uri.scheme == "file") fname = uri.lastPathSegment
                    else {
                        var tempCursor: Cursor? = null
                        try {
                            // For content URIs, the display name is read first. A second query
                            // over all columns then reads the _data column to get a file path that
                            // decodeSampledBitmap can open.
                            tempCursor = contentResolver.query(
                                uri,
                                arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
                            )
                            if (tempCursor != null && tempCursor.moveToFirst()) {
                                fname =
                                    tempCursor.getString(tempCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                                // The first cursor is closed before the variable is reassigned.
                                // The finally block closes whichever cursor is held last.
                                tempCursor.close()
                                tempCursor =
                                    contentResolver.query(uri, null, null, null, null)
                                if (tempCursor != null && tempCursor.moveToFirst()) {
                                    gpath =
                                        tempCursor.getString(tempCursor.getColumnIndex("_data"))
                                }
                            }
                        } finally {
                            tempCursor?.close()
                        }
                    }
                    val size = File(gpath).length()
                    AppUtils.log("file size", "$size")
                    // A failed decode leaves bitmap null, so the !! below throws and the catch
                    // only logs it.
                    bitmap = ImageUtils.decodeSampledBitmap(gpath, reqHeight, reqWidth)

                    compressAndUploadBitmap(bitmap!!, gpath, pendingRequestCode)
                } catch (e: Exception) {
                    AppUtils.log("exception - gallery image", e.toString())
                    AppUtils.logException(e)
                }
            } else {
                AppUtils.showMessage(this, getString(R.string.error_fetching_image))
            }
        } else if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) { // camera image
            try {
                // Below API 21 the system camera wrote to imagePath. A body-temperature photo is
                // only kept for btnUpload, while a vehicle photo is compressed and uploaded at
                // once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    var bitmap: Bitmap? = ImageUtils.decodeSampledBitmap(imagePath, reqHeight, reqWidth)
                    if (bitmap == null) {
                        AppUtils.log("camera bitmap", "null")
                        return
                    }
                    if (pendingRequestCode == bodyTempRequestCode) {
                        tempImagePath = imagePath
                    } else if (pendingRequestCode == vehicleRequestCode) {
                        compressAndUploadBitmap(bitmap, imagePath!!, pendingRequestCode)
                    }
                } else { // to support android devices with api level >= 21
                    // ImageCaptureActivity returns its file under "file_path". The screen-sized
                    // decode is saved again through ImageUtils.saveBitmap, and that new file is
                    // the one kept or uploaded.
                    val path = data?.getStringExtra("file_path")
                    var bitmap: Bitmap? = ImageUtils.decodeSampledBitmap(path, reqHeight, reqWidth)

                    val tempImageFile: File? = File(ImageUtils.saveBitmap(bitmap!!, this))
                    imagePath = tempImageFile?.absolutePath
                    tempImageFile?.let {
                        if (pendingRequestCode == bodyTempRequestCode) {
                            tempImagePath = it.absolutePath
                        } else if (pendingRequestCode == vehicleRequestCode) {
                            // Vehicle photos go out immediately as the saved file, without the 2
                            // MB recompression step.
                            uploadImageFile(it.absolutePath, pendingRequestCode)
                        }
                    }
                }
            } catch (e: Exception) {
                AppUtils.log("exception camera image", e.toString())
                AppUtils.logException(e)
            }


        }
    }
}
