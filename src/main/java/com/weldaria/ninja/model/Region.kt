/*
 * A region with an optional id, name and list of stands.
 */
package com.weldaria.ninja.model

class Region {

    var id: Int? = null

    var name: String? = null

    var stands: ArrayList<Stand>? = null
}
