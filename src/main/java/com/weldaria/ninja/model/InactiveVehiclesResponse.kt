/*
 * Inactive-vehicle listing made of groups, each holding a time string and its vehicles with their
 * numbers and mobiles.
 */
package com.weldaria.ninja.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class InactiveVehiclesResponse : Serializable {

    var status: Boolean = false

    var message: String? = null

    /**
     * Filled from the JSON key "inactive"; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("inactive")
    lateinit var inactiveVehicles: ArrayList<InactiveVehicleGroup>


    /**
     * Inner class, so each group keeps a reference to its enclosing response.
     */
    inner class InactiveVehicleGroup : Serializable {

        lateinit var vehicles: ArrayList<InactiveVehicle>

        lateinit var time: String
    }

    inner class InactiveVehicle : Serializable {

        lateinit var oye_number: String

        lateinit var mobile: String
    }
}
