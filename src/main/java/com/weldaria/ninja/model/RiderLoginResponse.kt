/*
 * Data class, so equals, hashCode and toString derive from status, message and code.
 */
package com.weldaria.ninja.model

data class RiderLoginResponse(
        var status: Boolean,
        var message: String,
        var code: Int
)
