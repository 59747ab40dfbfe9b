/*
 * Holds the app-update result: status, message, soft and force update flags, and an app URL.
 */
package com.weldaria.ninja.model

class AppUpdateResponse {

    var status: Boolean = false

    var message: String? = null

    var soft_update: Boolean? = null

    var force_update: Boolean? = null

    var app_url: String? = null
}
