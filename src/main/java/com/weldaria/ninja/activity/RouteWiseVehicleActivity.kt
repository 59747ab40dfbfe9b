/*
 * Lists vehicles grouped by route for a region picked from a spinner. onCreate registers the
 * observers, requests the regions, and then builds the spinner's adapter. The regions observer
 * fills both regions and the adapter's names in the same order. Each spinner selection looks up
 * that region's id and requests its route vehicles, which the RouteAdapter then shows in the list.
 * Any error code or unsuccessful response hides the progress bar and shows a message, and the bar
 * is shown again on each selection.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.weldaria.ninja.R
import com.weldaria.ninja.adapter.RouteAdapter
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.model.RegionsResponse
import com.weldaria.ninja.model.VehicleRoutesResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_route_wise_vehicle.*

class RouteWiseVehicleActivity : AppCompatActivity() {
    private lateinit var homeViewModel: BookingViewModel
    // Holds the id of the region last picked. It stays 0 until the first selection.
    private var selectedRegionId = 0
    // Assigned by the regions observer, so it is only usable after the first regions response.
    // Index i here matches spinner position i.
    private lateinit var regions: ArrayList<Region>
    private lateinit var regionAdapter: ArrayAdapter<String>
    private lateinit var routeWiseVehicleAdapter: RouteAdapter

    private fun observeViewModel() {
        homeViewModel.errorCode.observe(
            this,
            Observer<Int> {
                progressBar.hide()
                AppUtils.showMessage(this, getString(R.string.something_went_wrong))
            })
        homeViewModel.regionsResponse.observe(
            this,
            Observer<RegionsResponse> { response ->
                regions = response.regions!!
                // Names are added in the same order as regions, so a spinner position indexes the
                // matching region; a new emission replaces the old names.
                regionAdapter.clear()
                for (regionResult in response.regions!!) {
                    regionAdapter.add(regionResult.name!!)
                }
                progressBar.hide()
            })
        homeViewModel.routeVehiclesResponse.observe(
            this,
            Observer<VehicleRoutesResponse> { response ->
                progressBar.hide()
                if (response.status) {
                    // A successful but empty result hides the list rather than leaving the
                    // previous region's routes on screen.
                    if (response.data.size > 0) {
                        recyclerView.visibility = View.VISIBLE
                        routeWiseVehicleAdapter.setRoutes(response.data)
                    } else {
                        recyclerView.visibility = View.GONE
                        AppUtils.showMessage(this, getString(R.string.no_data_available))
                    }
                } else {
                    // A false status shows the server's own message in place of the generic text.
                    recyclerView.visibility = View.GONE
                    AppUtils.showMessage(this, response.message)
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_wise_vehicle)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = "Route Wise Vehicle"
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)
        observeViewModel()
        homeViewModel.fetchRegions()
        regionAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line
        )
        spinnerRegion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // This relies on names being added in region order. For example, if the regions
                // have ids 10 and 20 and position 1 is picked, fetchRouteVehicles receives "20".
                selectedRegionId = regions.get(position).id!!
                homeViewModel.fetchRouteVehicles(selectedRegionId.toString())
                // The bar shown here is hidden by the next route response or the next error code.
                progressBar.show()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerRegion.adapter = regionAdapter
        routeWiseVehicleAdapter = RouteAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = routeWiseVehicleAdapter
    }

    // Every menu item is reported as handled, but only the Up arrow enabled in onCreate does
    // anything: it closes the screen.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> {}
        }
        return true
    }
}
