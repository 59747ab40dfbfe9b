/*
 * Base response with a status flag, an optional code and a nullable message that starts empty.
 */
package com.weldaria.ninja.model

import java.io.Serializable

open class ApiResponse : Serializable {

    var status: Boolean = false

    var code: Int? = null

    var message: String? = ""
}
