/*
 * Dashboard screen that lists rides filtered by region, route and ride mode, or found by a typed
 * value. onCreate gets the view model, registers its observers, builds the three spinner adapters
 * and calls fetchRegions and fetchRoutes(null), so regions, routes and ride modes load at start.
 * The spinner listeners store the chosen ids in regionId, routeId and rideModeId, and the search
 * button passes them to fetchRegionRides. Results come back through LiveData observers, which
 * refill the shared rides list and notify its adapter. A search that returns rides starts a
 * 60-second countdown that hides the search button until it ends or a new selection cancels it.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.os.CountDownTimer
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
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.DashboardAdapter
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.model.RegionRidesResponse.DailyRides
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import org.json.JSONArray
import org.json.JSONObject

class DashboardActivity : AppCompatActivity() {
    /**
     * Countdown that hides the search button after a search that found rides; cancelSearchTimer
     * sets it back to null.
     */
    private var searchTimer: CountDownTimer? = null
    private lateinit var homeViewModel: BookingViewModel
    private lateinit var regionAdapter: ArrayAdapter<String>
    private lateinit var routeAdapter: ArrayAdapter<String>
    private lateinit var rideModeAdapter: ArrayAdapter<String>
    /**
     * Selected ids are kept as strings and sent to fetchRegionRides as they are; null or empty
     * appears after "All", a reset, or a region that has no routes.
     */
    private var regionId: String? = ""
    private var routeId: String? = ""
    private var rideModeId: String? = ""
    /**
     * Latest region, route and ride mode data; their indexes follow the spinner positions, except
     * that regions are shifted by one for "All".
     */
    private var regions: ArrayList<Region>? = null
    private var routes: JSONArray? = null
    private var rideModes: JSONArray? = null
    private lateinit var dashboardAdapter: DashboardAdapter
    private var rides = ArrayList<DailyRides>()


    private fun observeViewModel() {

        // Any error shows one generic message and hides the progress bar; the lists and stored ids
        // are left as they were.
        homeViewModel.errorCode.observe(this, {
            AppUtils.showToast(this,getString(R.string.error_msg))
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
        })
        homeViewModel.regionsResponse.observe(this, {
            if (it.status) {
                regions = it.regions!!
                // "All" is added before the regions so it sits at position 0, matching the offset
                // used in regionSelectedListener; a new emission replaces the old entries.
                regionAdapter.clear()
                regionAdapter.add("All")
                it.regions!!.forEach { region ->
                    regionAdapter.add(region.name!!)
                }
                findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
                findViewById<Button>(ViewIds.searchBtn).visibility = View.VISIBLE
            } else {
                AppUtils.showToast(this,it.message)
            }
        })

        // Every result shows the list again, because selections and a new search hide it; the
        // three branches below differ only in whether rides are kept and whether the cooldown
        // starts.
        homeViewModel.regionRidesResponse.observe(this, {
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
            when {
                // A successful response with zero rides still clears the old results, so the list
                // never shows rides from an earlier search; no cooldown starts in this case.
                it.status && it.regions.rides.size == 0 -> {
                    rides.clear()
                    dashboardAdapter.notifyDataSetChanged()
                    AppUtils.showToast(this,getString(R.string.no_rides_available))
                }
                it.status -> {
                    startSearchTimer()
                    rides.clear()
                    rides.addAll(it.regions.rides)
                    dashboardAdapter.notifyDataSetChanged()
                }
                else -> {
                    rides.clear()
                    dashboardAdapter.notifyDataSetChanged()
                    AppUtils.showToast(this,it.message)
                }
            }
        })

        // One response carries both routes and ride modes; a failure is shown in a dialog rather
        // than a toast.
        homeViewModel.routesJson.observe(this, {
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            if (it.getBoolean("status")) {
                routes = it.getJSONArray("routes")
                rideModes = it.getJSONArray("rideModes")
                populateRouteAdapter()
                populateRideModeAdapter()
            } else {
                AppUtils.showDialog(this,it.getString("message"))
            }
        })

    }

    private fun populateRideModeAdapter() {
        // With no ride mode data the spinner keeps whatever entries it already has.
        if (rideModes == null || rideModes!!.length() == 0) return
        // Ride modes are only added while the adapter is empty, so a repeated routesJson result
        // does not duplicate entries; tvReset clears it so the list can be rebuilt.
        if (rideModeAdapter.count == 0) {
            for (position in 0 until rideModes!!.length()) {
                val rideMode = rideModes!!.get(position) as JSONObject
                rideModeAdapter.add(rideMode.getString("rideMode"))
            }
        }
    }

    private fun populateRouteAdapter() {
        // Unlike ride modes, routes are cleared and rebuilt on every result, so the latest
        // response always replaces the old list, and a region without routes sends no route id.
        routeAdapter.clear()
        routeId = null
        if (routes == null || routes!!.length() == 0) return
        for (position in 0 until routes!!.length()) {
            val route = routes!!.get(position) as JSONObject
            routeAdapter.add(route.getString("name"))
        }
        // A position that stays the same fires no selection, so the id of the route that the
        // spinner now shows is taken here; "All" and the start send no route.
        val shown = findViewById<Spinner>(ViewIds.spinnerRoute).selectedItemPosition.coerceIn(0, routes!!.length() - 1)
        if (!regionId.isNullOrEmpty()) routeId = (routes!!.get(shown) as JSONObject).getInt("id").toString()
    }

    /**
     * Called only from the successful-search branch; the button comes back in onFinish, either
     * when the minute runs out or when cancelSearchTimer calls it directly.
     */
    private fun startSearchTimer() {
        findViewById<Button>(ViewIds.searchBtn).visibility = View.GONE
        findViewById<TextView>(ViewIds.timerTV).visibility = View.VISIBLE
        searchTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                findViewById<TextView>(ViewIds.timerTV).visibility = View.GONE
                findViewById<Button>(ViewIds.searchBtn).visibility = View.VISIBLE
            }

            // Shows whole seconds left; for example 45000 ms gives "00:45".
            override fun onTick(millisUntilFinished: Long) {
                val timer = "00:" + (millisUntilFinished / 1000).toString()
                findViewById<TextView>(ViewIds.timerTV).text = timer
            }
        }
        searchTimer!!.start()
    }

    override fun onDestroy() {
        // The cooldown stops with the screen, so it no longer holds it.
        searchTimer?.cancel()
        super.onDestroy()
    }

    /**
     * onFinish is called by hand because cancel() stops the timer without running it, which would
     * leave the search button hidden; setting null makes a second call do nothing.
     */
    private fun cancelSearchTimer() {
        if (searchTimer != null) {
            searchTimer!!.cancel()
            searchTimer!!.onFinish()
            searchTimer = null
        }
    }

    /**
     * Every region change empties the typed field through the tvClear case of onClick, so the next
     * search uses the filters rather than old text.
     */
    private val regionSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            findViewById<TextView>(ViewIds.tvClear).performClick()
            when {
                // "All" drops both region and route filters and hides the route widgets, since
                // routes only apply to a single region.
                position == 0 -> {
                    regionId = null
                    routeId = null
                    findViewById<TextView>(ViewIds.tvRoute).visibility = View.GONE
                    findViewById<Spinner>(ViewIds.spinnerRoute).visibility = View.GONE
                }
                regions != null -> {
                    // position 0 is "All", so regions are shifted by one
                    if (regions!!.size > 0 && regions!!.size >= (position - 1)) {
                        findViewById<TextView>(ViewIds.tvRoute).visibility = View.VISIBLE
                        findViewById<Spinner>(ViewIds.spinnerRoute).visibility = View.VISIBLE
                        regionId = regions!![position - 1].id!!.toString()
                        findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                        homeViewModel.fetchRoutes(regionId)
                    }
                }
            }
            // Runs for every position, including "All", so the cooldown ends and old results
            // vanish whenever the region changes.
            cancelSearchTimer()
            findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Route positions index routes directly; the route list has no "All" entry.
     */
    private val routeSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            findViewById<TextView>(ViewIds.tvClear).performClick()
            cancelSearchTimer()
            findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
            if (routes != null && routes!!.length() > 0 && routes!!.length() >= position) {
                val route = routes!!.get(position) as JSONObject
                routeId = route.getInt("id").toString()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Ride mode positions also index rideModes directly, so the spinner order must match the array
     * order kept by populateRideModeAdapter.
     */
    private val rideModeSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            findViewById<TextView>(ViewIds.tvClear).performClick()
            cancelSearchTimer()
            findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
            val rideMode = rideModes!!.get(position) as JSONObject
            rideModeId = rideMode.getInt("id").toString()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Handles the search button, tvClear and tvReset by view id; the tvClear case also runs when
     * the spinner listeners call performClick.
     */
    fun onClick(view: View) {
        when (view.id) {
            ViewIds.searchBtn -> {
                findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
                AppUtils.hideKeyboard(this)
                val vbnET = findViewById<EditText>(ViewIds.vbnET)
                // Typed text takes priority: region and route are not sent, only the ride mode if
                // one is chosen. The check is on the untrimmed text, so a field holding only
                // spaces still takes this path and sends an empty string.
                if (vbnET.text.isNotEmpty()) {
                    if (!rideModeId.isNullOrEmpty() && !rideModeId.isNullOrBlank()) {
                        homeViewModel.fetchRegionRides(
                            null,
                            null,
                            rideModeId,
                            vbnET.text.toString().trim()
                        )
                    } else {
                        homeViewModel.fetchRegionRides(
                            null,
                            null,
                            null,
                            vbnET.text.toString().trim()
                        )
                    }
                } else {
                    // Without text the stored ids are sent as they stand, including null or empty
                    // values left by "All" or a reset.
                    homeViewModel.fetchRegionRides(
                        regionId,
                        routeId,
                        rideModeId,
                        null
                    )
                }
            }
            ViewIds.tvClear -> findViewById<EditText>(ViewIds.vbnET).setText("")
            // Reset empties all three adapters and ids before refetching; the empty
            // rideModeAdapter is what lets populateRideModeAdapter fill it again.
            ViewIds.tvReset -> {
                findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                rideModeAdapter.clear()
                routeAdapter.clear()
                regionAdapter.clear()
                regionId = null
                routeId = null
                rideModeId = null
                homeViewModel.fetchRegions()
                homeViewModel.fetchRoutes(null)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_v2)
        findViewById<Toolbar>(ViewIds.toolbar).apply {
            title = getString(R.string.dashboard)
            setSupportActionBar(this)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // The view model must exist before observeViewModel registers its observers on it.
        homeViewModel = ViewModelProvider(this).get(
            BookingViewModel::class.java
        )
        // LiveData only delivers to observers once the activity is started, so the adapters
        // created below exist before any observer uses them.
        observeViewModel()

        regionAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line)
        routeAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item)
        rideModeAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item)

        // Shown before the first fetches; the observers hide it when responses or errors arrive.
        findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
        homeViewModel.fetchRegions()
        homeViewModel.fetchRoutes(null)

        findViewById<Spinner>(ViewIds.spinnerRegion).onItemSelectedListener = regionSelectedListener
        findViewById<Spinner>(ViewIds.spinnerRegion).adapter = regionAdapter

        findViewById<Spinner>(ViewIds.spinnerRoute).adapter = routeAdapter
        findViewById<Spinner>(ViewIds.spinnerRoute).onItemSelectedListener = routeSelectedListener

        findViewById<Spinner>(ViewIds.spinnerRideMode).adapter = rideModeAdapter
        findViewById<Spinner>(ViewIds.spinnerRideMode).onItemSelectedListener = rideModeSelectedListener


        // The adapter holds the same rides list the observers clear and refill, so notifyDataSetChanged() shows
        // the new contents without a new adapter.
        dashboardAdapter = DashboardAdapter(rides)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = dashboardAdapter
    }

    /**
     * The toolbar's up arrow closes the screen; false is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return false
    }

}
