/*
 * Lists vehicle profiles for a chosen region page by page, or runs a one-shot text search, and
 * dials a driver when a profile is picked. onCreate registers observers on a BookingViewModel
 * before asking for regions. The loaded region list feeds a bottom-sheet picker whose
 * RegionAdapter reports back through onResult. The search button and the scroll listener both call
 * fetchVehicleProfiles, and the driverListResponse observer appends each result to
 * VehicleProfileAdapter. pageNumber, loading and the adapter's selectable flag are shared across
 * these paths, and selectable doubles as the end-of-list marker that stops further paging.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.weldaria.ninja.R
import com.weldaria.ninja.adapter.RegionAdapter
import com.weldaria.ninja.adapter.VehicleProfileAdapter
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.DriverListResponse
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_vehicle_profile.*

class VehicleProfileActivity : AppCompatActivity(), View.OnClickListener, BiCallback {

    private lateinit var regionList: ArrayList<Region>
    private lateinit var regionAdapter: RegionAdapter
    // Stays null until a region is picked in onResult, and the search button refuses region
    // browsing while it is null.
    private var selectedRegionId: Int? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private lateinit var homeViewModel: BookingViewModel
    private lateinit var vehicleAdapter: VehicleProfileAdapter
    // Set only by the scroll listener, so it marks a pending next-page request that a failure must
    // roll back.
    private var loading = false
    private var pageNumber = 1

    private fun observeViewModel() {
        with(homeViewModel) {
            errorCode.observe(this@VehicleProfileActivity, {
                AppUtils.showError(this@VehicleProfileActivity, getString(R.string.error_msg))
                showProgress(false)
                // Only errors from the vehicle-profile request touch paging: pageNumber steps back
                // so the same page is asked for again on the next scroll, but it never drops below
                // 1.
                if (vehicleProfileCode == it) {
                    if (pageNumber != 1) {
                        pageNumber--
                    }
                    loading = false
                }
            })

            regionsResponse.observe(this@VehicleProfileActivity, {
                showProgress(false)
                regionList = it.regions!!
            })

            driverListResponse.observe(this@VehicleProfileActivity, {

                showProgress(false)
                if (it.status) {
                    // A page with fewer than 8 profiles, or none, is taken as the last one; for
                    // example, a page of 5 sets selectable and blocks the scroll listener, while a
                    // page of 8 keeps paging open.
                    if (it.data!!.isNotEmpty()) {
                        if (it.data!!.size < 8)
                            vehicleAdapter.setSelectable(true)
                    } else
                        vehicleAdapter.setSelectable(true)

                    if (it.message.isNullOrEmpty().not()) {
                        AppUtils.showMessage(this@VehicleProfileActivity, it.message)
                    }

                    // With text in the search field, the result replaces the list rather than
                    // extending it. Because resetPaging runs after the size check, it clears
                    // selectable again.
                    if (vbnET.text.isNotEmpty()) {
                        resetPaging()
                    }
                    vehicleAdapter.addProfiles(it.data)
                    loading = false
                } else {
                    // A refused page request (only scrolling sets loading) is asked for again on
                    // the next scroll.
                    if (loading) {
                        pageNumber--
                        loading = false
                    }
                    if (it.message.isNullOrEmpty().not()) {
                        AppUtils.showMessage(this@VehicleProfileActivity, it.message)
                    }
                }
            })
        }
    }

    // Touch input is disabled while the progress bar shows, and each observer branch hides it
    // again, so a response or error is what unlocks the screen.
    private fun showProgress(show: Boolean) {
        if (show) {
            progressBar.show()
            AppUtils.disableTouch(this)
        } else {
            AppUtils.enableTouch(this)
            progressBar.hide()
        }
    }

    // Starts over from page 1 with an empty list and paging re-enabled; it is called when a region
    // is chosen and before each region search.
    private fun resetPaging() {
        pageNumber = 1
        vehicleAdapter.clearProfiles()
        vehicleAdapter.setSelectable(false)
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        vehicleAdapter = VehicleProfileAdapter(this)
        recyclerView.adapter = vehicleAdapter


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView, dx: Int, dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // For example, with 16 items loaded and items 9 to 15 visible, 7 + 9 = 16 >= 15,
                // so page pageNumber + 1 is requested.
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // Loads the next page only when no request is in flight, the list is not marked
                // complete, and the last visible item is within one of the end; firstVisibleItem is
                // -1 when nothing is laid out.
                if (!loading && !vehicleAdapter.isSelectable() && visibleItemCount + firstVisibleItem >= totalItemCount - 1 && firstVisibleItem >= 0) {
                    // Paging applies only to region browsing; a text search is a single request
                    // with no page number.
                    if (vbnET.text.toString().isEmpty()) {
                        loading = true
                        ++pageNumber
                        homeViewModel.fetchVehicleProfiles(selectedRegionId.toString(), pageNumber.toString(), null)
                        showProgress(true)
                    }
                }
            }
        })
    }

    // A visible sheet blocks opening a second one. Otherwise a new sheet is built each time around
    // the same regionAdapter and kept in the field so the close button and onResult can dismiss
    // it.
    private fun showRegionDialog() {
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog!!.isShowing) {
                return
            } else bottomSheetDialog = null
        }

        val bottomSheetDialog = BottomSheetDialog(this)
        this@VehicleProfileActivity.bottomSheetDialog = bottomSheetDialog

        // Set the content view to the custom layout
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_recyclerview)

        // Find views in the custom layout
        val tvTitle = bottomSheetDialog.findViewById<TextView>(R.id.tvTitle)!!
        tvTitle.text = getString(R.string.select_region)
        val recyclerView = bottomSheetDialog.findViewById<RecyclerView>(R.id.recyclerView)!!

        recyclerView.apply {
            // Set the desired layout manager
            layoutManager = LinearLayoutManager(this@VehicleProfileActivity)
            // Set the adapter
            adapter = regionAdapter
            // Add a divider item decoration
            addItemDecoration(DividerItemDecoration(this@VehicleProfileActivity, DividerItemDecoration.VERTICAL))
        }


        // Set a click listener for the close button
        bottomSheetDialog.findViewById<TextView>(R.id.tvClose)!!.setOnClickListener {
            this@VehicleProfileActivity.bottomSheetDialog!!.dismiss()
        }

        bottomSheetDialog.show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.tvSelectRegion -> {
                // Nothing happens until regionsResponse has filled regionList. The first tap also
                // creates the adapter and reveals the search button, so region search is offered
                // only after a first look at the regions.
                if (::regionList.isInitialized) {
                    if (!::regionAdapter.isInitialized) {
                        regionAdapter = RegionAdapter(regionList, this@VehicleProfileActivity)
                        showRegionDialog()
                        searchBtn.visibility = View.VISIBLE
                    } else {
                        showRegionDialog()
                    }
                }
            }

            R.id.searchBtn -> {
                // An empty field means browsing the selected region from page 1; otherwise the
                // text is sent as the query with no region or page.
                if (vbnET.text.toString().isEmpty()) {
                    if (selectedRegionId == null) {
                        AppUtils.showError(this, getString(R.string.select_region))
                        return
                    }
                    resetPaging()
                    showProgress(true)
                    homeViewModel.fetchVehicleProfiles(selectedRegionId.toString(), pageNumber.toString(), null)
                } else {
                    showProgress(true)
                    homeViewModel.fetchVehicleProfiles(null, null, vbnET.text.toString())
                }
                AppUtils.hideKeyboard(this)
            }

            R.id.toolbar -> {
                val firstVisibleItem: Int = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // Jumps back to the top only once the list has scrolled past its third item.
                if (firstVisibleItem > 2) recyclerView.scrollToPosition(0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_profile)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.vehicle_profile_dashboard)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The ViewModel is scoped to this activity through ViewModelProvider, so it outlives
        // configuration changes along with its LiveData.
        homeViewModel = ViewModelProvider(this)[BookingViewModel::class.java]
        // Observers are registered before fetchRegions so its result or error is not missed.
        observeViewModel()
        homeViewModel.fetchRegions()
        showProgress(true)
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled, but only the up arrow closes the screen.
        if (item.itemId == android.R.id.home) finish()
        return true
    }


    // Both adapters share this callback, and adapterType tells them apart. Picking a region
    // updates the label and id, closes the sheet and empties the list, but it fetches nothing
    // until search is pressed.
    override fun onResult(obj: Any, adapterType: Any) {
        if (adapterType is RegionAdapter) {
            val region = obj as Region
            tvSelectRegion.text = region.name
            selectedRegionId = region.id
            if (bottomSheetDialog?.isShowing!!) {
                bottomSheetDialog!!.dismiss()
            }
            resetPaging()
        } else if (adapterType is VehicleProfileAdapter) {
            // Picking a profile dials that driver's mobile number.
            val driver = obj as DriverListResponse.Driver
            AppUtils.callNumber(this, driver.mobNumber)
        }
    }
}
