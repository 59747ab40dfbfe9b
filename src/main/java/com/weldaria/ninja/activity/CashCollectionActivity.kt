/*
 * Shows a screen where the user picks a region, a date and a time-slot chip and enters a VBN, then
 * lists the cash collected for that filter. Regions are fetched through BookingViewModel when the
 * screen is created and fill a spinner whose positions map back to the regions list. Picking a
 * chip sets startTime and endTime and sends the cash request, which also reads the region id, the
 * date button text and the VBN text. Three LiveData observers handle regions, error codes and cash
 * results, and errors or a failed status show the shared error layer.
 */
package com.weldaria.ninja.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.weldaria.ninja.R
import com.weldaria.ninja.adapter.CashCollectedAdapter
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_cash_collection.*
import kotlinx.android.synthetic.main.layout_something_wrong.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CashCollectionActivity : AppCompatActivity() {

    /**
     * Holds the id of the region at the spinner's current position; it stays 0 until
     * onItemSelected first runs, and is sent unchanged in the cash request.
     */
    private var regionId = 0

    /**
     * Shown in tvRegionValue only after a successful cash result, so it reflects the spinner
     * selection at the moment that result arrives.
     */
    private lateinit var regionName: String
    /**
     * startTime and endTime are hour strings written only by applyChipTimeRange, so
     * loadCashCollection relies on a chip having set them first.
     */
    private lateinit var startTime: String
    private lateinit var endTime: String

    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var cashCollectionAdapter: CashCollectedAdapter
    private lateinit var regionAdapter: ArrayAdapter<String>
    private lateinit var homeViewModel: BookingViewModel
    private lateinit var regions: ArrayList<Region>

    /**
     * Today's year, month and day are kept only to seed the picker dialog; month is zero-based, as
     * Calendar returns it.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    var dateFormat: SimpleDateFormat? = null
    /**
     * Shared by onCreate, which reads today from it, and DateSetListener, which overwrites it, so
     * dateBtn always shows its latest value.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private val datePattern = "yyyy-MM-dd"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_collection)

        //set toolbar
        toolbar.title = getString(R.string.cash_collection_vehicle)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //init view model
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)

        /*init date */
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        day = calendar.get(Calendar.DAY_OF_MONTH)

        dateFormat = SimpleDateFormat(datePattern, Locale.US)
        /*set date in button */
        dateBtn.text = dateFormat!!.format(calendar.time)

        // Built once in onCreate, with today's date as its initial selection.
        datePickerDialog = DatePickerDialog(this, DateSetListener(), year, month, day)

        regionAdapter =
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line)
        spinnerRegion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // The !! throws if a region arrives without an id; the position is valid only
                // while regions and regionAdapter hold matching lists.
                regionId = regions[position].id!!
                regionName = regions[position].name.toString()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        //init list adapter
        cashCollectionAdapter = CashCollectedAdapter()
        cashRecyclerView.layoutManager = LinearLayoutManager(this)
        cashRecyclerView.adapter = cashCollectionAdapter

        // Retry hides the error layer and asks again for regions that never arrived; a failed
        // cash request needs a chip picked again.
        layoutSomethingWrong.btnTryAgain.setOnClickListener {
            layoutSomethingWrong.visibility = View.GONE
            if (regionAdapter.isEmpty) {
                progressBar.show()
                homeViewModel.fetchRegions()
            }
        }

        observeViewModel()

        homeViewModel.fetchRegions()

        // Attached after the fetch has started, so the spinner stays empty until the
        // regionsResponse observer fills regionAdapter.
        spinnerRegion.adapter = regionAdapter
        //setup chip group listener
        chipGroup.setOnCheckedChangeListener(object : ChipGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: ChipGroup?, checkedId: Int) {
                // When the checked chip is cleared, no chip is found for the id and
                // applyChipTimeRange ignores the null.
                val chip = chipGroup.findViewById<Chip>(checkedId)
                applyChipTimeRange(chip)
            }
        })
    }


    /**
     * Sends nothing and shows a message while the VBN field is empty; the date is taken from the
     * button text, so it goes out in the yyyy-MM-dd pattern.
     */
    private fun loadCashCollection() {
        if (vbnET.text.isEmpty()) {
            AppUtils.showMessage(
                this@CashCollectionActivity,
                getString(R.string.error_enter_vbn)
            )
            return
        }
        progressBar.show()
        //hide previous list
        cashRecyclerView.visibility = View.GONE
        //load cash collection api
        homeViewModel.fetchCashCollection(
            regionId,
            dateBtn.text.toString(),
            startTime.trim(),
            endTime.trim(),
            vbnET.text.toString()
        )
    }

    /*it is used to observe for completion and error */
    private fun observeViewModel() {
        homeViewModel.regionsResponse.observe(this, { response ->
            layoutSomethingWrong.visibility = View.GONE

            // Every later spinner selection indexes this list by position, so its order must match
            // the order names are added to regionAdapter below, which is emptied first so a second
            // result replaces the names.
            regions = response.regions!!
            regionAdapter.clear()

            for (region in response.regions!!) {
                regionAdapter.add(region.name!!)
            }

            progressBar.hide()
        })

        // Any error code ends loading and shows the error layer; the code value itself is not
        // read.
        homeViewModel.errorCode.observe(this, {
            progressBar.hide()
            layoutSomethingWrong.visibility = View.VISIBLE
        })

        homeViewModel.cashCollectionResponse.observe(this, { rideCashResponse ->
            progressBar.hide()
            cashRecyclerView.visibility = View.VISIBLE

            //clear previous list
            cashCollectionAdapter.clearRideCash()
            // A true status with no rows only shows a message and leaves the list empty; a true
            // status with rows fills it; a false status shows the server's message in the error
            // layer.
            if (rideCashResponse.status && rideCashResponse.ride_cash.size == 0) {
                AppUtils.showMessage(
                        this@CashCollectionActivity,
                        getString(R.string.no_data_available)
                )
            } else if (rideCashResponse.status) {
                //set selected region name
                tvRegionValue.text = regionName
                cashCollectionAdapter.replaceRideCash(rideCashResponse.ride_cash)
            } else {
                cashCollectionAdapter.clearRideCash()
                layoutSomethingWrong.visibility = View.VISIBLE
                layoutSomethingWrong.tvMessage.text = rideCashResponse.message
            }

        })
    }

    /*it is used to setup date in button after selecting date from date picker */
    inner class DateSetListener : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            // The picker's zero-based month goes straight into Calendar, so month index 2 is
            // formatted as "03".
            calendar.set(year, month, dayOfMonth)
            dateBtn.text = dateFormat!!.format(calendar.time)
        }
    }

    /**
     * Only dateBtn is handled here; clicks from any other view id do nothing.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.dateBtn -> {
                datePickerDialog.show()
            }

        }
    }

    /*It is Used to apply time ranges on load api*/
    private fun applyChipTimeRange(chip: Chip?) {

        if (chip == null) {
            return
        } else {
            // Each chip sets a window of hours and loads at once; for example, morningChip sends
            // start "6" and end "9". Any other id leaves the times unchanged and sends no request.
            when (chip.id) {
                R.id.morningChip -> {
                    startTime = "6"
                    endTime = "9"
                    loadCashCollection()
                }
                R.id.midNoonChip -> {
                    startTime = "9"
                    endTime = "12"
                    loadCashCollection()

                }
                R.id.noonChip -> {
                    startTime = "12"
                    endTime = "15"
                    loadCashCollection()

                }
                R.id.postNoonChip -> {
                    startTime = "15"
                    endTime = "18"
                    loadCashCollection()

                }
                R.id.eveningChip -> {
                    startTime = "18"
                    endTime = "21"
                    loadCashCollection()

                }
                R.id.nightChip -> {
                    startTime = "21"
                    endTime = "23"
                    loadCashCollection()

                }
            }
        }

        // Runs for every non-null chip, after any request has been started.
        AppUtils.logMessage("start end time", "$startTime $endTime")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the toolbar's up arrow, enabled in onCreate, is handled; it closes the screen, and
        // the method returns false for every item.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return false
    }


}
