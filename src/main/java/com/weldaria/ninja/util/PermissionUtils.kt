package com.weldaria.ninja.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The runtime permissions the app's screens need together: camera, location (also for the
 * reader scan) and, from Android 12, Bluetooth scan and connect.
 */
object PermissionUtils {

    /**
     * Worked out on each access; callers get the list for the running Android version.
     */
    private val permissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Every permission must be granted; a single denial gives false.
     */
    fun hasPermissions(activity: Activity): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions(activity: Activity, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
}
