/*
 * Shows vehicles as driver rows with a photo, oye number, mobile, sanitization expiry and a status
 * icon, and reports row taps to a BiCallback. Callers fill the list with addItems or empty it with
 * clear. Single status changes go through updateItem, which matches rows by oyeNumber and rebinds
 * them. The Context captured in onCreateViewHolder is passed into every bind so Glide can load the
 * driver photo.
 */
package com.weldaria.ninja.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.Vehicle
import com.weldaria.ninja.util.AppUtils

class DriverSanitizationAdapter(private val listener: BiCallback) :
    androidx.recyclerview.widget.RecyclerView.Adapter<DriverSanitizationAdapter.DriverViewHolder>() {
    /**
     * Backing list for the rows. addItems appends to it, so repeated calls keep adding rows until
     * clear is called.
     */
    private val items = ArrayList<Vehicle>()
    /**
     * Written by selectable() and read back by isSelectable().
     */
    private var selectable = false

    fun selectable(selectable: Boolean) {
        this.selectable = selectable
    }

    fun isSelectable(): Boolean = selectable

    /**
     * Taken from the parent ViewGroup in onCreateViewHolder and null before any holder has been
     * created; bind receives it for Glide.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverViewHolder {
        context = parent.context
        val layoutInflater = LayoutInflater.from(parent.context)
        val view =
            layoutInflater.inflate(R.layout.item_driver_list, parent, false)
        return DriverViewHolder(view)
    }

    /**
     * Scans every row instead of stopping at the first match, so two rows with the same oyeNumber
     * both take the new sanitizationState. Only that field is copied; the row's other fields keep
     * their old values. The payload call still ends in the two-argument onBindViewHolder, because
     * RecyclerView's default payload overload delegates to it, so the whole row is rebound.
     */
    fun updateItem(item: Vehicle) {
        for (index in 0 until items.size) {
            if (items[index].oyeNumber == item.oyeNumber) {
                items[index].sanitizationState = item.sanitizationState
                notifyItemChanged(index, item)
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Appends without dropping existing rows and then refreshes the whole list, e.g. two calls
     * with 3 vehicles each leave 6 rows.
     */
    fun addItems(items: List<Vehicle>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun clear() {
        this.items.clear()
        notifyDataSetChanged()
    }

    /**
     * The click listener is set again on each bind and passes the Vehicle at this position,
     * together with this adapter, to listener.onResult.
     */
    override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
        holder.bind(context, items[position])
        holder.itemView.setOnClickListener {
            listener.onResult(items[position], this)
        }
    }

    /**
     * Looks up all child views once when the holder is created, so bind only assigns values to
     * them.
     */
    class DriverViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        private val profileImage = itemView.findViewById<ImageView>(ViewIds.ivProfileImage)
        private val oyeNumberText = itemView.findViewById<TextView>(ViewIds.tvOyeNumber)
        private val mobileText = itemView.findViewById<TextView>(ViewIds.tvMobileNumber)
        private val expiresText = itemView.findViewById<TextView>(ViewIds.tvExpiresOn)

        private val statusAddIcon = itemView.findViewById<ImageView>(ViewIds.ivStatusAdd)
        private val statusIcon = itemView.findViewById<ImageView>(ViewIds.ivStatusImage)
        private val statusText = itemView.findViewById<TextView>(ViewIds.tvStatus)

        fun bind(context: Context?, vehicle: Vehicle) {
            oyeNumberText.text = vehicle.oyeNumber
            mobileText.text = vehicle.driverMobile


            // Rows without an image get the placeholder back, so a recycled view never shows the
            // previous driver's photo.
            if (vehicle.driverImage != null && context != null) {
                try {
                    Glide.with(context).load(vehicle.driverImage).into(profileImage)
                } catch (exception: Exception) {
                    // A failed load is logged through AppUtils and does not stop the rest of bind.
                    AppUtils.logError("error - glide image", exception.toString())
                    AppUtils.logException(exception)
                }
            } else {
                context?.let { Glide.with(it).clear(profileImage) }
                profileImage.setImageResource(R.drawable.bg_placeholder_transparent_with_oye_logo)
            }

            // A null expiry shows NA; any other value is appended in its string form after the
            // "Expires On : " prefix.
            if (vehicle.sanitizationExpiredAt == null) {
                expiresText.text = "Expires On : NA"
            } else {
                expiresText.text = "Expires On : " + vehicle.sanitizationExpiredAt
            }

            // With no state, the add icon is the only status view shown and the status text is
            // blanked.
            if (vehicle.sanitizationState == null) {
                statusAddIcon.visibility = View.VISIBLE
                statusText.text = ""
                statusIcon.visibility = View.GONE
                statusText.visibility = View.GONE
            } else {
                // 3 shows success, 4 rejected, 2 pending; 1, 5 and 6 show the add icon
                when (vehicle.sanitizationState) {
                    3 -> {
                        statusIcon.setImageResource(R.drawable.ic_baseline_check_circle_24px)
                        statusText.text = "Success"
                        statusAddIcon.visibility = View.GONE
                        statusIcon.visibility = View.VISIBLE
                        statusText.visibility = View.VISIBLE
                    }
                    4 -> {
                        statusIcon.setImageResource(R.drawable.ic_close_circular_red)
                        statusText.text = "Rejected"
                        statusAddIcon.visibility = View.GONE
                        statusIcon.visibility = View.VISIBLE
                        statusText.visibility = View.VISIBLE
                    }
                    2 -> {
                        statusIcon.setImageResource(R.drawable.ic_pending_error)
                        statusText.text = "Pending"
                        statusAddIcon.visibility = View.GONE
                        statusIcon.visibility = View.VISIBLE
                        statusText.visibility = View.VISIBLE
                    }
                    1 -> {
                        statusAddIcon.visibility = View.VISIBLE
                        statusIcon.visibility = View.GONE
                        statusText.visibility = View.GONE
                    }

                    5 -> {
                        statusAddIcon.visibility = View.VISIBLE
                        statusIcon.visibility = View.GONE
                        statusText.visibility = View.GONE
                    }
                    6 -> {
                        statusAddIcon.visibility = View.VISIBLE
                        statusIcon.visibility = View.GONE
                        statusText.visibility = View.GONE
                    }
                }
            }

            // Reassigned on every bind, so a tap passes the driverMobile of the vehicle now shown
            // to AppUtils.callNumber, using the view's own context.
            mobileText.setOnClickListener {
                AppUtils.callNumber(it.context, vehicle.driverMobile)
            }

        }
    }

}
