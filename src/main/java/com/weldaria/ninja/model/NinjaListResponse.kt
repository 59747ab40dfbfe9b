/*
 * List of ninja records, each holding an id, cash and passes sold as strings.
 */
package com.weldaria.ninja.model

import com.google.gson.annotations.SerializedName

class NinjaListResponse {

    var status: Boolean = false

    var message: String? = null

    lateinit var ninjas: ArrayList<Ninja>

    inner class Ninja {

        lateinit var id: String

        lateinit var cash: String

        // Filled from the JSON key "pass_sold".
        @SerializedName("pass_sold")
        lateinit var passSold: String
    }
}
