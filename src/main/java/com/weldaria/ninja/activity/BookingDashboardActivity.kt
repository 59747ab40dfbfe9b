/*
 * Lets the user choose a region and then a route from two spinners, fetches the bookings for that
 * choice through BookingViewModel, and lists them. Control passes in a chain of requests and
 * observers: fetchRegions fills the region spinner, picking a region calls fetchRoutes, routesJson
 * fills the route spinner and sets selectedRouteId, and the refresh button calls fetchBookings.
 * Each bookingsJson result with entries replaces the list and starts a five-second countdown that
 * hides the refresh button until it ends. The selected ids, the routes array and the timer are
 * shared between the listeners and observers, and any change of selection cancels the countdown.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.BookingDataAdapter
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * onClick reacts only to the tvReset and refreshBtn ids and ignores any other view.
 */
class BookingDashboardActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var regionAdapter: ArrayAdapter<String>
    private lateinit var routeAdapter: ArrayAdapter<String>
    private lateinit var bookingDashboardAdapter: BookingDataAdapter
    /**
     * Filled by the regionsResponse observer; region spinner positions are offset by one against
     * this list because of the placeholder entry.
     */
    private lateinit var regions: ArrayList<Region>
    private lateinit var homeViewModel: BookingViewModel

    /**
     * A null id means no selection; both ids are passed as they are to fetchBookings.
     */
    private var selectedRegionId: String? = null
    private var selectedRouteId: String? = null
    /**
     * The routes array from the last successful routesJson; route spinner positions index it
     * directly, because that spinner has no placeholder.
     */
    private var routes: JSONArray? = null
    /**
     * One list reused for every result: it is cleared and refilled, then handed to the adapter
     * again.
     */
    private val bookings: ArrayList<JSONObject> = ArrayList()
    /**
     * Set to null only by cancelRefreshTimer; after a countdown ends on its own it stays set, and
     * a later cancel re-runs onFinish, which only reapplies the same visibility.
     */
    private var refreshTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_dashboard)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.title = getString(R.string.booking_dashboard)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // ViewModelProvider scopes the model to this activity, so it outlives configuration
        // changes.
        homeViewModel = ViewModelProvider(this)[BookingViewModel::class.java]
        observeViewModel()
        regionAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line
        )
        routeAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item
        )
        // The regions are requested only after the observers are attached and the spinner adapters
        // exist, since regionsResponse writes into regionAdapter.
        homeViewModel.fetchRegions()
        bookingDashboardAdapter = BookingDataAdapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = bookingDashboardAdapter
        // The listener is set before the adapter, so it also sees the first selection made once
        // regionsResponse fills the list, and the position-0 branch then hides the route row.
        findViewById<Spinner>(ViewIds.spinnerRegion).onItemSelectedListener = regionSelectedListener
        findViewById<Spinner>(ViewIds.spinnerRegion).adapter = regionAdapter
        findViewById<Spinner>(ViewIds.spinnerRoute).adapter = routeAdapter
        findViewById<Spinner>(ViewIds.spinnerRoute).onItemSelectedListener = routeSelectedListener

    }

    private val regionSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
            // Both ids are cleared, so a later refresh stops at the "Please select a region"
            // message.
            if (position == 0) {
                selectedRegionId = null
                selectedRouteId = null
                findViewById<TextView>(ViewIds.tvRoute).visibility = View.GONE
                findViewById<Spinner>(ViewIds.spinnerRoute).visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.tvRoute).visibility = View.VISIBLE
                findViewById<Spinner>(ViewIds.spinnerRoute).visibility = View.VISIBLE
                // Position 0 is the "Select your region" placeholder
                selectedRegionId = regions[position - 1].id!!.toString()
                findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                homeViewModel.fetchRoutes(selectedRegionId)
            }
            // The old list and countdown belonged to the previous region, so both are removed
            // before the new routes arrive.
            cancelRefreshTimer()
            findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private val routeSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
            findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
            findViewById<Button>(ViewIds.refreshBtn).visibility = View.VISIBLE
            cancelRefreshTimer()
            // Position 0 reads routes[0]; getInt throws JSONException if the entry has no "id".
            selectedRouteId = (routes!!.get(position) as JSONObject).getInt("id").toString()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvReset -> {
                selectedRegionId = null
                selectedRouteId = null
                // An empty adapter means the regions never arrived, for instance after an error,
                // so they are requested again; otherwise the placeholder is selected, which runs
                // the position-0 branch when the selection changes.
                if (regionAdapter.isEmpty) {
                    findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                    homeViewModel.fetchRegions()
                } else {
                    findViewById<Spinner>(ViewIds.spinnerRegion).setSelection(0)
                }
            }
            R.id.refreshBtn -> {
                // Only the region is required; a null route id is sent as it is.
                if (selectedRegionId.isNullOrEmpty()) {
                    AppUtils.showMessage(this, "Please select a region")
                    return
                }
                findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                homeViewModel.fetchBookings(
                    selectedRegionId,
                    selectedRouteId,
                    null
                )
                // The list stays hidden until bookingsJson delivers the result.
                findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Every menu item is reported as handled, not only the home button.
        return true
    }

    private fun showBookingsFor(jsonArray: JSONArray) {
        bookings.clear()
        for (i in 0 until jsonArray.length()) {
            // Each element must be a JSON object; any other value throws ClassCastException.
            bookings.add(jsonArray.get(i) as JSONObject)
        }
        bookingDashboardAdapter.replaceBookingData(bookings)
        startRefreshTimer()
    }

    private fun observeViewModel() {
        // Any error shows the same generic message, whichever request failed.
        homeViewModel.errorCode.observe(this) {
            AppUtils.showError(this, getString(R.string.error_msg))
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
        }

        homeViewModel.regionsResponse.observe(this) {
            // A null regions list throws here.
            regions = it.regions!!
            // The adapter is emptied first, so a new emission replaces the placeholder and names.
            regionAdapter.clear()
            regionAdapter.add("Select your region")
            for (region in it.regions!!) {
                regionAdapter.add(region.name!!)
            }
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
        }

        homeViewModel.routesJson.observe(this) {
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            // getBoolean throws JSONException if the response has no "status" field.
            if (it.getBoolean("status")) {
                routes = it.getJSONArray("routes")
                populateRouteAdapter()
            } else {
                AppUtils.showMessage(this, it.getString("message"))
            }
        }

        homeViewModel.bookingsJson.observe(this) {
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            if (it.getBoolean("status")) {
                findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
                // An empty data array only shows a message: the adapter is left as it was and no
                // countdown starts.
                if (it.getJSONArray("data").length() != 0) {
                    showBookingsFor(it.getJSONArray("data"))
                } else
                    AppUtils.showMessage(this, getString(R.string.no_data_available))
            } else {
                // After a failed request the refresh button is shown again so the user can retry.
                findViewById<Button>(ViewIds.refreshBtn).visibility = View.VISIBLE
                AppUtils.showMessage(this, it.getString("message"))
            }
        }
    }

    private fun populateRouteAdapter() {
        // The old region's routes go first, so a region without routes sends no route id.
        routeAdapter.clear()
        selectedRouteId = null
        // With no routes the route spinner stays empty and selectedRouteId stays null, so bookings
        // are fetched for the region alone; returning here also keeps coerceIn below from getting
        // an upper bound of -1.
        if (routes == null || routes!!.length() == 0)
            return
        for (i in 0 until routes!!.length()) {
            routeAdapter.add(
                (routes!!.get(i) as JSONObject).getString("name")
            )
        }
        // A position that stays the same fires no selection, so the id of the route that the
        // spinner now shows is taken here.
        val shown = findViewById<Spinner>(ViewIds.spinnerRoute).selectedItemPosition.coerceIn(0, routes!!.length() - 1)
        selectedRouteId = (routes!!.get(shown) as JSONObject).getInt("id").toString()
    }


    private fun startRefreshTimer() {
        findViewById<Button>(ViewIds.refreshBtn).visibility = View.GONE
        findViewById<TextView>(ViewIds.timerTV).visibility = View.VISIBLE

        // Runs 5000 ms in all and ticks every 1000 ms; a tick at 3200 ms left shows "00:3", since
        // seconds are not zero-padded.
        refreshTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(ViewIds.timerTV).text =
                    "00:" + (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                findViewById<TextView>(ViewIds.timerTV).visibility = View.GONE
                findViewById<Button>(ViewIds.refreshBtn).visibility = View.VISIBLE
            }
        }
        refreshTimer!!.start()
    }

    override fun onDestroy() {
        // The countdown stops with the screen, so it no longer holds it.
        refreshTimer?.cancel()
        super.onDestroy()
    }

    private fun cancelRefreshTimer() {
        if (refreshTimer != null) {
            // CountDownTimer.cancel does not run onFinish, so it is called directly to hide the
            // timer text and bring back the refresh button.
            refreshTimer!!.cancel()
            // Restore the refresh button as if the countdown had ended
            refreshTimer!!.onFinish()
            // Cleared so a second cancel does nothing.
            refreshTimer = null
        }

    }
}
