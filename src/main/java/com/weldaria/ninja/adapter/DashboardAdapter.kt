/*
 * Shows a date-by-date ride count table with alternating row colours. The adapter reads directly
 * from the list given at construction and has no methods of its own to change that data. If the
 * owner edits that same list, the rows update only after the owner notifies the adapter. Item ids
 * here are simply positions.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.RegionRidesResponse

class DashboardAdapter(
        private val dateAndRidesList: ArrayList<RegionRidesResponse.DailyRides>
) : RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder>() {

    override fun getItemCount(): Int {
        return dateAndRidesList.size
    }

    class DashboardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The position picks the colour: even rows (0, 2, 4, ...) are white and odd rows are
         * off-white. Both branches set a colour, so a recycled view never keeps the other row's
         * background.
         */
        fun bind(dateRideModel: RegionRidesResponse.DailyRides, position: Int) {
            // Alternate row backgrounds
            if (position % 2 == 0) {
                itemView.findViewById<LinearLayout>(ViewIds.parentLayout)
                        .setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.parentLayout)
                        .setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.offwhite))
            }

            itemView.findViewById<TextView>(ViewIds.dateTV).text = dateRideModel.date
            itemView.findViewById<TextView>(ViewIds.rideCountTV).text = dateRideModel.rides.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return DashboardViewHolder(
                inflater.inflate(
                        R.layout.item_oye_dashboard,
                        parent, false
                )
        )
    }

    override fun onBindViewHolder(holder: DashboardViewHolder, position: Int) {
        holder.bind(dateAndRidesList[position], position)
    }

    /**
     * RecyclerView uses this id only when stable ids are enabled. Because the id follows the
     * position, an item that moves gets a new id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
