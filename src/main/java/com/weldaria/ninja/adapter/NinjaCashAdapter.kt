/*
 * Shows one row per cash entry with its id, passes sold and cash collected. replaceEntries and
 * clear both redraw the whole list, and rows have no click handling.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.NinjaListResponse

class NinjaCashAdapter : RecyclerView.Adapter<NinjaCashAdapter.NinjaCashViewHolder>() {

    private val cashEntries = ArrayList<NinjaListResponse.Ninja>()
    override fun getItemCount(): Int {
        return cashEntries.size
    }

    /**
     * Clears and then copies the entries, so the adapter keeps its own list, separate from the
     * argument.
     */
    fun replaceEntries(ninjaCashList: ArrayList<NinjaListResponse.Ninja>) {
        cashEntries.clear()
        cashEntries.addAll(ninjaCashList)
        notifyDataSetChanged()
    }

    fun clear() {
        cashEntries.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: NinjaCashViewHolder, position: Int) {
        holder.bind(cashEntries[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NinjaCashViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view =
            layoutInflater.inflate(R.layout.item_pass_ninja, parent, false)
        return NinjaCashViewHolder(view)
    }

    class NinjaCashViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(ninja: NinjaListResponse.Ninja){
            // The views are looked up again on every bind instead of being cached in the holder.
            val tvNinjaId = itemView.findViewById<TextView>(ViewIds.tvNinjaId)
            tvNinjaId.text = ninja.id

            val tvPassSold = itemView.findViewById<TextView>(ViewIds.tvPassSold)
            tvPassSold.text = ninja.passSold

            val tvCashCollected = itemView.findViewById<TextView>(ViewIds.tvCashCollected)
            // The amount is prefixed with the rs string resource and a space, e.g. cash "500"
            // shows as that string, a space and 500.
            tvCashCollected.text = itemView.context.getString(R.string.rs) + " " + ninja.cash
        }
    }
}
