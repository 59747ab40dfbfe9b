package com.weldaria.ninja.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.NinjaCashAdapter
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Pass sales per ninja for a date: passes sold and cash collected. Future dates cannot be picked.
 */
class PassDashboardActivity : AppCompatActivity() {

    /**
     * The selected date. It starts as today and the picker writes into it.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Locale.US keeps the request date in ASCII digits and yyyy-MM-dd order whatever the device
     * language is.
     */
    private val apiDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Only the button label follows the device locale, day first.
     */
    private val uiDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    private lateinit var viewModel: BookingViewModel
    private lateinit var datePickerDialog: DatePickerDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oye_money_plus_dashboard)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.title = getString(R.string.pass_dashboard)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val progressBar = findViewById<ContentLoadingProgressBar>(ViewIds.progressBar)
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        val adapter = NinjaCashAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        viewModel = ViewModelProvider(this).get(BookingViewModel::class.java)
        viewModel.errorCode.observe(this) {
            progressBar.hide()
            AppUtils.showMessage(this, getString(R.string.something_went_wrong))
        }
        viewModel.passEarningsResponse.observe(this) {
            progressBar.hide()
            // A true status with no ninjas counts as "no data". A false status shows the backend's
            // message instead, and the list is hidden in both cases.
            if (it.status && it.ninjas.size > 0) {
                adapter.replaceEntries(it.ninjas)
                recyclerView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.GONE
                AppUtils.showMessage(this, if (it.status) getString(R.string.no_data_available) else it.message)
            }
        }

        // A picked date goes into calendar and is fetched at once. The dialog opens on the date
        // calendar held when the screen was created.
        datePickerDialog = DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            fetch()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Now is the upper bound, so the picker offers no future day.
        datePickerDialog.datePicker.maxDate = Date().time
        // The screen opens on today's figures.
        fetch()
    }

    /**
     * The label and the request both format the same calendar, so the button always names the date
     * whose data is loading.
     */
    private fun fetch() {
        findViewById<Button>(ViewIds.btnDate).text = uiDate.format(calendar.time)
        findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
        viewModel.fetchPassEarnings(apiDate.format(calendar.time))
    }

    /** The layout's btnDate calls this. */
    fun onClick(v: View) {
        if (v.id == R.id.btnDate) datePickerDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled, not only Up.
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
