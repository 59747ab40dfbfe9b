/*
 * Lists inactive vehicles for a chosen region, date and time band, and opens a detail screen for a
 * tapped group. onCreate sets up the toolbar, a date picker capped at today, the region spinner
 * and the list, then observes BookingViewModel and asks it for regions. Picking a region or a date
 * only updates state: regionId, and the date button text. A request goes out only when a time chip
 * is checked, and it reads all three values at that moment. LiveData observers hide the progress
 * bar and fill or clear the list. onResult, the BiCallback method, starts
 * InactiveVehicleDetailActivity with the group it receives.
 */
package com.weldaria.ninja.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.weldaria.ninja.R
import com.weldaria.ninja.adapter.InactiveVehicleAdapter
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.InactiveVehiclesResponse
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_inactive_vehicles.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class InactiveVehicleActivity : AppCompatActivity(), BiCallback {

    private lateinit var inactiveVehicleAdapter: InactiveVehicleAdapter

    private lateinit var regionAdapter: ArrayAdapter<String>

    private lateinit var homeViewModel: BookingViewModel

    /**
     * Stays 0 until the spinner reports a selection; each fetch sends whatever value is current.
     */
    private var regionId: Int = 0

    private lateinit var regions: ArrayList<Region>

    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * Only seed the dialog with today's date; a later pick is kept in calendar and the button
     * text, not here.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    var dateFormat: SimpleDateFormat? = null

    /**
     * Holds today at first, then the date last picked in DateSetListener.
     */
    private val calendar: Calendar = Calendar.getInstance()

    private val dateFormatPattern = "yyyy-MM-dd"

    /**
     * Hours as strings, written only by applyChipTimeRange just before a fetch reads them.
     */
    private lateinit var startTime: String
    private lateinit var endTime: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_inactive_vehicles)

        toolbar.title = getString(R.string.inactive_vehicles)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DAY_OF_MONTH]

        dateFormat = SimpleDateFormat(dateFormatPattern, Locale.US)
        // The button text is also the date sent with each fetch, so it must stay in yyyy-MM-dd.
        dateBtn.text = dateFormat!!.format(calendar.time)

        datePickerDialog =
            DatePickerDialog(this, DateSetListener(), year, month, day)

        val datePicker = datePickerDialog.datePicker
        // maxDate is the current moment, so future days cannot be picked.
        datePicker.maxDate = Date().time

        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)

        observeViewModel()
        // Observers are attached before this request, so the regions emission is not missed; the
        // spinner fills when regionsResponse emits.
        homeViewModel.fetchRegions()

        regionAdapter = ArrayAdapter(this,
            android.R.layout.simple_dropdown_item_1line)
        spinnerRegion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // regions must line up one to one with the adapter entries. Both are filled from
                // the same list in the regionsResponse observer, so position indexes the right region.
                regionId = regions[position].id!!
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerRegion.adapter = regionAdapter
        inactiveVehicleAdapter = InactiveVehicleAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = inactiveVehicleAdapter

        // Unchecking every chip passes View.NO_ID, for which findViewById returns null and
        // applyChipTimeRange does nothing.
        chipGroup.setOnCheckedChangeListener { _, checkedId ->
            applyChipTimeRange(chipGroup.findViewById(checkedId))
        }

    }

    private fun observeViewModel() {

        homeViewModel.errorCode.observe(this, Observer {
            // Every error code gets the same generic message; the code value itself is not
            // inspected.
            progressBar.hide()
            AppUtils.showMessage(this, getString(R.string.error_msg))
        })

        homeViewModel.regionsResponse.observe(this, Observer {

            // The adapter is emptied first, so a second emission (after a rotation) replaces the
            // names instead of adding duplicates.
            regions = it.regions!!
            regionAdapter.clear()
            for (region in it.regions!!) {
                regionAdapter.add(region.name!!)
            }
            progressBar.hide()
        })


        homeViewModel.inactiveVehiclesResponse.observe(this, Observer {

            // fetchInactiveVehicles hid the list while loading; it is shown again whatever the
            // outcome.
            recyclerView.visibility = View.VISIBLE

            progressBar.hide()
            // A successful response with no vehicles empties the list and shows a message.
            if (it.status  && it.inactiveVehicles.size == 0) {
                inactiveVehicleAdapter.clear()
                AppUtils.showMessage(this, getString(R.string.no_data_available))
            } else if (it.status) {
                inactiveVehicleAdapter.replaceVehicles(it.inactiveVehicles)
            } else {
                inactiveVehicleAdapter.clear()
                AppUtils.showMessage(this, it.message)
            }
        })
    }

    /**
     * Maps the checked chip to start and end hours, so noonChip sends "12" and "15", and nightChip
     * sends "21" and "23". Each matched chip fetches at once, so changing the region or date alone
     * does not refresh the list until a chip is checked again.
     */
    private fun applyChipTimeRange(chip: Chip?) {

        if (chip == null)
            return

        when (chip.id) {
            R.id.morningChip -> {
                startTime = "6"
                endTime = "9"
                fetchInactiveVehicles()
            }

            R.id.midNoonChip -> {
                startTime = "9"
                endTime = "12"
                fetchInactiveVehicles()
            }

            R.id.noonChip -> {
                startTime = "12"
                endTime = "15"
                fetchInactiveVehicles()
            }

            R.id.postNoonChip -> {
                startTime = "15"
                endTime = "18"
                fetchInactiveVehicles()
            }

            R.id.eveningChip -> {
                startTime = "18"
                endTime = "21"
                fetchInactiveVehicles()
            }

            R.id.nightChip -> {
                startTime = "21"
                endTime = "23"
                fetchInactiveVehicles()
            }
        }

        AppUtils.log("start end time", "$startTime $endTime")
    }

    /**
     * Only dateBtn is handled; clicks from any other view are ignored.
     */
    fun onClick(view: View) {
        if(view.id == R.id.dateBtn)
            datePickerDialog.show()
    }

    /**
     * Shows progress and hides the list, then sends regionId, the date button text and trimmed
     * hours to the view model.
     */
    private fun fetchInactiveVehicles() {
        progressBar.show()
        recyclerView.visibility = View.GONE
        homeViewModel.fetchInactiveVehicles(
            regionId, dateBtn.text.toString(),
            startTime.trim(), endTime.trim()
        )
    }

    inner class DateSetListener : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(
            view: DatePicker,
            year: Int,
            monthOfYear: Int,
            dayOfMonth: Int
        ) {
            // Only the calendar and the button text change; no fetch runs until a chip is checked.
            calendar.set(year, monthOfYear, dayOfMonth)
            dateBtn.text = dateFormat!!.format(calendar.time)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // app icon in action bar clicked; go home
                finish()
            }
        }
        return false
    }

    override fun onResult(obj: Any, adapterType: Any) {
        val intent = Intent(this, InactiveVehicleDetailActivity::class.java)
        // The group is passed whole under "data"; the cast expects the adapter to report only
        // InactiveVehicleGroup items.
        intent.putExtra("data",obj as InactiveVehiclesResponse.InactiveVehicleGroup)
        startActivity(intent)
    }
}
