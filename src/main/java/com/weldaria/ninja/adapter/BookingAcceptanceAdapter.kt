/*
 * Shows per-driver booking acceptance stats in a RecyclerView and reports row taps to the caller.
 * Rows are added through addBookingAcceptances and removed through clearBookingAcceptances, and
 * each call redraws the whole list. The holder fills three text fields per row. The click handler
 * passes the row's item and this adapter to the BiCallback. A selectable flag is kept alongside
 * the data, but binding never reads it.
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
import com.weldaria.ninja.model.BookingResponse

class BookingAcceptanceAdapter(
    private val adapterItemClickListener: BiCallback
) : RecyclerView.Adapter<BookingAcceptanceAdapter.AcceptanceViewHolder>() {

    /**
     * Only the two accessors below read or write this flag, and row rendering does not depend on
     * it.
     */
    private var selectable: Boolean = false

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    fun isSelectable(): Boolean = selectable
    private var bookingAcceptanceList: ArrayList<BookingResponse.DriverStats> = ArrayList()

    class AcceptanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(holder: BookingResponse.DriverStats) {
            itemView.findViewById<TextView>(ViewIds.tvVBN).text = holder.vbn
            itemView.findViewById<TextView>(ViewIds.tvTotalBookings).text = holder.totalBooking
            // The accepted count comes first and the percentage follows in brackets, so accepted
            // "8" and percentage "80" show as 8(80).
            itemView.findViewById<TextView>(ViewIds.tvAcceptedPercentage).text =
                holder.acceptedBooking + "(" + holder.acceptancePercentage + ")"
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AcceptanceViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_booking_acceptance, parent, false)
        return AcceptanceViewHolder(view)
    }

    override fun getItemCount() = bookingAcceptanceList.size

    fun addBookingAcceptances(list: ArrayList<BookingResponse.DriverStats>?) {
        // This appends rather than replaces, so callers must clear first or rows will repeat. A
        // null list throws at the !! before anything is added.
        bookingAcceptanceList.addAll(list!!)
        notifyDataSetChanged()
    }

    fun clearBookingAcceptances() {
        bookingAcceptanceList.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AcceptanceViewHolder, position: Int) {
        holder.bind(bookingAcceptanceList[position])
        holder.itemView.setOnClickListener {
            // The callback gets the tapped item together with the adapter itself, so the receiver
            // can act on this adapter.
            adapterItemClickListener.onResult(bookingAcceptanceList[position], this)
        }
    }
}
