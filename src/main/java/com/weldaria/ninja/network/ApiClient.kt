package com.weldaria.ninja.network

import android.os.Handler
import android.os.Looper
import com.weldaria.ninja.OyeNinjaApplication
import com.weldaria.ninja.R
import com.weldaria.ninja.util.DeviceStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The one Retrofit of the app. The base URL is the "base_url" setting, which falls back to the
 * string resource; each request carries the token that DeviceStore holds at that moment, and a 401
 * ends the session. Replies are delivered on the main thread, where the view models set their data.
 */
object ApiClient {

    /**
     * Built on first use, so the base_url setting is read only once. A later change takes effect
     * only when the process starts again.
     */
    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = DeviceStore.getToken()
                // With no token the request goes out unchanged, so sign-in calls carry no
                // Authorization header.
                val request = if (token.isNullOrEmpty()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                val response = chain.proceed(request)
                // The 401 reply is still returned to its caller. Clearing the session is posted to
                // the main thread because interceptors run on OkHttp's worker threads.
                if (response.code == 401) {
                    Handler(Looper.getMainLooper()).post {
                        DeviceStore.clear()
                        OyeNinjaApplication.clearDataAndRestart(true)
                    }
                }
                response
            }
            .build()
        val context = OyeNinjaApplication.getAppContext()
        Retrofit.Builder()
            .baseUrl(DeviceStore.getString(DeviceStore.BASE_URL, context.getString(R.string.base_url))!!)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .client(client)
            .build()
    }

    fun getClient(): Retrofit = retrofit
}
