/*
 * Lists groups of inactive vehicles, one row per group showing the group's time and how many
 * vehicles it holds. replaceVehicles swaps in a new list and redraws every row. A tap on a row's
 * parentLayout hands that group and this adapter to the BiCallback.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.InactiveVehiclesResponse

class InactiveVehicleAdapter(private val listener: BiCallback) :
    RecyclerView.Adapter<InactiveVehicleAdapter.InactiveVehicleViewHolder>() {

    private val vehicles = ArrayList<InactiveVehiclesResponse.InactiveVehicleGroup>()
    override fun getItemCount(): Int {
        return vehicles.size
    }

    /**
     * Clears the list and then copies the elements in, so later changes to the caller's list do
     * not reach the rows until replaceVehicles is called again.
     */
    fun replaceVehicles(inactiveVehicles: ArrayList<InactiveVehiclesResponse.InactiveVehicleGroup>) {
        vehicles.clear()
        vehicles.addAll(inactiveVehicles)
        notifyDataSetChanged()
    }

    fun clear() {
        vehicles.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: InactiveVehicleViewHolder, position: Int) {
        holder.bind(vehicles[position], position)

        // The listener reads vehicles[position] when tapped, using the position captured when the
        // row was bound.
        holder.itemView.findViewById<LinearLayout>(ViewIds.parentLayout).setOnClickListener{
           listener.onResult(vehicles[position], this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InactiveVehicleViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view =
            layoutInflater.inflate(R.layout.item_inactive_vehicle, parent, false)
        return InactiveVehicleViewHolder(view)
    }

    /**
     * The id is the row position itself, e.g. row 2 has id 2, so ids follow position and not the
     * group's content.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    class InactiveVehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(inactiveVehicleGroup: InactiveVehiclesResponse.InactiveVehicleGroup, position: Int) {

            val timeTV = itemView.findViewById<TextView>(ViewIds.timeTV)
            timeTV.text = inactiveVehicleGroup.time

            val rideCountTV = itemView.findViewById<TextView>(ViewIds.rideCountTV)
            // The count is the size of the group's vehicles list, e.g. a group of 4 vehicles shows
            // "4".
            rideCountTV.text = inactiveVehicleGroup.vehicles.size.toString()
        }
    }
}
