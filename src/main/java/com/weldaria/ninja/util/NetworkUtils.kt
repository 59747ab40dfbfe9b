/*
 * Reports whether GPS is enabled and whether there is a connected active network. Both are
 * computed properties that query system services through the application singleton on every read,
 * so they always reflect the current state.
 */
package com.weldaria.ninja.util

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager

import com.weldaria.ninja.OyeNinjaApplication

class NetworkUtils {

    companion object {
        val isGpsEnabled: Boolean
            get() {
                val manager = OyeNinjaApplication.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }

        val isInternetConnected: Boolean
            get() {
                val context: Context = OyeNinjaApplication.getInstance()
                val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetworkInfo is null when there is no default network, which counts as not
                // connected.
                val activeNetwork = connectivityManager.activeNetworkInfo
                return activeNetwork != null && activeNetwork.isConnected
            }
    }
}
