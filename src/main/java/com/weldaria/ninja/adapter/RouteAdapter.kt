/*
 * Lists routes with their name and count in item_route_wise_vehicle. Tapping a row opens
 * RouteWiseVehicleDetailActivity with that route. setRoutes replaces the whole list, and
 * onBindViewHolder reads routes by position. The context given at construction is what starts the
 * activity.
 */
package com.weldaria.ninja.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.activity.RouteWiseVehicleDetailActivity
import com.weldaria.ninja.model.VehicleRoutesResponse

class RouteAdapter(private val context: Context) :
    RecyclerView.Adapter<RouteAdapter.RouteViewHolder>() {

    val routes = ArrayList<VehicleRoutesResponse.Route>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_route_wise_vehicle, parent, false)
        return RouteViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return routes.size
    }

    /**
     * Clearing first makes this a replacement, so an empty list leaves no rows.
     */
    fun setRoutes(list: ArrayList<VehicleRoutesResponse.Route>) {
        routes.clear()
        routes.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
        holder.routeNameView.text = routes[position].route
        // count goes straight to the TextView, so it is shown exactly as the Route holds it.
        holder.countView.text = routes[position].count

        // The detail screen receives the Route under the key "data". putExtra only accepts it as a
        // Parcelable or Serializable, so Route must be one of these, and the receiving screen must
        // read the same key.
        holder.itemView.setOnClickListener {
            context.startActivity(
                Intent(
                    context,
                    RouteWiseVehicleDetailActivity::class.java
                ).putExtra("data", routes[position])
            )
        }
    }

    /**
     * The route name and count views are found once per holder and reused across binds.
     */
    class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val routeNameView = itemView.findViewById<TextView>(ViewIds.tvRoute)
        val countView = itemView.findViewById<TextView>(ViewIds.tvCountVehicle)

        init {
            val nextArrow = itemView.findViewById<ImageView>(ViewIds.ivNextArrow)
        }
    }
}
