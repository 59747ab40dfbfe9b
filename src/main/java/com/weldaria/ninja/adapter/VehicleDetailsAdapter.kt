/*
 * Lists single inactive vehicles, each row showing the vehicle's oye_number and mobile. Tapping a
 * row's parentLayout passes that vehicle's mobile to AppUtils.callNumber, using the Context given
 * to the constructor, with no callback involved. replaceVehicles swaps the whole list and redraws
 * it.
 */
package com.weldaria.ninja.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.InactiveVehiclesResponse
import com.weldaria.ninja.util.AppUtils

/**
 * This constructor Context is the one used for the tap action on every row.
 */
class VehicleDetailsAdapter(private val context: Context) :
    RecyclerView.Adapter<VehicleDetailsAdapter.VehicleDetailsViewHolder>() {

    private val vehicles = ArrayList<InactiveVehiclesResponse.InactiveVehicle>()
    override fun getItemCount(): Int {
        return vehicles.size
    }

    /**
     * Clears before copying, so the rows reflect only the latest list passed in.
     */
    fun replaceVehicles(vehiclesList: ArrayList<InactiveVehiclesResponse.InactiveVehicle>) {
        vehicles.clear()
        vehicles.addAll(vehiclesList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VehicleDetailsViewHolder, position: Int) {
        holder.bind(vehicles.get(position), position)

        // The position is captured at bind time and read again when the row is tapped.
        holder.itemView.findViewById<LinearLayout>(ViewIds.parentLayout).setOnClickListener{
            AppUtils.callNumber(context, vehicles.get(position).mobile)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleDetailsViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view =
            layoutInflater.inflate(R.layout.item_inactive_vehicle_details, parent, false)
        return VehicleDetailsViewHolder(view)
    }

    /**
     * Ids equal row positions, e.g. the first row has id 0, so they do not follow the vehicle
     * itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    class VehicleDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(inactiveVehicle: InactiveVehiclesResponse.InactiveVehicle, position: Int) {

            val vbnNumberTV = itemView.findViewById<TextView>(ViewIds.vbnNumberTV)
            vbnNumberTV.text = inactiveVehicle.oye_number

            val mobileTV = itemView.findViewById<TextView>(ViewIds.mobileTV)
            mobileTV.text = inactiveVehicle.mobile
        }
    }
}
