/*
 * Lists booking acceptances from `BookingViewModel` for a chosen region and date, or for the text
 * typed in `vbnET`, and pages further results in while a region search is scrolled. `onCreate`
 * sets the date to today and builds the date picker. It then subscribes to the view model's
 * LiveData, requests the regions and wires up the list. Picking a region in the bottom sheet comes
 * back through `onResult`, and the search button then requests page one. The scroll listener, the
 * search button and the response observers share `pageNumber`, `loading` and the adapter's
 * selectable flag, which marks that no more pages remain.
 */
package com.weldaria.ninja.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.weldaria.ninja.R
import com.weldaria.ninja.adapter.BookingAcceptanceAdapter
import com.weldaria.ninja.adapter.RegionAdapter
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.BookingResponse
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.model.RegionsResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_booking_acceptance.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Clicks on the region, date, search and toolbar views are routed to `onClick` by view id, and the
 * region and booking adapters report taps back through `onResult`.
 */
class BookingAcceptanceActivity : AppCompatActivity(), View.OnClickListener, BiCallback {
    /**
     * Set in `onCreate` with `Locale.US`, so the formatted date always uses ASCII digits in the
     * `yyyy-MM-dd` pattern that is sent with every fetch.
     */
    private var dateFormat: SimpleDateFormat? = null

    /**
     * These three fields only seed the picker's initial date, and `month` is zero-based as
     * `Calendar` returns it.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var dayOfMonth: Int = 0
    private lateinit var homeViewModel: BookingViewModel
    private var regionList: ArrayList<Region>? = null
    private var regionAdapter: RegionAdapter? = null
    private lateinit var bookingAcceptanceAdapter: BookingAcceptanceAdapter
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Stays null until a region is picked, and a region search is refused while it is null.
     */
    private var regionId: Int? = null
    /**
     * True only while a scroll-triggered page request is outstanding, so further scrolling cannot
     * request the same page twice.
     */
    private var loading = false
    /**
     * One-based page index: it is raised before each scroll request and lowered again when that
     * request fails.
     */
    private var pageNumber = 1
    private lateinit var datePickerDialog: DatePickerDialog
    private val datePattern = "yyyy-MM-dd"
    /**
     * Holds the selected date: `onCreate` reads today from it and the picker listener overwrites
     * its date fields.
     */
    private val calendar = Calendar.getInstance()

