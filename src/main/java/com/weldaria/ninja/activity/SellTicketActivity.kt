/*
 * Lets a user pick a metro region, a boarding stand and a destination stand from three spinners,
 * enter a mobile number, and submit a ticket through SellTicketViewModel. Regions arrive
 * asynchronously from BookingViewModel's regionsResponse, and the same regions list both fills the
 * metro spinner and resolves the positions the stand listeners receive. The listeners record
 * selectedMetroIndex, boardingPointId and destinationPointId, which the payment button checks
 * before submitting. The ticketResponse then opens SellTicketConfirmActivity, shows an alert,
 * opens a registration dialog for mobile OTP requests and checks, or reveals the error layout.
 */
package com.weldaria.ninja.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.model.Stand
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import com.weldaria.ninja.viewmodel.SellTicketViewModel

class SellTicketActivity : AppCompatActivity() {

    /**
     * Created in onCreate, but it gets its layout only when showRegistrationForm runs, and the
     * mobileResponse observer reads views from that layout.
     */
    private lateinit var registrationDialog: Dialog
    private lateinit var metroAdapter: ArrayAdapter<String>
    private lateinit var boardingPointAdapter: ArrayAdapter<String>
    private lateinit var destinationPointAdapter: ArrayAdapter<String>

    private lateinit var homeViewModel: BookingViewModel
    private lateinit var sellTicketViewModel: SellTicketViewModel

