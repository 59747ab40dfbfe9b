/*
 * Lists Region names, one per row, and passes the tapped Region object, not just its name, to the
 * BiCallback with this adapter. Names are copied out of regions once, in the initializer. Row
 * count and text therefore come from regionNames, while the click looks up the same index in
 * regions.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.Region

class RegionAdapter(val regions: ArrayList<Region>, val listener: BiCallback) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val regionNames = ArrayList<String>()

    /**
     * Names are added in the order of regions, so index i in regionNames matches index i in
     * regions. A region with a null name throws NullPointerException here, at construction.
     */
    init {
        regions.forEach {
            regionNames.add(it.name!!)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_textview, parent, false)
        // Reuses the holder type from BookingAcceptanceAdapter2, so item_textview must contain
        // ViewIds.textView.
        return BookingAcceptanceAdapter2.BookingViewHolder(layout)
    }

    override fun getItemCount(): Int {
       return regionNames.size
    }

    /**
     * The holder is typed as the base ViewHolder, so the TextView is looked up on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(ViewIds.textView).text = regionNames[position]
        // The click is set on the TextView rather than on the whole row.
        holder.itemView.findViewById<TextView>(ViewIds.textView).setOnClickListener {
            listener.onResult(regions[position],this)
        }
    }
}
