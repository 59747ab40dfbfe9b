/*
 * Holds a driver list reply: a message, a status flag and an optional list of Driver records, all
 * Java-serializable.
 */
package com.weldaria.ninja.model

import java.io.Serializable

class DriverListResponse : Serializable{

    var message: String? = null
    var status: Boolean = false
    /**
     * Each Driver is an inner instance tied to this response, so serializing a Driver also writes
     * its enclosing response.
     */
    var data: kotlin.collections.ArrayList<Driver>? = null

    /**
     * Driver is an inner class, Serializable like its enclosing response.
     */
    inner class Driver : Serializable {
        var driverId: Int = 0
        var firstName: String? = null
        var lastName: String? = null
        var mobNumber: String? = null
        var vehicleId: String? = null
        var vbn: String? = null
        var onboardingDate: String? = null
        var lastRideDate: String? = null
        var lifetimeRideCount: String? = null
        var lastDutyOn: String? = null

    }
}
