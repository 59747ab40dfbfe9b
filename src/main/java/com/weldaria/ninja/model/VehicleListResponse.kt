/*
 * Response whose data wraps an optional list of vehicles in an inner holder.
 */
package com.weldaria.ninja.model

class VehicleListResponse : ApiResponse() {

    val data: VehicleList? = null

    inner class VehicleList {

        var vehicles: List<Vehicle>? = null
    }
}
