/*
 * Shows subscription passes as cards in item_pass and reports a tapped card's Subscription to the
 * BiCallback together with this adapter. replacePasses swaps in the whole list. onBindViewHolder
 * hands each Subscription to PassViewHolder.bindPass, which fills in the ride count, duration,
 * name and both prices, drawing the plain price struck through.
 */
package com.weldaria.ninja.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.SubscriptionResponse

class PassAdapter(private val listener: BiCallback) :
        RecyclerView.Adapter<PassAdapter.PassViewHolder>() {

    private val passes = ArrayList<SubscriptionResponse.Subscription>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassViewHolder {
        val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pass, parent, false)
        return PassViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return passes.size
    }

    /**
     * Ids equal the row position, so row 3 has id 3; an id follows the slot, not the pass in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Clears before adding, so the new list fully replaces the old one; an empty list leaves no
     * rows.
     */
    fun replacePasses(passList: ArrayList<SubscriptionResponse.Subscription>) {
        passes.clear()
        passes.addAll(passList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PassViewHolder, position: Int) {
        holder.bindPass(passes[position])
        // Only the parentLayout inside the card is clickable, so item_pass must contain
        // ViewIds.parentLayout.
        holder.itemView.findViewById<ConstraintLayout>(ViewIds.parentLayout)
            .setOnClickListener {
                listener.onResult(passes[position], this)
            }

    }

    class PassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindPass(subscriptions: SubscriptionResponse.Subscription) {

            // max_rides is put into the text as is, so 10 gives "10 Ride Pass".
            itemView.findViewById<TextView>(ViewIds.tvNumberOfRides).text = "${subscriptions.max_rides} Ride Pass"
            itemView.findViewById<TextView>(ViewIds.tvDuration).text = subscriptions.duration
            itemView.findViewById<TextView>(ViewIds.tvPassName).text = subscriptions.name
            // Both prices are the rs string resource, a space and then the raw value, so
            // sell_price 499 shows the rs text followed by " 499".
            itemView.findViewById<TextView>(ViewIds.tvSellingPrice).text = itemView.context.getString(R.string.rs)+" "+ subscriptions.sell_price
            // The strike-through flag is OR'd into paintFlags on every bind, so a recycled row
            // keeps it set without any stacking effect.
            itemView.findViewById<TextView>(ViewIds.tvPrice).text = itemView.context.getString(R.string.rs)+" "+ subscriptions.price
            // to make text strike-through
            itemView.findViewById<TextView>(ViewIds.tvPrice).apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
        }
    }
}
