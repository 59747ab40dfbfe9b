/*
 * Shows a fixed list of dashboard labels in a vertical RecyclerView through
 * BookingAcceptanceAdapter2. The activity passes itself as the adapter's BiCallback, and its
 * onResult does nothing.
 */
package com.weldaria.ninja.activity

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.BookingAcceptanceAdapter2
import com.weldaria.ninja.callback.BiCallback

class TestActivity : AppCompatActivity(), BiCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // statusBarColor exists only from API 21, so older devices keep the theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.blue)
        }
        // The 24 labels include repeats, and each repeat is shown as its own row because the array
        // is passed unchanged.
        val list = arrayOf(
            "Booking Dashboard",
            "Booking Acceptance Dashboard",
            "Vehicle Profile Dashboard",
            "Add Oye Money +",
            "Sell Oye Ticket",
            "Search Ride History",
            "Dashboard",
            "Cash Collection(Vehicle)",
            "Inactive Vehicles",
            "Ninja Dashboard(Pass)",
            "Ninja Dashboard(Oye Money plus)",
            "Connect Lync",
            "Booking Dashboard",
            "Booking Acceptance Dashboard",
            "Vehicle Profile Dashboard",
            "Add Oye Money +",
            "Sell Oye Ticket",
            "Search Ride History",
            "Booking Dashboard",
            "Booking Acceptance Dashboard",
            "Vehicle Profile Dashboard",
            "Add Oye Money +",
            "Sell Oye Ticket",
            "Search Ride History",
        )

        // The adapter gets this activity as its callback target, which is why the class implements
        // BiCallback.
        val adapter = BookingAcceptanceAdapter2(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        // The list is set after the adapter is attached, so rows appear once the adapter receives
        // the data.
        adapter.setAcceptanceList(list)

    }

    /**
     * Both parameters are typed Any, so any object the adapter sends is accepted and ignored.
     */
    override fun onResult(obj: Any, adapterType: Any) {
        // Items in this screen trigger no action
    }
}
