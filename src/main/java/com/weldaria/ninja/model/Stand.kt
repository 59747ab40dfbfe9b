package com.weldaria.ninja.model

/**
 * Both fields stay null until set; users of a Stand must allow for a missing id or name.
 */
class Stand {

    var id: Int? = null

    var name: String? = null
}
