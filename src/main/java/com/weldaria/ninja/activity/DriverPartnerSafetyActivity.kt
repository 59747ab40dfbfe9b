/*
 * Shows a paged list of vehicles fetched through TripViewModel.filterTrips, and lets the user
 * narrow it by the default self/ninja search, by region, or by a typed number. onCreate attaches
 * the LiveData observers, starts the region fetch and requests page 1; responses arrive later in
 * observeViewModels, which appends rows or shows an empty message. The spinner, search button and
 * region sheet change the shared searchType, searchValue, filterMode, selectedRegionId and page
 * fields, and the scroll listener reuses those fields for later pages. The loading flag and the
 * adapter's selectable flag together decide whether scrolling may ask for another page. Tapping a
 * vehicle opens a detail screen, and the Vehicle it returns replaces its row.
 */
package com.weldaria.ninja.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.DriverSanitizationAdapter
import com.weldaria.ninja.adapter.RegionAdapter
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.Vehicle
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import com.weldaria.ninja.viewmodel.TripViewModel

class DriverPartnerSafetyActivity : AppCompatActivity(), View.OnClickListener,
    BiCallback {

    /**
     * One-based page number sent to filterTrips: the scroll listener raises it, a trip-list error
     * lowers it again, and clearDriverList resets it to 1.
     */
    private var page = 1
    /**
     * Set true before a scroll-triggered request so repeated scroll events send no duplicates;
     * cleared when a non-empty page is shown or when the trip-list request reports an error.
     */
    private var loading = false
    /**
     * A response with fewer vehicles than this is treated as the last page.
     */
    private val pageSize = 20
    /**
     * Request code for the detail screen; onActivityResult must read it as this.requestCode
     * because its parameter has the same name.
     */
    private val requestCode = 100
    private val selfSearchType = "self"
    private val vbnSearchType = "oyeNumber"
    private val regionSearchType = "region"
    private val ninjaSearchValue = "ninja"
    /**
     * searchType and searchValue are sent with every page request, including scroll requests, so
     * they must describe the search currently shown.
     */
    private var searchType = selfSearchType
    private var searchValue = ninjaSearchValue
    /**
     * Kept only while it is showing; showRegionSheet builds a new dialog once it has been
     * dismissed.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var driverAdapter: DriverSanitizationAdapter? = null

    private var regionAdapter: RegionAdapter? = null
    /**
     * The search button branches on this value; spinner position 0 gives 0, position 1 gives 1,
     * and any later position gives 2.
     */
    private var filterMode = 0 // 0 -> self, 1 -> region, 2 -> vbn number
    /**
     * Set when a Region is picked in the sheet; while it is null, a region search shows an error
     * instead of sending a request.
     */
    private var selectedRegionId: Int? = null

    private lateinit var homeViewModel: BookingViewModel
    /**
     * Lazy, so the view model is first created when onCreate calls filterTrips, after
     * super.onCreate.
     */
    private val viewModel: TripViewModel by lazy {
        ViewModelProvider(this).get(TripViewModel::class.java)
    }

    /**
     * Stays null until a successful regions response, and a region tap checks it before opening
     * the sheet.
     */
    private var regionList: ArrayList<Region>? = null

    /**
     * The observers are attached before either request is sent, and the first page uses the
     * default self/ninja values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_partner_safety)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.title = getString(R.string.driver_partner_safety)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        homeViewModel = ViewModelProvider(this)[BookingViewModel::class.java]
        observeViewModels()
        homeViewModel.fetchRegions()
        // One progress bar covers both the region fetch and the first trip page, so whichever
        // response arrives first hides it.
        findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.VISIBLE)
        setupDriverList()
        findViewById<Spinner>(ViewIds.spinnerFilter).onItemSelectedListener = spinnerListener
        viewModel.filterTrips(
            viewModel.tripListCode, page, pageSize, searchType, searchValue
        )

    }

    private fun observeViewModels() {
        viewModel.tripList.observe(this) { response ->
            findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.GONE)
            if (response.status) {
                // An empty page marks the adapter selectable, which stops scroll paging. On page 1
                // the list is also cleared and a no-data message is shown; on a later page, for
                // example page 3, the rows already shown stay.
                if (response.data?.vehicles != null && response.data?.vehicles!!.size == 0) {
                    driverAdapter?.selectable(true)
                    if (page == 1) {
                        clearDriverList()
                        findViewById<TextView>(ViewIds.tvErrorMessage).text =
                            getString(R.string.no_data_available)
                        findViewById<TextView>(ViewIds.tvErrorMessage).visibility = View.VISIBLE
                    }
                    return@observe
                }
                // A short page, for example 12 vehicles when pageSize is 20, is the last page, so
                // scroll paging stops here too.
                if (response.data!!.vehicles!!.size < pageSize) {
                    driverAdapter?.selectable(true)
                }
                findViewById<TextView>(ViewIds.tvErrorMessage).visibility = View.GONE
                // With a typed number the request is always for page 1, so its results replace the
                // list instead of being appended.
                if (findViewById<EditText>(ViewIds.vbnET).text.isNotEmpty()) clearDriverList()
                driverAdapter?.addItems(response.data!!.vehicles!!)
                findViewById<RecyclerView>(ViewIds.rvDriverList).visibility(View.VISIBLE)
                loading = false
            } else {
                findViewById<RecyclerView>(ViewIds.rvDriverList).visibility(View.GONE)
                AppUtils.showToast(this, response.message)
            }
        }
        // Every error shows a toast, but only a trip-list error rolls back the page. A failed page
        // 3 becomes page 2 again, so the next scroll asks for page 3 once more.
        viewModel.errorCode.observe(this, Observer { errorCode ->
            findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.GONE)
            AppUtils.showToast(this, getString(R.string.something_went_wrong))
            if (viewModel.tripListCode == errorCode) {
                if (page != 1) page--
                loading = false
            }
        })
        // A region fetch error leaves regionList null, so the next region tap fetches again.
        homeViewModel.errorCode.observe(this) {
            AppUtils.showToast(this, getString(R.string.error_msg))
            findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.GONE)
        }
        homeViewModel.regionsResponse.observe(this, Observer { result ->
            findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.GONE)
            if (result.status) {
                // Throws if the response reports success but carries no region list.
                regionList = result.regions!!
            } else {
                AppUtils.showToast(this, result.message)
            }
        })
    }

    private val spinnerListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Each spinner change resets page to 1 and empties the list; no request is sent until
            // the search button is pressed.
            clearDriverList()
            // Position 0 restores the self/ninja defaults and clears the region choice and the
            // typed number. Position 1 only switches the type; searchValue is set when Search is
            // pressed.
            if (position == 0) {
                filterMode = 0
                findViewById<EditText>(ViewIds.vbnET).setText("")
                selectedRegionId = null
                findViewById<TextView>(ViewIds.tvSelectRegion).text =
                    getString(R.string.select_region)
                findViewById<TextView>(ViewIds.tvSelectRegion).visibility(View.GONE)
                findViewById<EditText>(ViewIds.vbnET).visibility(View.GONE)
                searchType = selfSearchType
                searchValue = ninjaSearchValue
            } else if (position == 1) {
                filterMode = 1
                findViewById<EditText>(ViewIds.vbnET).setText("")
                findViewById<TextView>(ViewIds.tvSelectRegion).visibility(View.VISIBLE)
                findViewById<EditText>(ViewIds.vbnET).visibility(View.GONE)
                searchType = regionSearchType
            } else {
                // Number mode drops any picked region; the typed text becomes the search value
                // only when Search is pressed.
                filterMode = 2
                selectedRegionId = null
                findViewById<TextView>(ViewIds.tvSelectRegion).text =
                    getString(R.string.select_region)
                findViewById<TextView>(ViewIds.tvSelectRegion).visibility(View.GONE)
                findViewById<EditText>(ViewIds.vbnET).visibility(View.VISIBLE)
                searchType = vbnSearchType
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Setting the adapter's selectable flag back to false is what lets scroll paging run again
     * after a last or empty page.
     */
    private fun clearDriverList() {
        page = 1
        driverAdapter?.clear()
        driverAdapter?.selectable(false)
    }

    private fun setupDriverList() {
        driverAdapter = DriverSanitizationAdapter(this)
        findViewById<RecyclerView>(ViewIds.rvDriverList).adapter = driverAdapter
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rvDriverList).layoutManager = layoutManager
        // Loads the next page once the end of the list comes into view
        findViewById<RecyclerView>(ViewIds.rvDriverList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // Example: 20 rows loaded, first visible position 12, 8 rows visible gives 8 + 12 =
            // 20, which is at least 19, so page 2 is requested. An empty list reports position -1,
            // and the check below skips it. No paging happens while a number is typed, because a
            // number search is a single page.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // The !! relies on setupDriverList assigning driverAdapter before this listener is
                // attached.
                if (!loading && !driverAdapter!!.isSelectable()) {
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 1) {
                        if (firstVisibleItemPosition >= 0) {
                            if (findViewById<EditText>(ViewIds.vbnET).text.toString().isEmpty()) {
                                loading = true
                                page++
                                findViewById<ProgressBar>(ViewIds.progressBar).visibility(
                                    View.VISIBLE
                                )
                                viewModel.filterTrips(
                                    viewModel.tripListCode, page, pageSize, searchType, searchValue
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Needs regionAdapter to be set first, which onClick does. The !! lookups throw if the sheet
     * layout lacks tvTitle, recyclerView or tvClose.
     */
    private fun showRegionSheet() {
        bottomSheetDialog?.run {
            if (isShowing) return
            else bottomSheetDialog = null
        }
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setContentView(R.layout.bottom_sheet_recyclerview)
        bottomSheetDialog!!.findViewById<TextView>(R.id.tvTitle)!!.text =
            getString(R.string.select_region)
        bottomSheetDialog!!.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager =
            LinearLayoutManager(this)
        bottomSheetDialog!!.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = regionAdapter
        bottomSheetDialog!!.findViewById<RecyclerView>(R.id.recyclerView)!!.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )
        bottomSheetDialog!!.findViewById<TextView>(R.id.tvClose)!!.setOnClickListener {
            bottomSheetDialog!!.dismiss()
        }
        bottomSheetDialog!!.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this screen's own request code updates a row.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // Throws if the result carries no data or no "data" extra, or if the extra is not a
            // Vehicle.
            val vehicle = data!!.getSerializableExtra("data") as Vehicle
            driverAdapter?.updateItem(vehicle)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSelectRegion -> {
                if (regionList != null) {
                    // The first tap creates the adapter over the loaded regions and reveals the
                    // search button; later taps reuse the same adapter.
                    if (regionAdapter == null) {
                        regionAdapter = RegionAdapter(regionList!!, this)
                        showRegionSheet()
                        findViewById<Button>(ViewIds.searchBtn).visibility = View.VISIBLE
                    } else {
                        showRegionSheet()
                    }
                } else {
                    AppUtils.showToast(this, getString(R.string.fetching_regions_please_wait))
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.VISIBLE)
                    // Regions arrive through regionsResponse from fetchRegions, so a repeat fetch is
                    // how a missing region list is retried.
                    homeViewModel.fetchRegions()
                }
            }
            R.id.searchBtn -> {
                when {
                    // Self mode passes the self/ninja constants directly after resetting to page
                    // 1.
                    filterMode == 0 -> {
                        clearDriverList()
                        findViewById<ProgressBar>(ViewIds.progressBar)
                            .visibility(View.VISIBLE)
                        // The spinner stored the same self/ninja values for later pages.
                        viewModel.filterTrips(
                            viewModel.tripListCode, page, pageSize, selfSearchType, ninjaSearchValue
                        )
                    }
                    filterMode == 1 -> {
                        if (selectedRegionId != null) {
                            searchType = regionSearchType
                            searchValue = selectedRegionId.toString()
                            clearDriverList()
                            findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.VISIBLE)
                            // clearDriverList reset page to 1, so this loads the first page of
                            // that region again even after scrolling.
                            viewModel.filterTrips(
                                viewModel.tripListCode, page, pageSize, searchType, searchValue
                            )
                        } else {
                            AppUtils.showError(this, getString(R.string.select_region))
                        }
                    }
                    else -> {
                        // Sends page 1 directly and leaves the page field unchanged; the tripList
                        // observer replaces the list because the field holds text.
                        if (findViewById<EditText>(ViewIds.vbnET).text.toString().isEmpty()) {
                            AppUtils.showError(this, getString(R.string.enter_vbn_number))
                        } else {
                            searchType = vbnSearchType
                            searchValue = findViewById<EditText>(ViewIds.vbnET).text.toString()
                            findViewById<ProgressBar>(ViewIds.progressBar).visibility(View.VISIBLE)
                            viewModel.filterTrips(
                                viewModel.tripListCode, 1, pageSize, searchType, searchValue
                            )
                        }
                    }
                }
                // The keyboard is hidden after every search attempt, including the ones that fail
                // validation.
                AppUtils.hideKeyboard(this)
            }
        }
    }

    /**
     * Returns true for every menu item, including the ones it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    /**
     * Called back by both adapters and dispatched on the type of obj; adapterType is not read.
     * Picking a Region stores its id and empties the list, but sends no request until Search is
     * pressed.
     */
    override fun onResult(obj: Any, adapterType: Any) {
        when (obj) {
            is Region -> {
                findViewById<TextView>(ViewIds.tvSelectRegion).text = obj.name
                selectedRegionId = obj.id
                clearDriverList()
                // The !! throws if no sheet was ever built; the sheet is the only place
                // regionAdapter is attached, so a Region result comes while one exists.
                if (bottomSheetDialog?.isShowing!!) bottomSheetDialog!!.dismiss()
            }
            is Vehicle -> {
                // The detail screen's result comes back through onActivityResult with the same
                // request code.
                val intent = Intent(this, DriverSafetyDetailActivity::class.java)
                intent.putExtra("data", obj)
                startActivityForResult(intent, requestCode)
            }
        }
    }

    /**
     * A member extension, usable only inside this class, so that view visibility can be set in
     * call form.
     */
    fun View.visibility(visibility: Int) {
        this.visibility = visibility
    }

}
