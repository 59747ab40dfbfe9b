/*
 * Shows the money transactions for one day, starting with today and switching whenever the user
 * picks another date. One shared calendar holds the chosen day. It is formatted as yyyy-MM-dd for
 * the view model's fetchDate and as dd-MM-yyyy for the date button. Every fetch first shows the
 * progress bar, and the response or error observer hides it, then fills the adapter, hides an
 * empty list with a message, or shows the server's message. The picker opens from onClick and
 * reports back through DateSetListener, which repeats the fetch.
 */
package com.weldaria.ninja.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.OyeMoneyTxnAdapter
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.RideViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OyeMoneyPlusDashboardActivity : AppCompatActivity() {

    private lateinit var addOyeMoneyPlusViewModel: RideViewModel
    private lateinit var oyeMoneyPlusAdapter: OyeMoneyTxnAdapter
    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var simpleDateFormat: SimpleDateFormat
    private lateinit var dateFormatForUI: SimpleDateFormat
    /**
     * Changed by DateSetListener, so after a pick it holds the chosen day rather than today.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Read from the calendar once in onCreate and used only as the picker's starting selection.
     */
    private var currentYear = 0
    private var currentMonth = 0
    private var currentDay = 0
    private val displayDatePattern = "dd-MM-yyyy"
    private val apiDatePattern = "yyyy-MM-dd"

    private fun observeViewModel() {

        addOyeMoneyPlusViewModel.errorCode.observe(this, Observer {
            findViewById<ContentLoadingProgressBar>(
                ViewIds.progressBar
            ).hide()
            AppUtils.showMessage(
                this, getString(R.string.something_went_wrong)
            )
        })

        addOyeMoneyPlusViewModel.dateResponse.observe(this, Observer {

            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()

            if (it.status) {
                // With rows, the adapter's list is replaced. A successful response with zero rows
                // hides the list, so rows from an earlier day do not stay visible.
                if (it.data.size > 0) {
                    oyeMoneyPlusAdapter.replaceTransactions(it.data)
                    findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
                } else {
                    findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
                    AppUtils.showMessage(this, getString(R.string.no_data_available))
                }
            } else {
                AppUtils.showMessage(this, it.message)
            }
        })

    }

    /**
     * Takes a single View parameter, the form that a layout onClick attribute calls, and handles
     * only the date button.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.btnDate -> {
                datePickerDialog.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oye_money_plus_dashboard)

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("Oye Money Plus Dashboard")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // initialize viewModel
        addOyeMoneyPlusViewModel = ViewModelProvider(this).get(RideViewModel::class.java)
        observeViewModel()

        // Formating date into yyyy-MM-dd
        simpleDateFormat = SimpleDateFormat(apiDatePattern, Locale.US)
        dateFormatForUI = SimpleDateFormat(displayDatePattern, Locale.getDefault())

        // getting Today's date
        currentYear = calendar.get(Calendar.YEAR)
        currentMonth = calendar.get(Calendar.MONTH)
        currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        // Setting current date
        findViewById<Button>(ViewIds.btnDate).text = dateFormatForUI.format(calendar.time)

        // Initializing datePickerDialog
        datePickerDialog =
            DatePickerDialog(this, DateSetListener(), currentYear, currentMonth, currentDay)
        // Capping the picker at the current time keeps future days from being chosen.
        datePickerDialog.datePicker.maxDate = Date().time

        // Intializing adapter and recyclerview
        oyeMoneyPlusAdapter = OyeMoneyTxnAdapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@OyeMoneyPlusDashboardActivity)
        }
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = oyeMoneyPlusAdapter

        // Show loading
        findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()

        // Fetch current date Money data
        addOyeMoneyPlusViewModel.fetchDate(simpleDateFormat.format(calendar.time))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, including ones not matched above, which marks all of them
        // handled.
        return true
    }

    inner class DateSetListener : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(v: DatePicker, selectedYear: Int, mon: Int, selectedDay: Int) {
            // This indexed assignment calls Calendar.set(year, month, day) and keeps the time of
            // day. The month comes zero-based from the picker, so the fifth day of month index 2
            // formats as yyyy-03-05 for the API and 05-03-yyyy on the button.
            calendar[selectedYear, mon] = selectedDay
            findViewById<Button>(ViewIds.btnDate).text = dateFormatForUI.format(calendar.time)
            // Loading
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
            addOyeMoneyPlusViewModel.fetchDate(simpleDateFormat.format(calendar.time))
        }
    }

}
