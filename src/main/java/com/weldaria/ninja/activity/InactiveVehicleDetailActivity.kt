/*
 * Shows the vehicles of one inactive-vehicle group that arrives in the launching intent. onCreate
 * sets the toolbar title and up arrow, reads the serialized group from the "data" extra, attaches
 * the adapter to the RecyclerView and gives it the group's vehicles. Tapping the up arrow closes
 * the screen.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.VehicleDetailsAdapter
import com.weldaria.ninja.model.InactiveVehiclesResponse

class InactiveVehicleDetailActivity : AppCompatActivity() {
    /**
     * Created along with the activity, with the activity as its context. onCreate attaches it to
     * the list before filling it.
     */
    private val adapter = VehicleDetailsAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inactive_vehicles_details)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.title = getString(R.string.inactive_vehicles_detail)
        setSupportActionBar(toolbar)

        // Add back button to the action bar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Retrieve the InactiveVehicle data from the extras of the intent
        val inactiveVehicle =
            intent.getSerializableExtra("data") as InactiveVehiclesResponse.InactiveVehicleGroup

        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Reached only when the cast above succeeds. A missing "data" extra, or one of another
        // type, throws before the list is filled.
        adapter.replaceVehicles(inactiveVehicle.vehicles)
    }

    /**
     * The home (up) item finishes the activity. Both branches return false, so the event is never
     * reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return false
        }
        return false
    }


}
