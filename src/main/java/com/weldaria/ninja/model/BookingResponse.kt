package com.weldaria.ninja.model

import java.io.Serializable

class BookingResponse : Serializable {
    var status: Boolean = false
    var message: String? = null
    var data: ArrayList<DriverStats>? = null

    /**
     * Inner class, so each instance holds a reference to an enclosing BookingResponse; both are
     * Serializable.
     */
    inner class DriverStats : Serializable {
        var mobNumber: String? = null
        var vbn: String? = null
        var vehicleId: String? = null
        /**
         * Defaults to 0 when absent; the counts and percentage stay strings.
         */
        var driverId: Int = 0
        var totalBooking: String? = null
        var acceptedBooking: String? = null
        var rejectedBooking: String? = null
        var acceptancePercentage: String? = null

        constructor()
    }

}
