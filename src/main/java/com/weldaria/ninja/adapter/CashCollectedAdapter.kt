/*
 * Displays cash collected per time slot, with one row per entry showing the time, the ride count
 * and the cash amount. The data changes only through replaceRideCash and clearRideCash, and each
 * redraws all rows. The holder looks up its three text views on every bind.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.RideCashResponse

class CashCollectedAdapter :
        RecyclerView.Adapter<CashCollectedAdapter.CashCollectedViewHolder>() {

    private var rideCashList: ArrayList<RideCashResponse.RideCashEntry> = ArrayList()

    class CashCollectedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(timeRideAndCash: RideCashResponse.RideCashEntry) {
            itemView.findViewById<TextView>(ViewIds.timeTv).text = timeRideAndCash.time
            itemView.findViewById<TextView>(ViewIds.ridesTv).text = timeRideAndCash.rides
            // The currency string is joined to the amount with no space, so cash "250" shows as
            // the currency text followed directly by 250. The fare in the booking card adds a
            // space here.
            itemView.findViewById<TextView>(ViewIds.cashTv).text =
                    itemView.context.getString(R.string.rs) + timeRideAndCash.cash
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CashCollectedViewHolder {
        val view =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_cash_collected, parent, false)
        return CashCollectedViewHolder(view)
    }

    override fun getItemCount() = rideCashList.size

    /**
     * The list is cleared first, so only the given entries remain. The entries are copied in, and
     * the argument list itself is not kept.
     */
    fun replaceRideCash(rideCash: ArrayList<RideCashResponse.RideCashEntry>) {
        rideCashList.clear()
        rideCashList.addAll(rideCash)
        notifyDataSetChanged()
    }

    fun clearRideCash() {
        rideCashList.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CashCollectedViewHolder, position: Int) {
        holder.bind(rideCashList[position])
    }
}
