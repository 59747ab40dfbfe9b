/*
 * Lists offers held as raw JSONObjects. Each row shows a title from the name key and a message
 * from the offer key. replaceOffers swaps in the whole list and redraws every row. The holder
 * looks up both text views once, when it is created.
 */
package com.weldaria.ninja.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import org.json.JSONObject

class OffersAdapter :
    RecyclerView.Adapter<OffersAdapter.OffersViewHolder>() {

    class OffersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ViewIds.tvOfferTitle)
        val messageView: TextView = itemView.findViewById(ViewIds.tvOfferMsg)
    }

    /**
     * The reference never changes. Its contents change only through replaceOffers, which copies
     * the caller's items in.
     */
    private val offersList: ArrayList<JSONObject> = ArrayList()

    override fun getItemCount() = offersList.size

    fun replaceOffers(list: ArrayList<JSONObject>) {
        offersList.clear()
        offersList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: OffersViewHolder, position: Int) {
        // getString throws JSONException if name or offer is missing, so each offer object must
        // carry both keys.
        holder.titleView.text = offersList[position].getString("name")
        holder.messageView.text = offersList[position].getString("offer")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OffersViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_offers_oye_money_plus, parent, false)
        return OffersViewHolder(view)
    }

}