    /**
     * Holds a spinner position, not a region index: the region is regions[selectedMetroIndex - 1],
     * and -1 means nothing is selected.
     */
    private var selectedMetroIndex = -1
    /**
     * Assigned only by a successful regionsResponse, so every listener path that indexes it needs
     * a metro position above 0.
     */
    private lateinit var regions: ArrayList<Region>
    /**
     * Both point ids hold Stand.id values, not spinner positions, with -1 meaning no stand is
     * chosen.
     */
    private var boardingPointId = -1
    private var destinationPointId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell_ticket)
        registrationDialog = Dialog(this)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbarSellTicket))
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)
        sellTicketViewModel = ViewModelProvider(this).get(SellTicketViewModel::class.java)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.sell_oye_ticket)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24px)

        // The observers are registered before fetchRegions starts, so regionsResponse is being watched
        // when it fills the metro spinner.
        observeViewModels()
        homeViewModel.fetchRegions()

        // LiveData delivers to a lifecycle owner only once it is at least started, so these
        // adapters exist before the regionsResponse observer calls fillMetroAdapter.
        metroAdapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line)
        boardingPointAdapter =
            ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line)
        destinationPointAdapter =
            ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line)

        findViewById<Spinner>(ViewIds.spinnerMetro).adapter = metroAdapter
        findViewById<Spinner>(ViewIds.spinnerBoardingPt).adapter = boardingPointAdapter
        findViewById<Spinner>(ViewIds.spinnerDestinationPt).adapter = destinationPointAdapter

        findViewById<Spinner>(ViewIds.spinnerMetro).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    selectedMetroIndex = position
                    // Position 0 is the "Select Metro Station" placeholder added by
                    // fillMetroAdapter, so region i sits at position i + 1. Only positions above 0
                    // read regions, which is set once regionsResponse succeeds.
                    if (position == 0) {
                        clearPointAdapters()
                    } else {
                        // fillStandAdapters calls clearPointAdapters first, so switching regions
                        // also resets both stand ids to -1.
                        fillStandAdapters(regions[position - 1].stands!!)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Resetting to -1 makes the payment check reject the form until a metro is
                    // picked again.
                    selectedMetroIndex = -1
                }
            }
        findViewById<Spinner>(ViewIds.spinnerBoardingPt).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the placeholder, which leaves boardingPointId as
                    // clearPointAdapters set it.
                    if (position == 0) {
                        return
                    }
                    // A new boarding stand is taken when it differs from the destination.
                    // Otherwise the alert is shown and the previous boarding id is kept.
                    val picked = regions[selectedMetroIndex - 1].stands!![position - 1].id!!
                    // For example, metro position 2 and boarding position 3 read
                    // regions[1].stands[2], and that stand's id is kept only if it differs from
                    // destinationPointId.
                    if (picked != destinationPointId) {
                        boardingPointId = picked
                    } else {
                        AppUtils.showAlert(
                            this@SellTicketActivity,
                            getString(R.string.error_boarding_destination)
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    boardingPointId = -1
                }
            }
        findViewById<Spinner>(ViewIds.spinnerDestinationPt).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position == 0) {
                        return
                    }
                    // Unlike boarding, the destination id is stored even when it matches the
                    // boarding id, so the payment button's equality check is what finally blocks
                    // that pair.
                    destinationPointId = regions[selectedMetroIndex - 1].stands!![position - 1].id!!
                    if (boardingPointId == destinationPointId && (boardingPointId != -1 || destinationPointId != -1)) {
                        AppUtils.showAlert(
                            this@SellTicketActivity,
                            getString(R.string.error_boarding_destination)
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    destinationPointId = -1
                }
            }
        findViewById<Button>(ViewIds.btnProceedPayment).setOnClickListener {
            // Only the length is checked, and it must be exactly 10 characters; the same text is
            // sent as the mobile number.
            if (findViewById<EditText>(ViewIds.etEnterMobileNo).text.length != 10) {
                AppUtils.showAlert(this, getString(R.string.error_mobileNumber))
                return@setOnClickListener
            }
            // -1 means nothing is selected for any of the three spinners, and metro 0 is its
            // placeholder. Equal boarding and destination ids are rejected here even when the
            // earlier alerts let them through.
            if (selectedMetroIndex < 1 || boardingPointId == -1 || destinationPointId == -1 || boardingPointId == destinationPointId) {
                AppUtils.showMessage(this, getString(R.string.error_select_all_field))
                return@setOnClickListener
            }
            // The region id comes from the stored spinner position, so metro position 2 submits
            // regions[1].id.
            sellTicketViewModel.submitTicket(
                regions[selectedMetroIndex - 1].id!!,
                boardingPointId,
                destinationPointId,
                1,
                findViewById<EditText>(ViewIds.etEnterMobileNo).text.toString()
            )
        }

        val layoutSomethingWrong = findViewById<View>(ViewIds.layoutSomethingWrong)
        // Try again only hides the error layout; it does not refetch regions or resubmit the
        // ticket.
        layoutSomethingWrong.findViewById<Button>(ViewIds.btnTryAgain).setOnClickListener {
            applyErrorVisibility(false)
        }
    }

    private fun observeViewModels() {
        // Any value emitted on errorCode reveals the error layout; the value itself is not read.
        sellTicketViewModel.errorCode.observe(this, Observer {
            applyErrorVisibility(true)
        })
        sellTicketViewModel.ticketResponse.observe(this, Observer {
            if (it.status) {
                val intent = Intent(this, SellTicketConfirmActivity::class.java)
                // The whole response object goes to the confirm screen under the key "sellTicket".
                intent.putExtra("sellTicket", it)
                startActivity(intent)
            } else {
                // On failure, code 2 only alerts, code 3 alerts and then opens the registration
                // dialog, and any other code shows the error layout with the server message in
                // tvMessage.
                when (it.code) {
                    2 -> {
                        AppUtils.showAlert(this, it.message)
                    }
                    3 -> {
                        AppUtils.showAlert(this, it.message)
                        showRegistrationForm()
                    }
                    else -> {
                        applyErrorVisibility(true)
                        this.findViewById<View>(ViewIds.layoutSomethingWrong)
                            .findViewById<TextView>(ViewIds.tvMessage).text = it.message
                    }
                }
            }
        })
        // Success shows the message, and code 1 also closes the registration dialog. A failure
        // writes the message into the dialog's tvErrorMessage, which exists only after
        // showRegistrationForm has set the dialog layout.
        homeViewModel.mobileResponse.observe(this, Observer {
            if (it.status) {
                AppUtils.showMessage(this, it.message)
                // Success codes other than 1 leave the dialog open, so the user can go on to enter
                // the OTP.
                when (it.code) {
                    1 -> {
                        if (registrationDialog.isShowing) {
                            registrationDialog.dismiss()
                        }
                    }
                }
            } else {
                registrationDialog.findViewById<TextView>(ViewIds.tvErrorMessage).text = it.message
                AppUtils.showMessage(this, it.message)
            }
        })
        homeViewModel.regionsResponse.observe(this, Observer {
            if (it.status) {
                // A successful regionsResponse is required to carry regions, or !! throws. The same
                // list backs both the metro spinner and the index lookups in the listeners.
                regions = it.regions!!
                // fillMetroAdapter clears the old entries first, so a second successful response
                // replaces the list instead of appending to it.
                fillMetroAdapter(regions)
            } else {
                applyErrorVisibility(true)
            }
        })
    }

    /**
     * Both adapters get the same stand names in the same order after their placeholders, so
     * position p in either spinner maps to stands[p - 1].
     */
    private fun fillStandAdapters(stands: ArrayList<Stand>) {
        clearPointAdapters()
        for (point in stands) {
            boardingPointAdapter.add(point.name)
            destinationPointAdapter.add(point.name)
        }
    }

    /**
     * Each adapter gets its placeholder back at position 0, which keeps every listener's position
     * - 1 offset valid. The old region's stands are no longer chosen, so both must be picked again.
     */
    private fun clearPointAdapters() {
        boardingPointAdapter.clear()
        destinationPointAdapter.clear()
        // Adapter placeholder text is hard-coded here, and the listeners rely only on its position
        // 0.
        boardingPointAdapter.add("Select Boarding Point")
        destinationPointAdapter.add("Select Destination Point")
        boardingPointId = -1
        destinationPointId = -1
        // Forcing position 0 keeps the spinners in step with the -1 ids set just above.
        findViewById<Spinner>(ViewIds.spinnerBoardingPt).setSelection(0)
        findViewById<Spinner>(ViewIds.spinnerDestinationPt).setSelection(0)
    }

    /**
     * The placeholder goes first and then the region names in list order, so regions[i] appears at
     * spinner position i + 1.
     */
    private fun fillMetroAdapter(regions: ArrayList<Region>) {
        metroAdapter.clear()
        metroAdapter.add("Select Metro Station")
        for (region in regions) {
            metroAdapter.add(region.name)
        }
    }

    /**
     * The home button closes this screen, and false is returned for every item, including home.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return false
    }

    /**
     * Each call sets the dialog layout again and rebinds its three buttons. Results from the OTP
     * request and check come back through the mobileResponse observer.
     */
    private fun showRegistrationForm() {
        registrationDialog.setContentView(R.layout.dialog_rider_register)
        registrationDialog.findViewById<Button>(ViewIds.btnGo).setOnClickListener {
            // Go needs a 10-character number in etMobileNo and then requests an OTP for that text.
            if (registrationDialog.findViewById<EditText>(ViewIds.etMobileNo)
                    .text == null || registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text.length != 10
            ) {
                AppUtils.showAlert(this, getString(R.string.error_mobileNumber))
                return@setOnClickListener
            }
            homeViewModel.requestMobileOtp(registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text.toString())
        }
        registrationDialog.findViewById<Button>(ViewIds.btnSubmit).setOnClickListener {
            if (registrationDialog.findViewById<EditText>(ViewIds.etMobileNo)
                    .text == null || registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text.length != 10
            ) {
                AppUtils.showAlert(this, getString(R.string.error_mobileNumber))
                return@setOnClickListener
            } else if (registrationDialog.findViewById<EditText>(ViewIds.etEnterOTP) == null || registrationDialog.findViewById<EditText>(
                    ViewIds.etEnterOTP
                ).text.length != 6
            ) {
                AppUtils.showMessage(this, getString(R.string.error_otp))
                return@setOnClickListener
            }
            homeViewModel.verifyMobileOtp(
                registrationDialog.findViewById<EditText>(ViewIds.etMobileNo).text.toString(),
                registrationDialog.findViewById<EditText>(ViewIds.etEnterOTP).text.toString()
            )
        }
        registrationDialog.findViewById<Button>(ViewIds.btnCancel).setOnClickListener {
            registrationDialog.dismiss()
        }
        registrationDialog.show()
    }

    /**
     * GONE removes the error layout from layout space, while VISIBLE shows it over the form; the
     * other branches only choose between these two states.
     */
    private fun applyErrorVisibility(show: Boolean) {
        this.findViewById<View>(ViewIds.layoutSomethingWrong).visibility =
            if (show) View.VISIBLE else View.GONE
    }
}
