/*
 * Home screen that opens feature screens and runs a reader connection flow through a connection
 * dialog with connect, auth and poll buttons. Reader callbacks from ReaderStateListener update
 * those buttons, and all but resetConnection switch to the UI thread first. A successful poll
 * closes the dialog and turns the main connect button into a disconnect button; pollPending
 * records that state. BookingViewModel results arrive through the observers in observeViewModel:
 * the user fetch stores the mac id that showConnectionDialog requires, and other results drive the
 * registration and app-update dialogs. Remote config decides whether the what's-new button shows
 * and which HTML it opens.
 */
package com.weldaria.ninja.activity

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.reader.ReaderPresenter
import com.weldaria.ninja.reader.contract.ReaderActions
import com.weldaria.ninja.reader.contract.ReaderStateListener
import com.weldaria.ninja.model.AppUpdateResponse
import com.weldaria.ninja.model.RiderLoginResponse
import com.weldaria.ninja.model.UserResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.DeviceStore
import com.weldaria.ninja.util.NetworkUtils
import com.weldaria.ninja.util.PermissionUtils
import com.weldaria.ninja.viewmodel.BookingViewModel

/**
 * Handed to ReaderPresenter in onCreate, so the reader reports connection progress, errors and
 * responses back through the overridden listener methods.
 */
class HomeActivity : AppCompatActivity(), ReaderStateListener {


    /**
     * Only status 0 is handled: the main button goes back to Connect, pollPending is cleared and a
     * fresh, non-cancelable connection dialog opens. Any other status is ignored.
     */
    override fun updateReaderState(status: Int) {
        runOnUiThread {
            if (status == 0) {
                setConnectLyncButton(true)
                pollPending = false
                showConnectionDialog(false)
            }
        }
    }

    private lateinit var homeViewModel: BookingViewModel
    /**
     * Set once in onCreate. Some calls use a safe call and the dialog buttons use !!, so the
     * dialog buttons rely on onCreate having run.
     */
    private var readerController: ReaderActions? = null

    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Replaced with a new instance on every showConnectionDialog call. Callbacks that read this
     * field therefore act on the newest dialog. The instance built in onCreate lets onResume and
     * onDestroy read it before any dialog has been shown.
     */
    private lateinit var connectionDialog: AppCompatDialog
    /**
     * Holds the last disconnect or NFC alert built, so onDestroy can dismiss it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Shared by both alerts. Each caller sets the title, message and positive button again before
     * create, so nothing carries over from the other alert.
     */
    private lateinit var alertDialogBuilder: AlertDialog.Builder
    /**
     * True while the reader has been polled successfully. It decides whether a tap on the main
     * connect button disconnects or starts a connection.
     */
    private var pollPending: Boolean = false
    /**
     * One Dialog reused for every registration attempt. Its content view and button listeners are
     * set again each time it is shown.
     */
    private lateinit var registrationDialog: Dialog
    /**
     * Reused for every update response, so each case must set its negative button and cancelable
     * flag itself.
     */
    private lateinit var appUpdateDialog: AlertDialog.Builder

    /**
     * Empty until a remote config fetch succeeds. While it is empty, the what's-new button shows a
     * notice instead of opening a screen.
     */
    private var whatsNewHtml: String = ""

    /**
     * Opens the system location settings only when both the GPS and network providers are off. It
     * does not wait for the user to return.
     */
    private fun openLocationSettingsIfDisabled() {
        val locationManager: LocationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

    }

