/*
 * Groups vehicles by route; each route carries its vehicles and a count kept as a string.
 */
package com.weldaria.ninja.model

import java.io.Serializable

class VehicleRoutesResponse : Serializable {

    var status: Boolean = false

    var message: String = ""

    lateinit var data: ArrayList<Route>

    /**
     * Nested rather than inner, so a Route holds no reference to the enclosing response.
     */
    class Route : Serializable {

        var route: String = ""

        lateinit var vehicles: ArrayList<RouteVehicle>

        var count: String = ""

    }

    /**
     * Inner class, unlike Route, so each instance needs an enclosing VehicleRoutesResponse.
     */
    inner class RouteVehicle : Serializable {

        var oyeNumber: String = ""

        var mobile: String = ""

    }

}
