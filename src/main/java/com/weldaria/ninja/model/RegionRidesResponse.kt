/*
 * Ride counts for one region, kept as per-date entries under the regions object.
 */
package com.weldaria.ninja.model

class RegionRidesResponse {

    var status: Boolean = false

    var message: String? = null

    lateinit var regions: RegionRides

    /**
     * Inner class: every instance needs an enclosing RegionRidesResponse, even with its explicit
     * no-argument constructor.
     */
    inner class RegionRides {

        var region_id: Int = 0

        lateinit var rides: ArrayList<DailyRides>

        constructor()
    }

    inner class DailyRides {

        lateinit var date: String

        /**
         * Defaults to zero when no count is set.
         */
        var rides: Int = 0

        constructor()
    }
}
