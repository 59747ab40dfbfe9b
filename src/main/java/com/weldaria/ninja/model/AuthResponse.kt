/*
 * Authentication result whose four constructor properties are all non-null, so every value must be
 * supplied.
 */
package com.weldaria.ninja.model

class AuthResponse(
        var status: Boolean,
        var id: String,
        var message: String,
        var mobile: String
)
