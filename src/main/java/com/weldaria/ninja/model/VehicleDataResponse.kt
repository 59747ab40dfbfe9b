/*
 * Response wrapping one optional Vehicle alongside the inherited status, code and message.
 */
package com.weldaria.ninja.model

import java.io.Serializable

class VehicleDataResponse : ApiResponse(), Serializable {

    var data: Vehicle? = null
}
