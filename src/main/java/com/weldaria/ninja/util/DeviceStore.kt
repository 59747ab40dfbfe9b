package com.weldaria.ninja.util

import android.content.Context
import android.content.SharedPreferences
import com.weldaria.ninja.OyeNinjaApplication

/**
 * The signed-in user's values, kept in the app's preferences. The reader address is the user's
 * mac id: the reader the backend links to the user.
 */
object DeviceStore {

    const val BASE_URL = "base_url"
    private const val TOKEN = "token"
    private const val USER_ID = "user_id"
    private const val MAC_ID = "mac_id"

    /**
     * Looked up on every call through the application context, so nothing here works before the
     * application has been created.
     */
    private fun prefs(): SharedPreferences =
        OyeNinjaApplication.getAppContext().getSharedPreferences("device_store", Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(key: String, def: String?): String? = prefs().getString(key, def)

    /**
     * apply() writes to disk later, but reads in this process see the value at once.
     */
    @JvmStatic
    fun putString(key: String, value: String?) = prefs().edit().putString(key, value).apply()

    @JvmStatic
    fun saveToken(token: String?) = putString(TOKEN, token)

    @JvmStatic
    fun getToken(): String? = getString(TOKEN, null)

    @JvmStatic
    fun saveUserId(userId: String) = putString(USER_ID, userId)

    @JvmStatic
    fun saveMacId(macId: String) = putString(MAC_ID, macId)

    @JvmStatic
    fun getMacId(): String? = getString(MAC_ID, null)

    /**
     * The address and the mac id share one key; setAddress overwrites what saveMacId stored.
     */
    @JvmStatic
    fun getAddress(): String? = getMacId()

    @JvmStatic
    fun setAddress(address: String?) = putString(MAC_ID, address)

    /** Drops every value but the backend address, which is a setting of the install. */
    @JvmStatic
    fun clear() {
        val baseUrl = getString(BASE_URL, null)
        // commit() writes synchronously, so the cleared values are on disk when this returns.
        prefs().edit().clear().putString(BASE_URL, baseUrl).commit()
    }
}
