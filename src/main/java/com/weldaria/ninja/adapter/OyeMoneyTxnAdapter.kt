/*
 * Shows earnings entries in the same item_pass_ninja row layout used for cash entries. The id,
 * pass-sold and cash fields hold the employee id, transaction total and amount. The list can only
 * be swapped as a whole through replaceTransactions, and passing an empty list empties it.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.EarningsResponse

class OyeMoneyTxnAdapter: RecyclerView.Adapter<OyeMoneyTxnAdapter.OyeMoneyTxnViewHolder>() {

    private val transactions = ArrayList<EarningsResponse.EarningsEntry>()
    override fun getItemCount(): Int {
        return transactions.size
    }

    /**
     * Clears before copying, so each call replaces the rows instead of adding to them, then
     * redraws the whole list.
     */
    fun replaceTransactions(oyeMoneyTxnList: ArrayList<EarningsResponse.EarningsEntry>){
        transactions.clear()
        transactions.addAll(oyeMoneyTxnList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: OyeMoneyTxnViewHolder, position: Int) {
        holder.bind(transactions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OyeMoneyTxnViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view =
            layoutInflater.inflate(R.layout.item_pass_ninja, parent, false)
        return OyeMoneyTxnViewHolder(view)
    }

    class OyeMoneyTxnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(entry: EarningsResponse.EarningsEntry) {
            // The layout's ids are named for cash entries; here the id field holds employeeId and
            // the pass-sold field holds totalTxn.
            val tvNinjaId = itemView.findViewById<TextView>(ViewIds.tvNinjaId)
            tvNinjaId.text = entry.employeeId

            val tvPassSold = itemView.findViewById<TextView>(ViewIds.tvPassSold)
            tvPassSold.text = entry.totalTxn

            val tvCashCollected = itemView.findViewById<TextView>(ViewIds.tvCashCollected)
            // The total is prefixed with the rs string resource and a space, e.g. a totalAmount of
            // "120" shows as that string, a space and 120.
            tvCashCollected.text = itemView.context.getString(R.string.rs) + " " + entry.totalAmount
        }
    }
}
