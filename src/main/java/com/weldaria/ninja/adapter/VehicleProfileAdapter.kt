/*
 * Shows driver profiles in item_vehicle_profile and reports a tapped profile's Driver to the
 * BiCallback with this adapter. Profiles accumulate through addProfiles until clearProfiles
 * empties them, so replacing the list takes a clear followed by an add. A selectable flag is kept
 * alongside the list; it is set and read through its own methods and does not change how rows are
 * bound.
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
import com.weldaria.ninja.model.DriverListResponse

class VehicleProfileAdapter(private val listener: BiCallback) :
    RecyclerView.Adapter<VehicleProfileAdapter.VehicleProfileViewHolder>() {
    private val vehicleProfiles = ArrayList<DriverListResponse.Driver>()
    /**
     * Starts false; only setSelectable changes it.
     */
    private var selectable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleProfileViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vehicle_profile, parent, false);
        return VehicleProfileViewHolder(layout)
    }

    /**
     * Only stores the flag; no notify is issued and no row is redrawn.
     */
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    override fun getItemCount(): Int {
        return vehicleProfiles.size
    }

    /**
     * Appends to what is already shown, so 20 profiles followed by 20 more gives 40 rows. A null
     * list throws NullPointerException at the !! before anything is added.
     */
    fun addProfiles(list: ArrayList<DriverListResponse.Driver>?) {
        vehicleProfiles.addAll(list!!)
        notifyDataSetChanged()
    }

    /**
     * Empties the list and redraws, leaving zero rows until the next addProfiles.
     */
    fun clearProfiles() {
        vehicleProfiles.clear()
        notifyDataSetChanged()
    }

    fun isSelectable(): Boolean {
        return selectable
    }

    override fun onBindViewHolder(holder: VehicleProfileViewHolder, position: Int) {
        holder.bindProfile(vehicleProfiles[position])

        // The listener gets the Driver at the position captured when this row was bound.
        holder.itemView.setOnClickListener {
           listener.onResult(vehicleProfiles[position], this)
        }
    }

    class VehicleProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The parameter named holder is the Driver being shown. VBN and total rides get a label
         * prefix, so lifetimeRideCount 12 shows "Total Ride - 12", while the mobile and the other
         * three fields are shown as given.
         */
        fun bindProfile(holder: DriverListResponse.Driver) {
            itemView.findViewById<TextView>(ViewIds.tvVBN).text = "VBN - ${holder.vbn}"
            itemView.findViewById<TextView>(ViewIds.tvTotalRide).text = "Total Ride - ${holder.lifetimeRideCount}"
            itemView.findViewById<TextView>(ViewIds.tvMobile).text = holder.mobNumber
            itemView.findViewById<TextView>(ViewIds.tvOnboarded).text = holder.onboardingDate
            itemView.findViewById<TextView>(ViewIds.tvlastRide).text = holder.lastRideDate
            itemView.findViewById<TextView>(ViewIds.tvlastDuty).text = holder.lastDutyOn

        }
    }

}