    inner class DatePickerListener : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(
            view: DatePicker,
            year: Int,
            month: Int,
            dayOfMonth: Int
        ) {
            calendar.set(year, month, dayOfMonth)
            tvSelectDate.text = dateFormat!!.format(calendar.time)
            // Only the list is emptied here, so results from the previous date are not shown under
            // the new one; paging state is left as it was.
            bookingAcceptanceAdapter.clearBookingAcceptances()
        }
    }

    /**
     * Touch is blocked while the bar is shown, so each show must be matched by a hide in one of
     * the observers.
     */
    private fun setProgressVisible(visible: Boolean) {
        if (visible) {
            progressBar.show()
            AppUtils.disableTouch(this)
        } else {
            AppUtils.enableTouch(this)
            progressBar.hide()
        }
    }

    private fun observeViewModel() {
        // Any error code shows a toast and hides progress, but paging is rolled back only when the
        // code is the booking-acceptance one.
        homeViewModel.errorCode.observe(this, object : Observer<Int> {
            override fun onChanged(t: Int?) {
                AppUtils.showToast(
                    this@BookingAcceptanceActivity,
                    getString(R.string.error_msg)
                )
                setProgressVisible(false)
                if (homeViewModel.bookingAcceptanceCode == t) {
                    // Keeps the page at one or more; if a scroll request for page 3 fails, the
                    // page goes back to 2 and the next scroll asks for 3 again.
                    if (pageNumber != 1) {
                        pageNumber--
                    }
                    loading = false
                }
            }
        })

        homeViewModel.regionsResponse.observe(this, object : Observer<RegionsResponse> {
            override fun onChanged(t: RegionsResponse?) {
                setProgressVisible(false)
                // Only stores the list; the sheet's adapter is built from it on the first region
                // tap.
                this@BookingAcceptanceActivity.regionList = t!!.regions!!
            }
        })

        homeViewModel.bookingAcceptanceResponse.observe(this, object : Observer<BookingResponse> {
            override fun onChanged(t: BookingResponse?) {
                setProgressVisible(false)
                t!!.let {
                    if (!it.status) {
                        // A refused page request (only scrolling sets loading) is asked for again
                        // on the next scroll.
                        if (loading) {
                            // Same rollback as for an error code, but for a response the server
                            // answered with status false.
                            pageNumber--
                            loading = false
                        }
                        t.message?.let { msg ->
                            if (msg.isNotEmpty()) {
                                AppUtils.showMessage(
                                    this@BookingAcceptanceActivity,
                                    msg
                                )
                            }
                        }
                    } else {
                        // A short or empty page means there is nothing more to load
                        if (t.data!!.isNotEmpty()) {
                            // Pages hold up to 10 items, so a page of, say, 7 or an empty page
                            // sets the flag that stops the scroll listener from asking for more.
                            if (t.data!!.size < 10) {
                                bookingAcceptanceAdapter.setSelectable(true)
                            }
                        } else {
                            bookingAcceptanceAdapter.setSelectable(true)
                        }

                        t.message?.let { msg ->
                            if (msg.isNotEmpty()) {
                                AppUtils.showMessage(
                                    this@BookingAcceptanceActivity,
                                    msg
                                )
                            }
                        }
                        // For a text search, `resetPaging` runs after the short-page check, so
                        // results replace the list instead of appending, and its
                        // `setSelectable(false)` overrides the flag set above.
                        if (vbnET.text.isNotEmpty()) {
                            resetPaging()
                        }

                        bookingAcceptanceAdapter.addBookingAcceptances(t.data)
                        this@BookingAcceptanceActivity.loading = false
                    }
                }
            }
        })
    }


    /**
     * Back to page 1 with an empty list, and scrolling may request pages again; used before a new
     * region search, after a region change and on text-search results.
     */
    private fun resetPaging() {
        pageNumber = 1
        bookingAcceptanceAdapter.clearBookingAcceptances()
        bookingAcceptanceAdapter.setSelectable(false)
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        bookingAcceptanceAdapter = BookingAcceptanceAdapter(this)
        recyclerView.adapter = bookingAcceptanceAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: with 10 items, the first visible at 4 and 5 visible, 4 + 5 = 9 reaches
                // 10 - 1, so the next page is requested; `pastVisibleItems >= 0` skips the -1 an
                // empty list reports.
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()


                // Load the next page when the end of the list is reached (region search only)
                if (!loading && !bookingAcceptanceAdapter.isSelectable()
                    && visibleItemCount + pastVisibleItems >= totalItemCount - 1
                    && pastVisibleItems >= 0
                ) {
                    // Only a region search is paged; a text search returns its results in one
                    // response.
                    if (vbnET.text.toString().isEmpty()) {
                        loading = true
                        pageNumber++
                        setProgressVisible(true)
                        homeViewModel.fetchBookingAcceptance(
                            regionId.toString(),
                            pageNumber.toString(),
                            null,
                            tvSelectDate.text.toString()
                        )
                    }
                }
            }
        })
    }

    private fun showRegionSheet() {
        // A sheet already on screen is left alone; a dismissed one is dropped and a fresh dialog
        // is built.
        if (bottomSheetDialog != null ) {
            if (bottomSheetDialog!!.isShowing)
                return
            else bottomSheetDialog = null
        }
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog?.let {
            it.setContentView(R.layout.bottom_sheet_recyclerview)
            it.findViewById<TextView>(R.id.tvTitle)!!.text = getString(R.string.select_region)
            it.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager =
                LinearLayoutManager(this)
            // `regionAdapter` is always assigned in `onClick` before this method runs.
            it.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = regionAdapter
            it.findViewById<RecyclerView>(R.id.recyclerView)!!.addItemDecoration(
                DividerItemDecoration(
                    this, DividerItemDecoration.VERTICAL
                )
            )
            it.findViewById<TextView>(R.id.tvClose)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    bottomSheetDialog!!.dismiss()
                }
            })
            it.show()
        }
    }

    /**
     * Returns null before `onCreate` has run.
     */
    fun getDateFormat() = dateFormat

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSelectRegion -> {
                // Taps do nothing until the regions have arrived; the search button is revealed
                // when the sheet is first opened.
                regionList?.let {
                    if (regionAdapter == null) {
                        regionAdapter = RegionAdapter(it, this)
                        showRegionSheet()
                        searchBtn.visibility = View.VISIBLE
                    } else {
                        showRegionSheet()
                    }
                }
            }

            R.id.tvSelectDate -> {
                datePickerDialog.show()
            }

            R.id.searchBtn -> {
                // An empty text field means a paged region search, and any text means a search by
                // that text alone.
                if (vbnET.text.toString().isEmpty()) {
                    if (regionId == null) {
                        AppUtils.showToast(
                            this,
                            getString(R.string.select_region)
                        )
                        return
                    }
                    // Resetting first makes the request ask for page 1 and clears rows from the
                    // earlier search.
                    resetPaging()
                    setProgressVisible(true)
                    homeViewModel.fetchBookingAcceptance(
                        regionId.toString(),
                        pageNumber.toString(),
                        null,
                        tvSelectDate.text.toString()
                    )

                } else {
                    // The region and page are sent as null; paging state is reset when the result
                    // arrives.
                    setProgressVisible(true)
                    homeViewModel.fetchBookingAcceptance(
                        null,
                        null,
                        vbnET.text.toString(),
                        tvSelectDate.text.toString()
                    )
                }
                AppUtils.hideKeyboard(this)
            }

            R.id.toolbar -> {
                // Tapping the toolbar scrolls back to the top only when more than 7 rows are laid
                // out.
                val childCount = recyclerView.layoutManager?.childCount!!
                if (childCount > 7) {
                    recyclerView.scrollToPosition(0)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_acceptance)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.booking_acceptance_dashboard)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        dateFormat = SimpleDateFormat(datePattern, Locale.US)
        tvSelectDate.text = dateFormat!!.format(calendar.time)
        datePickerDialog = DatePickerDialog(
            this,
            DatePickerListener(), year, month, dayOfMonth
        )
        // Stops the user from choosing a future date.
        datePickerDialog.datePicker.maxDate = Date().time
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)
        // LiveData delivers to these observers only once the activity is started, after `onCreate`
        // returns, so the adapter set up below is ready before any response reaches it.
        observeViewModel()
        homeViewModel.fetchRegions()
        // Stays visible until the regions observer or the error observer hides it.
        setProgressVisible(true)
        setupRecyclerView()
    }

    /**
     * Every menu item is reported as handled; only Up does anything, and it closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (android.R.id.home == item.itemId) {
            finish()
        }
        return true
    }

    /**
     * Dispatches on the type of the tapped item: a region selects the search area, and a driver
     * entry starts a call.
     */
    override fun onResult(obj: Any, adapterType: Any) {
        if (obj is Region) {
            tvSelectRegion.text = obj.name
            regionId = obj.id
            // The previous region's rows are cleared, and scrolling starts again from page 1 for
            // the new region.
            resetPaging()
            if (bottomSheetDialog?.isShowing!!) {
                bottomSheetDialog!!.dismiss()
            }
        } else if (obj is BookingResponse.DriverStats) {
            // Opens the dialer with the driver's mobile number.
            AppUtils.dialNumber(this, obj.mobNumber)
        }
    }
}
