/*
 * Shows booking demand for a chosen region as a heat-map overlay on a map, with a timed refresh.
 * onCreate requests both the map and the region list from the BookingViewModel. The region button
 * is made visible once the map is ready. A click on it opens a bottom sheet whose RegionAdapter
 * reports the choice back through onResult. That choice calls fetchBookings, and the bookingsJson
 * observer hands the returned points to buildHeatMap. The refresh button repeats the fetch, but a
 * five-second CountDownTimer and the refreshing flag block further refreshes until it runs out.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds.btnRefresh
import com.weldaria.ninja.ViewIds.btnSelectRegion
import com.weldaria.ninja.ViewIds.progressBar
import com.weldaria.ninja.ViewIds.tvErrorMessage
import com.weldaria.ninja.adapter.RegionAdapter
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class DemandHeatMapActivity : AppCompatActivity(),
    OnMapReadyCallback,
    BiCallback,
    View.OnClickListener {

    private var googleMap: GoogleMap? = null
    private var homeViewModel: BookingViewModel? = null
    /**
     * Stays null until regionsResponse delivers, and until then a tap on the region button does
     * nothing.
     */
    private var regionList: ArrayList<Region>? = null
    private var regionAdapter: RegionAdapter? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Null until a region is picked in onResult, and refresh refuses to fetch without it.
     */
    private var selectedRegionId: Int? = null
    private var heatMapOverlay: TileOverlay? = null
    private var refreshTimer: CountDownTimer? = null
    /**
     * True while the refresh countdown runs, and onClick ignores refresh taps while it is set.
     */
    private var refreshing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demand_heat_map)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady arrives later, so googleMap can still be null when bookings come back, and
        // buildHeatMap then draws nothing.
        mapFragment.getMapAsync(this)

        homeViewModel = ViewModelProvider(this)[BookingViewModel::class.java]

        observeViewModel()
        showProgress(true)
        // The spinner stays up until either the regions observer or the error observer hides it.
        homeViewModel!!.fetchRegions()

        findViewById<Button>(btnSelectRegion).setOnClickListener(this)
        findViewById<Button>(btnRefresh).setOnClickListener(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap!!
        findViewById<Button>(btnSelectRegion).visibility = View.VISIBLE
        // The map starts at a fixed center at zoom 10 until the first heat map moves the camera to
        // fit its points.
        this.googleMap!!.moveCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(28.7041, 77.1025), 10.0f)
        )
    }

    private fun observeViewModel() {
        // Any error emission, whichever request caused it, hides the spinner and shows a generic
        // message.
        homeViewModel!!.errorCode.observe(this) {
            AppUtils.showError(this, getString(R.string.error_msg))
            showProgress(false)
            findViewById<TextView>(tvErrorMessage).text = getString(R.string.something_went_wrong)
            findViewById<TextView>(tvErrorMessage).visibility = View.VISIBLE
        }
        homeViewModel!!.regionsResponse.observe(this) {
            findViewById<TextView>(tvErrorMessage).visibility = View.GONE

            showProgress(false)
            regionList = it.regions!!
        }

        homeViewModel!!.bookingsJson.observe(this) {
            showProgress(false)
            findViewById<TextView>(tvErrorMessage).visibility = View.GONE
            // The payload carries a boolean "status". When it is false, its "message" is shown
            // instead of drawing.
            if (it.getBoolean("status")) {
                buildHeatMap(it.getJSONArray("data"))
            } else {
                findViewById<TextView>(tvErrorMessage).visibility = View.VISIBLE
                findViewById<TextView>(tvErrorMessage).text = it.getString("message")
            }
        }
    }

    private fun buildHeatMap(data: JSONArray) {
        googleMap?.let {
            // Clearing the map and removing the previous overlay first keeps each fetch from
            // stacking a new heat layer on top of the old one.
            it.clear()
            heatMapOverlay?.remove()
            findViewById<TextView>(tvErrorMessage).visibility = View.GONE

            if (data.length() == 0) {
                findViewById<TextView>(tvErrorMessage).text = "No Data Found.."
                findViewById<TextView>(tvErrorMessage).visibility = View.VISIBLE
            } else {
                // Padding in pixels around the bounds.
                val padding: Int = 250
                val builder = LatLngBounds.Builder()
                val list = ArrayList<LatLng>()
                // Each element must be an object with numeric bookingLocationLat and
                // bookingLocationLon. Every point goes both into the heat data and into the
                // bounds, so the camera frames all bookings. For example, two points stretch the
                // bounds to cover both, plus 250 px of padding.
                for (i in 0 until data.length()) {
                    val jsonObject = data.get(i) as JSONObject
                    val location = LatLng(
                        jsonObject.getDouble("bookingLocationLat"),
                        jsonObject.getDouble("bookingLocationLon")
                    )
                    list.add(location)
                    builder.include(list[i])
                }
                val heatMapBuilder = HeatmapTileProvider.Builder()
                heatMapBuilder.data(list)
                val provider= heatMapBuilder.build()
                provider.setOpacity(1.0)
                it.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))

                heatMapOverlay =
                    it.addTileOverlay(TileOverlayOptions().tileProvider(provider))

                // The refresh button is shown only after a non-empty result has been drawn.
                findViewById<Button>(btnRefresh).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called with the tapped Region. Calls whose adapterType is not a RegionAdapter are ignored.
     */
    override fun onResult(obj: Any, adapterType: Any) {
        if (adapterType is RegionAdapter) {
            findViewById<Button>(btnSelectRegion).text = (obj as Region).name
            selectedRegionId = obj.id
            if (bottomSheetDialog?.isShowing!!) {
                bottomSheetDialog!!.dismiss()
            }
            // Picking a region stops any running countdown first, so its label resets and a
            // refresh is allowed again for the new region.
            cancelRefreshTimer()
            showProgress(true)
            homeViewModel!!.fetchBookings(selectedRegionId.toString(), null, 10)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSelectRegion -> {
                regionList?.let {
                    // The adapter is built once from the loaded list and reused by every later
                    // sheet.
                    if (regionAdapter == null) {
                        regionAdapter = RegionAdapter(it, this)
                        showRegionDialog()
                        findViewById<ProgressBar>(progressBar).visibility = View.GONE

                    } else {
                        showRegionDialog()
                    }
                }
            }

            R.id.btnRefresh -> {
                if (selectedRegionId == null) {
                    AppUtils.showMessage(this, "Please select region")
                } else {
                    // Taps during the countdown return early, so a new refresh fetch can start
                    // only once the current five-second countdown has finished.
                    if (refreshing) {
                        return
                    }
                    showProgress(true)
                    startRefreshTimer(5000L)
                    homeViewModel!!.fetchBookings(selectedRegionId.toString(), null, 10)
                }
            }
        }
    }

    private fun showRegionDialog() {
        // A sheet already on screen is left as it is. A dismissed one is dropped, and a new sheet
        // is built around the same adapter.
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog!!.isShowing) return
            bottomSheetDialog = null
        }
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setContentView(R.layout.bottom_sheet_recyclerview)
        bottomSheetDialog!!.findViewById<TextView>(R.id.tvTitle)!!.text =
            getString(R.string.select_region)

        bottomSheetDialog!!.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager =
            LinearLayoutManager(this)
        bottomSheetDialog!!.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = regionAdapter
        bottomSheetDialog!!.findViewById<RecyclerView>(R.id.recyclerView)!!.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        bottomSheetDialog!!.findViewById<TextView>(R.id.tvClose)!!.setOnClickListener { bottomSheetDialog!!.dismiss() }

        bottomSheetDialog!!.show()
    }

    private fun startRefreshTimer(millisInFuture: Long) {
        cancelRefreshTimer()

        // Ticks once per second. With 5000 ms the button reads 00:05, then 00:04 and so on down,
        // and onFinish then restores the refresh label.
        refreshTimer = object : CountDownTimer(millisInFuture, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                refreshing = true
                val time = (millisUntilFinished / 1000).toString()
                findViewById<Button>(btnRefresh).text = "00:0$time"
            }

            override fun onFinish() {
                findViewById<Button>(btnRefresh).text = getString(R.string.refresh)
                findViewById<Button>(btnRefresh).visibility = View.VISIBLE
                refreshing = false
            }
        }.start()
        // Set here as well as in onTick because the first tick is delivered later through the
        // timer's handler, so the guard holds from the moment the timer starts.
        refreshing = true
    }

    override fun onDestroy() {
        // The countdown stops with the screen, so it no longer holds it.
        refreshTimer?.cancel()
        super.onDestroy()
    }

    private fun cancelRefreshTimer() {
        refreshing = false
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            // CountDownTimer.cancel does not call onFinish, so it is called by hand to restore the
            // refresh label and visibility.
            refreshTimer!!.onFinish()
            refreshTimer = null
        }
    }

    /**
     * Each call updates the spinner's visibility together with the matching
     * AppUtils.onProgressShown or onProgressHidden call.
     */
    private fun showProgress(isShow: Boolean) {
        if (isShow) {
            findViewById<ProgressBar>(progressBar).visibility = View.VISIBLE

            AppUtils.onProgressShown(this)
        } else {
            AppUtils.onProgressHidden(this)
            findViewById<ProgressBar>(progressBar).visibility = View.GONE
        }
    }
}
