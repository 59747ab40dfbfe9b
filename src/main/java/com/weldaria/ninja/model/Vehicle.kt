/*
 * Vehicle record that inherits status, code and message from ApiResponse, so it can also be read
 * as a response. It holds sanitisation state and images, driver identity and temperature, and
 * region details, most of them nullable.
 */
package com.weldaria.ninja.model

import java.io.Serializable

class Vehicle : ApiResponse(), Serializable {

    var vehicleId: Int? = null

    var oyeNumber: String? = null

    var sanitizationState: Int? = null

    var sanitizationExpiredAt: String? = null

    var bodyTempImageUrl: String? = null

    var vehicleSanitizeImageUrl: String? = null

    var driverImage: String? = null

    var tempUnit: String? = null

    var driverId: Int? = null

    var driverMobile: String? = null

    var driverTemperature: String? = null

    /**
     * regionId and regionName default to empty strings rather than null, unlike most fields above.
     */
    var regionId: String = ""

    var regionName: String = ""

    var images: String? = null

    var formEnabled: Boolean = false
}
