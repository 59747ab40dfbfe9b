/*
 * Holds a region's ride-cash reply: message, status and a list of time, cash and ride entries.
 */
package com.weldaria.ninja.model

class RideCashResponse {


    var message: String? = null
    var region: String? = null
    /**
     * Reading this before it is assigned throws, unlike the nullable fields.
     */
    lateinit var ride_cash: ArrayList<RideCashEntry>
    var status: Boolean = false

    inner class RideCashEntry {
        lateinit var time: String
        lateinit var cash: String
        lateinit var rides: String
    }
}
