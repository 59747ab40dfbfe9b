/*
 * Shows the rider's wallet balance and current offers, and lets the user build an amount and
 * request a payment for it. onCreate attaches the observers first, then shows the spinner and
 * fetches details for the "RIDER_ID" extra. The details observer fills in the balance and offers,
 * and the payment observer opens OyeMoneyPlusTxnDetailActivity with the whole response as JSON
 * text. The text field is the only record of the amount between clicks. Each chip click reads the
 * field, adds a fixed sum capped at 500 and writes the result back, and the add button sends the
 * field's text. Every response and errorCode hides the spinner.
 */
package com.weldaria.ninja.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.OffersAdapter
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.RideViewModel
import org.json.JSONArray
import org.json.JSONObject

class AddOyeMoneyPlusActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var addOyeMoneyPlusViewModel : RideViewModel
    /**
     * Reset and recomputed from the text field at the start of every onClick, so it carries
     * nothing from one click to the next.
     */
    private var selectedAmount = 0
    private lateinit var riderId : String
    /**
     * Filled by bindOffers, which appends to it before handing it to the adapter.
     */
    private val offers = ArrayList<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_oye_money_plus)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.title = getString(R.string.add_oye_money_plus)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        addOyeMoneyPlusViewModel = ViewModelProvider(this).get(RideViewModel::class.java)
        observeViewModel()
        // getStringExtra returns null when the extra is absent, and toString() on that null gives
        // the text "null".
        riderId = intent.getStringExtra("RIDER_ID").toString()

        // All four views share this activity's onClick, which picks its branch by view id.
        findViewById<TextView>(ViewIds.tvAdd50Rupees).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvAdd100Rupees).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvAdd500Rupees).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnAddMoney).setOnClickListener(this)
        findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).show()
        // The spinner stays up until this request answers through riderDetailsResponse or errorCode.
        addOyeMoneyPlusViewModel.fetchRiderDetails(riderId)

    }

    private fun observeViewModel() {
        addOyeMoneyPlusViewModel.errorCode.observe(this) {
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).hide()
            AppUtils.showToast(this, getString(R.string.something_went_wrong))
        }

        addOyeMoneyPlusViewModel.paymentResponse.observe(this) {response ->
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).hide()
            if (response.getBoolean("status")) {
                // The response goes to the next screen as a string extra under "data".
                startActivity(Intent(this, OyeMoneyPlusTxnDetailActivity::class.java)
                    .putExtra("data", response.toString()))
            } else {
                AppUtils.showToast(this, response.getString("message"))
            }
        }

        addOyeMoneyPlusViewModel.riderDetailsResponse.observe(this) {response ->
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).hide()
            if (response.getBoolean("status")) {
                findViewById<TextView>(ViewIds.tvBalanceAmount).text =
                    getString(R.string.rs) + " " + response.getString("balance")
                findViewById<LinearLayout>(ViewIds.llOyeMoneyBalance).visibility = View.VISIBLE
                // On a true status the response must also carry "balance" and "offers", because
                // getString and getJSONArray throw when a key is absent.
                bindOffers(response.getJSONArray("offers"))
            } else {
                AppUtils.showToast(this, response.getString("message"))
                // On a false status the whole offers section is hidden.
                findViewById<TextView>(ViewIds.tvCurrentOffersLabel).visibility = View.GONE
                findViewById<RecyclerView>(ViewIds.rvCurrentOffers).visibility = View.GONE
            }
        }
    }

    private fun bindOffers(offersArray : JSONArray) {
        var i = 0
        // Walks indices 0 to length−1; for an empty array the loop does not run and the offers
        // section is hidden below.
        while (i <= offersArray.length()-1) {
            offers.add(offersArray.get(i) as JSONObject)
            i++
        }
        if (offers.size > 0) {
            // A new layout manager and adapter are set on each call, and the adapter receives the
            // full accumulated list.
            findViewById<RecyclerView>(ViewIds.rvCurrentOffers).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(ViewIds.rvCurrentOffers).adapter = OffersAdapter()
            (findViewById<RecyclerView>(ViewIds.rvCurrentOffers).adapter as OffersAdapter).replaceOffers(offers)
            findViewById<TextView>(ViewIds.tvCurrentOffersLabel).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.rvCurrentOffers).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.tvCurrentOffersLabel).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.rvCurrentOffers).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, so any menu selection counts as handled even when it isn't
        // home.
        return true
    }

    /**
     * The amount is rebuilt from the text field on every click, so a typed value and chip taps add
     * together. An empty field, or a number too long to be an amount, counts as 0.
     */
    override fun onClick(view: View?) {
        selectedAmount = 0
        if (findViewById<EditText>(ViewIds.etEnterWalletAmount).text.toString().isNotEmpty()) {
            selectedAmount += findViewById<EditText>(ViewIds.etEnterWalletAmount).text.toString()
                .toIntOrNull() ?: 0
        }
        when (view?.id) {
            R.id.tvAdd50Rupees -> {
                // For example, a field of 450 plus 50 gives 500, which is allowed; 450 plus 100
                // would be 550, so the click returns and leaves the field unchanged.
                if (selectedAmount+50 > 500) {
                    return
                } else {
                    selectedAmount+= 50
                    findViewById<EditText>(ViewIds.etEnterWalletAmount).setText(
                        selectedAmount.toString()
                    )
                }
            }

            R.id.tvAdd100Rupees -> {
                if (selectedAmount+100 > 500) {
                    return
                } else {
                    selectedAmount+= 100
                    findViewById<EditText>(ViewIds.etEnterWalletAmount).setText(
                        selectedAmount.toString()
                    )
                }
            }

            R.id.tvAdd500Rupees -> {
                // This branch can succeed only when the current amount is 0, meaning the field is
                // empty or unparsable, and then it sets the field to exactly 500.
                if (selectedAmount+500 > 500) {
                    return
                } else {
                    selectedAmount+= 500
                    findViewById<EditText>(ViewIds.etEnterWalletAmount).setText(
                        selectedAmount.toString()
                    )
                }
            }

            R.id.btnAddMoney -> {
                // Only the lower bound is checked when sending: "30" is rejected, and "abc" parses
                // to 0 and is rejected. The 500 cap applies only to chip taps.
                if (findViewById<EditText>(ViewIds.etEnterWalletAmount).text.toString().isNotEmpty()
                    && selectedAmount >= 50) {
                    findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).show()
                    // The raw field text is sent rather than selectedAmount; for example, "0100"
                    // passes the check as 100 but is sent as "0100".
                    addOyeMoneyPlusViewModel.requestPayment(findViewById<EditText>(ViewIds.etEnterWalletAmount).text.toString(), riderId)
                } else {
                    AppUtils.showToast(this, "Please enter valid amount")
                }
            }
        }
    }
}
