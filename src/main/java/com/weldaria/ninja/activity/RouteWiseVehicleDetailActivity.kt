/*
 * Shows the vehicles of one route passed in through the intent. onCreate reads the Route from the
 * "data" extra, gives its vehicles to an InactiveVehicleAdapter2, and attaches that adapter to a
 * vertical list. Nothing is fetched here, so the screen shows the route exactly as it was when it
 * was serialized into the intent.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.weldaria.ninja.R
import com.weldaria.ninja.adapter.InactiveVehicleAdapter2
import com.weldaria.ninja.model.VehicleRoutesResponse
import kotlinx.android.synthetic.main.activity_route_wise_vehicle_detail.*

class RouteWiseVehicleDetailActivity : AppCompatActivity() {
    private lateinit var route: VehicleRoutesResponse.Route
    private lateinit var routeWiseVehicleDetailAdapter: InactiveVehicleAdapter2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_wise_vehicle_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = "Route Wise Vehicle Detail"
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        // The "data" extra must hold a serialized Route; if it is missing, the cast
        // fails on null and onCreate throws.
        route = intent.getSerializableExtra("data") as VehicleRoutesResponse.Route
        // The adapter gets the route's vehicle list directly, with no filtering or sorting done in
        // this activity.
        routeWiseVehicleDetailAdapter = InactiveVehicleAdapter2(this)
        routeWiseVehicleDetailAdapter.setInactiveVehicles(route.vehicles)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = routeWiseVehicleDetailAdapter
    }

    // Every menu item is reported as handled, but only the Up arrow enabled in onCreate does
    // anything: it finishes the screen.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> {}
        }
        return true
    }
}
