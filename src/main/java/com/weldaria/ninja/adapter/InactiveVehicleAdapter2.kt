/*
 * Lists route vehicles, showing each one's oyeNumber and mobile in the
 * item_inactive_vehicle_details layout. Tapping the mobile number hands it to AppUtils.dialNumber.
 * The whole list is swapped in through setInactiveVehicles, and onBindViewHolder reads vehicles by
 * position. The context given at construction is used only for dialing.
 */
package com.weldaria.ninja.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.VehicleRoutesResponse
import com.weldaria.ninja.util.AppUtils

class InactiveVehicleAdapter2(private val context: Context) :
    RecyclerView.Adapter<InactiveVehicleAdapter2.InactiveVehicleViewHolder>() {
    /**
     * Public and mutable, so direct changes to it are not shown until a notify call is made.
     */
    val vehicles = ArrayList<VehicleRoutesResponse.RouteVehicle>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InactiveVehicleViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inactive_vehicle_details, parent, false)
        return InactiveVehicleViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return vehicles.size
    }

    /**
     * Clearing first makes this a full replacement, so passing an empty list empties the screen.
     */
    fun setInactiveVehicles(list: ArrayList<VehicleRoutesResponse.RouteVehicle>) {
        vehicles.clear()
        vehicles.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: InactiveVehicleViewHolder, position: Int) {
        holder.vbnNumberView.text = vehicles[position].oyeNumber
        holder.mobileView.text = vehicles[position].mobile
        // Only the mobile TextView is clickable; the call gets the context and the mobile of the
        // row at its bound position.
        holder.mobileView.setOnClickListener {
            AppUtils.dialNumber(context,vehicles[position].mobile)
        }
    }

    /**
     * Both views are looked up once per holder rather than on every bind.
     */
    class InactiveVehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vbnNumberView: TextView = itemView.findViewById(ViewIds.vbnNumberTV)
        val mobileView: TextView = itemView.findViewById(ViewIds.mobileTV)
    }
}
