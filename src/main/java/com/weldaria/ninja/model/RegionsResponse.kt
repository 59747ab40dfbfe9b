/*
 * Regions listing; the regions list stays null until it is set.
 */
package com.weldaria.ninja.model

class RegionsResponse {

    var status: Boolean = false

    var message: String? = null

    var regions: ArrayList<Region>? = null
}