    /**
     * LiveData observers deliver only while the activity is at least started. That is why
     * appUpdateDialog, which onCreate assigns after this call, already exists when the update
     * observer runs.
     */
    private fun observeViewModel() {
        // Any error code shows the error layout with the default message and a try-again button;
        // the code's value is not read.
        homeViewModel.errorCode.observe(this, Observer<Int?> { _ ->
            showSomethingWrongLayout(null, true, true)
        })

        // On success, the mac id and user id are stored for later use by showConnectionDialog. On
        // failure, the server message is shown without a try-again button.
        homeViewModel.userResponse.observe(this, Observer<UserResponse?> { response: UserResponse? ->
            if (response!!.status) {
                DeviceStore.saveMacId(response.mac_id)
                DeviceStore.saveUserId(response.id)
            } else {
                showSomethingWrongLayout(response.message, true, false)
            }
        })

        // Answers both the OTP request and the card verification. On success a toast is shown, and
        // code 1 also closes the registration dialog if it is open. On failure the message is
        // written into the dialog's error text and shown as a toast.
        homeViewModel.mobileResponse.observe(this, Observer<RiderLoginResponse?> { response: RiderLoginResponse? ->
            if (response!!.status) {
                AppUtils.showMessage(this, response.message)
                if (response.code == 1 && registrationDialog.isShowing) {
                    registrationDialog.dismiss()
                }
            } else {
                registrationDialog.findViewById<TextView>(ViewIds.tvErrorMessage).text = response.message
                AppUtils.showMessage(this, response.message)
            }
        })

        // Each update response sets the title, message and Update button. force_update gives a
        // dialog with no Cancel that cannot be dismissed. soft_update gives a cancelable one with
        // Cancel. When both flags are false, nothing is shown. For example, force_update false and
        // soft_update true yields Update plus Cancel.
        homeViewModel.appUpdateResponse.observe(this, Observer<AppUpdateResponse?> { response: AppUpdateResponse? ->
            if (response!!.status) {
                appUpdateDialog.setTitle(getString(R.string.new_update_title))
                appUpdateDialog.setMessage(getString(R.string.new_update_msg))
                appUpdateDialog.setPositiveButton(
                    getString(R.string.update),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            // Opens the server-supplied app_url with ACTION_VIEW, so the system
                            // picks the app that handles that link.
                            intent.data = Uri.parse(response.app_url)
                            startActivity(intent)
                        }
                    })

                if (response.force_update!!) {
                    // The negative button is cleared because the builder is reused. A Cancel
                    // button left from an earlier soft update would otherwise appear on a forced
                    // update.
                    appUpdateDialog.setNegativeButton(null, null)
                    appUpdateDialog.setCancelable(false)
                    appUpdateDialog.create().show()
                } else if (response.soft_update!!) {
                    appUpdateDialog.setNegativeButton(getString(R.string.cancel), ConnectionDismissListener())
                    appUpdateDialog.setCancelable(true)
                    appUpdateDialog.create().show()
                }
            } else {
                showSomethingWrongLayout(response.message, true, false)
            }
        })
    }

    /**
     * The message comes from the reader through showResponse and is later passed to verifyCard.
     * The early return keeps an open dialog from being rewired. A null message shows a request to
     * punch again instead of the dialog.
     */
    private fun showRegistrationDialog(message: String?) {
        if (registrationDialog != null && registrationDialog.isShowing) {
            return
        }


        if (message != null) {
            registrationDialog.setContentView(R.layout.dialog_rider_register)
            registrationDialog.findViewById<Button>(ViewIds.btnGo).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Clears any error left from a previous request before validating again.
                    registrationDialog.findViewById<TextView>(ViewIds.tvErrorMessage).text =""
                    // Only the length is checked: exactly 10 characters passes, and digits are not
                    // verified.
                    if (registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text == null
                        || registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text!!.length != 10
                    ) {
                        AppUtils.showNotice(this@HomeActivity, getString(R.string.error_mobileNumber))
                    } else {
                        homeViewModel.requestMobileOtp(
                            registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text.toString()
                        )
                    }

                }
            })
            registrationDialog.findViewById<Button>(ViewIds.btnSubmit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Submit checks the mobile number again, since it may have been edited after
                    // the OTP was requested.
                    if (registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text == null || registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text!!.length != 10) {
                        AppUtils.showNotice(this@HomeActivity, getString(R.string.error_mobileNumber))
                        return
                    }

                    // The OTP must be exactly 6 characters. Any other length shows a message, and
                    // nothing is sent.
                    if (registrationDialog.findViewById<EditText>(ViewIds.etEnterOTP) == null
                        || registrationDialog.findViewById<EditText>(ViewIds.etEnterOTP).text!!.length != 6
                    ) {
                        AppUtils.showMessage(this@HomeActivity, getString(R.string.error_otp))
                        return
                    }

                    // Sends the mobile number, the OTP and the reader message captured when the
                    // dialog was opened. The outcome arrives through the mobileResponse observer.
                    homeViewModel.verifyCard(registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text.toString(),
                        registrationDialog.findViewById<EditText>(ViewIds.etEnterOTP).text.toString(),
                        message)
                }
            })

            registrationDialog.findViewById<Button>(ViewIds.btnCancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    registrationDialog.dismiss()
                }
            })
            registrationDialog.show()
        } else {
            AppUtils.showMessage(this, getString(R.string.please_punch_again))
        }
    }

    /**
     * Builds a new alert from the shared builder, using the reader's string resource id as the
     * message. It is shown only while the activity is not finishing.
     */
    private fun showDisconnectedAlert(messageId: Int) {
        alertDialogBuilder.setTitle(R.string.disconnected)
        alertDialogBuilder.setMessage(getString(messageId))
        alertDialogBuilder.setPositiveButton(getString(R.string.okay), BluetoothDismissListener)
        alertDialog = alertDialogBuilder.create()

        if (!isFinishing) {
            if (alertDialog != null && !alertDialog!!.isShowing) {
                alertDialog!!.show()
            }
        }
    }

    /**
     * Disconnects the reader before showing the NFC alert, so the reader is already released when
     * the user sees the message.
     */
    private fun showNfcAlert() {
        readerController?.disconnect()
        alertDialogBuilder.setTitle(R.string.disconnected)
        alertDialogBuilder.setMessage(R.string.turn_on_off_nfc)
        alertDialogBuilder.setPositiveButton(R.string.okay, NfcDismissListener)
        alertDialog = alertDialogBuilder.create()


        if (!isFinishing) {
            if (alertDialog != null && !alertDialog!!.isShowing) {
                alertDialog!!.show()
            }
        }
    }

    /**
     * true shows the Connect label on black, false shows the Disconnect label on grey. It also
     * sets pollPending, so the label always matches it.
     */
    private fun setConnectLyncButton(connect: Boolean) {
        pollPending = !connect
        if (connect) {
            findViewById<Button>(ViewIds.connectLyncButton).setText(getString(R.string.connect_lync_title))
            findViewById<Button>(ViewIds.connectLyncButton).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.black_app
                )
            )
        } else {
            findViewById<Button>(ViewIds.connectLyncButton).setText(getString(R.string.disconnect_lync))
            findViewById<Button>(ViewIds.connectLyncButton).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.grey_7f7f7f
                )
            )
        }
    }

    /**
     * Three inputs drive this: visible shows or hides the whole layout, a null message falls back
     * to the generic error string, and showTryAgain shows or hides the retry button.
     */
    private fun showSomethingWrongLayout(
        message: String?,
        visible: Boolean,
        showTryAgain: Boolean
    ) {
        if (visible) {
            findViewById<View>(ViewIds.layoutSomethingWrong).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.layoutSomethingWrong).visibility = View.GONE
        }

        if (message != null) {
            findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<TextView>(ViewIds.tvMessage)
                .text = message
        } else {
            findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<TextView>(ViewIds.tvMessage)
                .text = getString(R.string.something_went_wrong)
        }

        if (!showTryAgain) {
            findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<Button>(ViewIds.btnTryAgain).visibility =
                View.GONE
        } else {
            findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<Button>(ViewIds.btnTryAgain).visibility =
                View.VISIBLE
        }
    }

    /**
     * Runs without runOnUiThread. It resets the main button and shows the NFC alert, which also
     * disconnects the reader.
     */
    override fun resetConnection() {
        setConnectLyncButton(true)
        showNfcAlert()
    }

    /**
     * Used for reader errors. The main button goes back to Connect, and the alert shows the given
     * string resource.
     */
    override fun showMessage(messageId: Int) {
        runOnUiThread {
            setConnectLyncButton(true)
            showDisconnectedAlert(messageId)
        }
    }

    /**
     * Toggles the progress bar inside whichever connection dialog is current at the time the UI
     * thread runs this.
     */
    override fun setLoading(visible: Boolean) {
        runOnUiThread {
            if (visible) {
                connectionDialog.findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).visibility =
                    View.VISIBLE
            } else {
                connectionDialog.findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Hands the reader's message to the registration dialog; a null message leads to the
     * punch-again notice.
     */
    override fun showResponse(message: String?) {
        runOnUiThread {
            showRegistrationDialog(message)
        }
    }

    /**
     * Asks the user to enable Bluetooth under request code 1, which onActivityResult handles. The
     * connection dialog opens here only when Bluetooth and internet are already both on. Otherwise
     * it opens from onActivityResult on RESULT_OK, and that path does not check the internet
     * again.
     */
    public fun ensureBluetoothAndInternet() {
        if (!bluetoothAdapter.isEnabled) {
            val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBluetoothIntent, 1)
        }
        if (!NetworkUtils.isInternetConnected) {
            Toast.makeText(this, "Please turn on the internet", Toast.LENGTH_SHORT).show()
        }
        if (bluetoothAdapter.isEnabled && NetworkUtils.isInternetConnected) {
            showConnectionDialog(false)
        }
    }

    /**
     * Moves the dialog through connect, then auth, then poll. State 1 on connect turns it green,
     * disables it and enables auth. State 1 on auth does the same and enables poll. State 1 on
     * poll closes the dialog. Other states grey the button: connect and poll are re-enabled, while
     * auth stays disabled. Unknown button ids are ignored.
     */
    override fun setButtonState(buttonId: Int, state: Int) {
        runOnUiThread {
            when (buttonId) {
                R.id.btn_connect -> {
                    if (state == 1) {
                        connectionDialog.findViewById<Button>(ViewIds.btn_connect)
                            .setBackgroundColor(resources.getColor(R.color.dark_green))
                        connectionDialog.findViewById<Button>(ViewIds.btn_connect).isEnabled = false
                        connectionDialog.findViewById<Button>(ViewIds.btn_auth).isEnabled = true
                    } else {
                        connectionDialog.findViewById<Button>(ViewIds.btn_connect).isEnabled = true
                        connectionDialog.findViewById<Button>(ViewIds.btn_connect)
                            .setBackgroundColor(resources.getColor(R.color.grey_a9a9a9))
                    }
                }
                R.id.btn_auth -> {
                    if (state == 1) {
                        connectionDialog.findViewById<Button>(ViewIds.btn_auth)
                            .setBackgroundColor(resources.getColor(R.color.dark_green))
                        connectionDialog.findViewById<Button>(ViewIds.btn_auth).isEnabled = false
                        connectionDialog.findViewById<Button>(ViewIds.btn_poll).isEnabled = true
                    } else {
                        connectionDialog.findViewById<Button>(ViewIds.btn_auth)
                            .setBackgroundColor(resources.getColor(R.color.grey_a9a9a9))
                        connectionDialog.findViewById<Button>(ViewIds.btn_auth).isEnabled = false
                    }
                }
                R.id.btn_poll -> {
                    if (state == 1) {
                        // Poll success has effect only while the dialog is showing. The main
                        // button then switches to Disconnect, which also keeps pollPending true.
                        if (!isFinishing && connectionDialog != null && connectionDialog.isShowing) {
                            connectionDialog.dismiss()
                            pollPending = true
                            setConnectLyncButton(false)
                        }
                    } else {
                        connectionDialog.findViewById<Button>(ViewIds.btn_poll).isEnabled = true
                        connectionDialog.findViewById<Button>(ViewIds.btn_poll)
                            .setBackgroundColor(resources.getColor(R.color.grey_a9a9a9))
                    }
                }

            }
        }
    }

    /**
     * Request code 1 is the Bluetooth enable request. Cancelling shows a message and asks again,
     * so the prompt returns after every refusal. Accepting opens the connection dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, R.string.bluetooth_permission_msg, Toast.LENGTH_LONG).show()
            val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBluetoothIntent, 1)
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showConnectionDialog(false)
        }
    }


    /**
     * Maps each listed view id to the screen it opens; other ids do nothing.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.addOyeMoneyPlusBtn -> {
                startActivity(Intent(this, AddOyeMoneyPlusRegistration::class.java))
            }
            R.id.bookingAcceptanceDashboardBtn -> {
                startActivity(Intent(this, BookingAcceptanceActivity::class.java))
            }
            R.id.bookingDashboardBtn -> {
                startActivity(Intent(this, BookingDashboardActivity::class.java))
            }
            R.id.cashCollectionBtn -> {
                startActivity(Intent(this, CashCollectionActivity::class.java))
            }
            R.id.demandHeatMapBtn -> {
                startActivity(Intent(this, DemandHeatMapActivity::class.java))
            }
            R.id.driverPartnerSafetyBtn -> {
                startActivity(Intent(this, DriverPartnerSafetyActivity::class.java))
            }
            R.id.inactiveVehiclesBTN -> {
                startActivity(Intent(this, InactiveVehicleActivity::class.java))
            }
            R.id.ninjaDashboardBtn -> {
                startActivity(Intent(this, PassDashboardActivity::class.java))
            }
            R.id.ninjaDashboardOyeMoneyBtn -> {
                startActivity(Intent(this, OyeMoneyPlusDashboardActivity::class.java))
            }
            R.id.routeWiseVehicleBtn -> {
                startActivity(Intent(this, RouteWiseVehicleActivity::class.java))
            }
            R.id.sellOyePassBtn -> {
                startActivity(Intent(this, SellOyePassActivity::class.java))
            }
            R.id.vehicleProfileDashboardBtn -> {
                startActivity(Intent(this, VehicleProfileActivity::class.java))
            }
        }
    }

    /**
     * Order matters: the view model is needed before observeViewModel and fetchUser, and the
     * reader and dialogs must exist before any reader callback or click uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        readerController = ReaderPresenter(this, this)
        connectionDialog = AppCompatDialog(this)
        registrationDialog = Dialog(this)
        observeViewModel()
        homeViewModel.fetchUser()

        // Uses the Material alert theme on API 21 and above, and the builder's default theme below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder =
                AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            appUpdateDialog =
                AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            alertDialogBuilder = AlertDialog.Builder(this)
            appUpdateDialog = AlertDialog.Builder(this)
        }


        // The outer try covers getting the instance and starting the fetch. The inner try covers
        // reading the values. If the task fails, a toast is shown, whatsNewHtml stays empty and
        // the button keeps its layout visibility.
        try {

            // Get Firebase Remote Config object instance
            val remoteConfig = FirebaseRemoteConfig.getInstance()

            // Fetch remote config from Firebase server
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this,
                    OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            try {
                                // The button is hidden when whats_new_visibility is false and
                                // shown when it is true.
                                findViewById<Button>(ViewIds.whatsNewBtn).visibility =
                                    if (!remoteConfig.getBoolean("whats_new_visibility")) {
                                        View.GONE
                                    } else {
                                        View.VISIBLE
                                    }
                                whatsNewHtml = remoteConfig.getString("whats_new_html")
                                AppUtils.log("datafrom remote ",whatsNewHtml)

                            } catch (e: Exception) {
                                // Any error while reading the values hides the button, so it never
                                // opens with half-read data.
                                findViewById<Button>(ViewIds.whatsNewBtn).visibility = View.GONE
                                AppUtils.logException(e)
                            }
                        } else {
                            Toast.makeText(this@HomeActivity, "Fetch failed",
                                Toast.LENGTH_SHORT).show()
                        }
                    })
        } catch (e: Exception) {
            AppUtils.log("crash - remote config",e.toString())
            AppUtils.logException(e)
        }

    findViewById<View>(ViewIds.sellOyeTicketBtn).setOnClickListener {
        startActivity(Intent(this@HomeActivity, SellTicketActivity::class.java))
    }

    // Empty HTML gives a notice. Otherwise the HTML is passed to WhatsNewActivity under the "data"
    // extra.
    findViewById<Button>(ViewIds.whatsNewBtn).setOnClickListener {
        if (whatsNewHtml.isEmpty()) {
            AppUtils.showNotice(this, getString(R.string.nothing_new_found))
        } else {
            val i = Intent(this, WhatsNewActivity::class.java)
            i.putExtra("data", whatsNewHtml)
            startActivity(i)
        }
    }


    findViewById<View>(ViewIds.searchRideHistoryBtn).setOnClickListener {
        startActivity(Intent(this@HomeActivity, SearchRideActivity::class.java))
    }

    findViewById<View>(ViewIds.dashboardBtn).setOnClickListener {
        startActivity(Intent(this@HomeActivity, DashboardActivity::class.java))
    }

    // Try again only hides the error layout; it does not repeat the failed request.
    findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<Button>(ViewIds.btnTryAgain).setOnClickListener {
        showSomethingWrongLayout(null, false, true)
    }

    // Permissions are requested under code 124, but the click goes on without waiting for the
    // answer. With pollPending set, the reader is disconnected and the button reset. Otherwise
    // location and then Bluetooth and internet are checked, and the last check may open the
    // connection dialog.
    findViewById<Button>(ViewIds.connectLyncButton).setOnClickListener {

        if (!PermissionUtils.hasPermissions(this@HomeActivity)) {
            PermissionUtils.requestPermissions(this@HomeActivity, 124)
        }

        if (pollPending) {
            readerController?.disconnect()
            pollPending = false
            setConnectLyncButton(true)
        } else {
            openLocationSettingsIfDisabled()
            ensureBluetoothAndInternet()
        }


    }

    findViewById<ImageView>(ViewIds.ivProfile).setOnClickListener {

        startActivity(Intent(this, ProfileActivity::class.java))

    }


    findViewById<Button>(ViewIds.btnUploadPamphlet).setOnClickListener {
        startActivity(Intent(this, UploadPamphletActivity::class.java))
    }

}

/**
 * The reader is disconnected on destroy, so the presenter does not keep a link to a dead activity,
 * and dialogs still showing are dismissed so their windows do not outlive it.
 */
override fun onDestroy() {
    super.onDestroy()
    readerController?.disconnect()
    connectionDialog.dismiss()
    alertDialog?.dismiss()
}

/**
 * Rechecks the permissions themselves instead of reading grantResults, and shows a notice only if
 * they are still missing.
 */
override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
) {
    if (requestCode == 124) {
        if (!PermissionUtils.hasPermissions(this)) {
            AppUtils.showNotice(this@HomeActivity, getString(R.string.permission_msg))
        }
    }
}

