/*
 * Renders booking records held as raw JSONObjects, one card per booking, with buttons that dial
 * the driver or the rider. replaceBookingData swaps in a new list and redraws every row.
 * onBindViewHolder reads each field by key straight from the JSON and sets both call buttons'
 * listeners on each bind. The holder looks up all of its views once when it is created, so binding
 * only sets text and listeners.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.util.AppUtils
import org.json.JSONObject

class BookingDataAdapter :
    RecyclerView.Adapter<BookingDataAdapter.BookingDataViewHolder>() {

    /**
     * The adapter owns this list. Incoming data is copied into it, and the caller's list is not
     * kept.
     */
    private var bookingDataList = ArrayList<JSONObject>()

    override fun getItemCount() = bookingDataList.size

    /**
     * The list is cleared before adding, so the shown rows match the argument exactly, with
     * nothing left over from an earlier call.
     */
    fun replaceBookingData(bookingDataList: ArrayList<JSONObject>) {
        this.bookingDataList.clear()
        this.bookingDataList.addAll(bookingDataList)
        notifyDataSetChanged()
    }

    class BookingDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateAndTimeView: TextView = itemView.findViewById(ViewIds.tvDateAndTime)
        val crnView: TextView = itemView.findViewById(ViewIds.tvCrn)
        val vbnView: TextView = itemView.findViewById(ViewIds.tvVBN)
        val startAddressView: TextView = itemView.findViewById(ViewIds.tvStartAddress)
        val endAddressView: TextView = itemView.findViewById(ViewIds.tvEndAddress)
        val fareView: TextView = itemView.findViewById(ViewIds.tvFare)
        val etaView: TextView = itemView.findViewById(ViewIds.tvEta)
        val seatsView: TextView = itemView.findViewById(ViewIds.tvNoOfSeats)
        val stateView: TextView = itemView.findViewById(ViewIds.tvState)
        val callDriverButton: Button = itemView.findViewById(ViewIds.btnCallDriver)
        val callRiderButton: Button = itemView.findViewById(ViewIds.btnCallRider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingDataViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_booking_data, parent, false)
        return BookingDataViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookingDataViewHolder, position: Int) {
        // JSONObject.getString throws JSONException when a key is missing, so every record must
        // carry every key read in this method.
        holder.dateAndTimeView.text = bookingDataList[position].getString("bookedAt")
        holder.crnView.text = bookingDataList[position].getString("crn")

        // The VBN field is filled from the oyeNumber key.
        holder.vbnView.text = bookingDataList[position].getString("oyeNumber")

        holder.startAddressView.text = bookingDataList[position].getString("startAddress")

        holder.endAddressView.text = bookingDataList[position].getString("endAddress")

        // The localized state word, a space, then the stateLabel value.
        holder.stateView.text =
            holder.stateView.context.getString(R.string.state) + " " + (bookingDataList[position].getString(
                "stateLabel"))

        // The fare shows the currency string, a space, then routeFare as text.
        holder.fareView.text =
            holder.fareView.context.getString(R.string.rs) + " " + (bookingDataList[position].getString(
                "routeFare"))
        holder.seatsView.text = bookingDataList[position].getString("seatLabel")
        holder.etaView.text = bookingDataList[position].getString("etaMin")
        holder.callDriverButton.setOnClickListener {
            // The literal string NA stands for a booking with no driver yet. In that case a toast
            // is shown instead of dialling.
            if (bookingDataList[position].getString("driverMobile") == "NA")
                AppUtils.showToast(holder.callDriverButton.context,
                    "Booking not accepted")
            else
                AppUtils.callNumber(
                    holder.callDriverButton.context,
                    bookingDataList[position].getString("driverMobile")
                )
        }

        holder.callRiderButton.setOnClickListener {
            // The rider's number gets no NA check and is dialled as given.
            AppUtils.callNumber(
                holder.callDriverButton.context,
                bookingDataList[position].getString("riderMobile")
            )
        }
    }

}
