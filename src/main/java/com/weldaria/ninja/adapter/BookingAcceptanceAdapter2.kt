/*
 * Shows a list of plain strings, one per row in the test_item_textview layout, and reports a
 * tapped row's string to the BiCallback together with this adapter. Strings arrive through
 * setAcceptanceList and are kept in acceptanceNames, which both getItemCount and onBindViewHolder
 * read.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.callback.BiCallback

class BookingAcceptanceAdapter2(private val listener : BiCallback) :
    RecyclerView.Adapter<BookingAcceptanceAdapter2.BookingViewHolder>() {

    private val acceptanceNames = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingViewHolder {
        val layout =
            LayoutInflater.from(parent.context).inflate(R.layout.test_item_textview, parent, false)
        return BookingViewHolder(layout)

    }

    override fun getItemCount(): Int {
        return acceptanceNames.size
    }

    /**
     * Appends rather than replaces: after ["A","B"] and then ["C"], three rows show. An empty
     * array adds nothing but still triggers a full redraw.
     */
    fun setAcceptanceList(bookingAcceptanceList: Array<String>) {
        acceptanceNames.addAll(bookingAcceptanceList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BookingViewHolder, position: Int) {
        holder.bindName(acceptanceNames[position])
        // The listener gets the name at the position captured when this row was bound, plus this
        // adapter as the second argument.
        holder.itemView.setOnClickListener {
            listener.onResult(acceptanceNames[position], this)
        }
    }

    class BookingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindName(name: String) {
            // The inflated layout must contain ViewIds.textView; RegionAdapter reuses this holder
            // as well.
            itemView.findViewById<TextView>(ViewIds.textView).text = name
        }
    }
}