/**
 * A connection dialog left open is replaced with a fresh, non-cancelable one. An update check with
 * the installed versionCode runs on every resume, and its result reaches the appUpdateResponse
 * observer.
 */
override fun onResume() {
    super.onResume()
    if (!isFinishing) {
        if (connectionDialog.isShowing) {
            connectionDialog.dismiss()
            showConnectionDialog(false)
        }
    }
    homeViewModel.checkUpdate(packageManager.getPackageInfo(packageName, 0).versionCode)

}

/**
 * A missing or NA mac id stops here with a message. The reader needs a linked device, which
 * fetchUser stores.
 */
fun showConnectionDialog(cancelable: Boolean?) {
    if (DeviceStore.getMacId() == null || DeviceStore.getMacId() == getString(R.string.NA)) {
        AppUtils.showMessage(this, getString(R.string.error_mac_id_notlinked))
        return
    }

    if (!isFinishing) {
        if (connectionDialog.isShowing) {
            connectionDialog.dismiss()
        }
    }

    // A new dialog each time means the listeners and button states start fresh. Assigning it to
    // the field makes later reader callbacks target this one.
    connectionDialog = AppCompatDialog(this)
    connectionDialog.window!!.setLayout(WRAP_CONTENT, MATCH_PARENT)
    connectionDialog.setContentView(R.layout.dialog_connect_reader)
    // Every caller in this class passes false, so the dialog closes only through its cancel icon
    // or code.
    connectionDialog.setCancelable(cancelable!!)
    connectionDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    connectionDialog.window!!.setGravity(Gravity.CENTER)
    // The cancel icon clears the poll state and restores the Connect label before closing the
    // dialog.
    connectionDialog.findViewById<ImageView>(ViewIds.iv_cancel).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            pollPending = false
            setConnectLyncButton(true)
            connectionDialog.cancel()
        }
    })
    // Each tap calls disconnect and then connect.
    connectionDialog.findViewById<Button>(ViewIds.btn_connect).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            readerController!!.disconnect()
            readerController!!.connect()
        }
    })
    connectionDialog.findViewById<Button>(ViewIds.btn_auth).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            readerController!!.authenticate()
        }
    })
    // Polling is the last step; setButtonState enables this button once auth reports state 1.
    connectionDialog.findViewById<Button>(ViewIds.btn_poll).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            readerController!!.poll()
        }
    })

    if (!isFinishing) {
        if (!connectionDialog.isShowing) {
            connectionDialog.show()
        }
    }


}

/**
 * Shows the card-not-allowed layout in a new cancelable, centred dialog. It is not stored in a
 * field, so onDestroy does not dismiss it.
 */
override fun showAuthFailed() {

    runOnUiThread {
        val dialog = AppCompatDialog(this)
        val inflater = LayoutInflater.from(this)
        val view: View = inflater.inflate(R.layout.dialog_card_notallowed, null)
        dialog.window!!.setLayout(WRAP_CONTENT, WRAP_CONTENT)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window!!.setGravity(Gravity.CENTER)
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        dialog.show()
    }
}


}
