/*
 * Starts three sign-in requests (by mobile, by email, and by mobile plus OTP) and reports each
 * outcome to a caller-supplied ResponseHandler. Each public method forwards its arguments to the
 * shared ApiService and enqueues the call, so it returns before the server answers. The result
 * arrives later through one of three nested callbacks, which behave the same way. A 2xx reply with
 * a body becomes onSuccess with the SignInResponse. Any other outcome becomes onError, tagged with
 * the caller's errorCode.
 */
package com.weldaria.ninja.api

import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.network.ApiClient
import com.weldaria.ninja.network.ApiService
import com.weldaria.ninja.model.SignInResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthApi {

    /**
     * Built once per AuthApi instance from the client returned by ApiClient.getClient(), and
     * shared by all three sign-in methods.
     */
    private var api: ApiService = ApiClient.getClient().create(ApiService::class.java)

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun signInWithMobile(
        mobile: String,
        appVersion: String,
        appVersionCode: Int,
        osVersion: String,
        deviceModel: String,
        serverResponse: ResponseHandler,
        errorCode: Int
    ) {
        // enqueue is asynchronous, so nothing is returned here; the handler is called later from
        // MobileSignInCallback.
        api.signInWithMobile(mobile, appVersion, appVersionCode, osVersion, deviceModel)
            .enqueue(MobileSignInCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun signInWithEmail(
        email: String,
        clientToken: String,
        appVersion: String,
        appVersionCode: Int,
        osVersion: String,
        deviceModel: String,
        serverResponse: ResponseHandler,
        errorCode: Int
    ) {
        // clientToken is passed first, ahead of email, so the argument order here differs from
        // this method's own parameter list and must match ApiService's declaration.
        api.signInWithEmail(
            clientToken, email, appVersion,
            appVersionCode, osVersion, deviceModel
        )
            .enqueue(EmailSignInCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun signInWithOtp(
        mobile: String,
        otp: String,
        appVersion: String,
        appVersionCode: Int,
        osVersion: String,
        deviceModel: String,
        serverResponse: ResponseHandler,
        errorCode: Int
    ) {
        api.signInWithOtp(mobile, otp, appVersion, appVersionCode, osVersion, deviceModel)
            .enqueue(OtpSignInCallback(serverResponse, errorCode))
    }

    /**
     * Holds the handler and errorCode so that the asynchronous reply can be routed back to the
     * caller that started this request.
     */
    class MobileSignInCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<SignInResponse> {
        /**
         * Reached when no HTTP response was obtained, such as on a network error; the throwable is
         * passed on so the handler can inspect it.
         */
        override fun onFailure(call: Call<SignInResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<SignInResponse>, response: Response<SignInResponse>) {
            // A 2xx status with an empty body, for example 204, fails this test and is reported
            // through onError with a null throwable, the same way a 401 or 500 is.
            if (response.isSuccessful && response.body() != null) {
                // onSuccess receives no errorCode, so a handler shared by several calls must tell
                // successes apart by what it receives.
                serverResponse.onSuccess(response.body() as SignInResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class EmailSignInCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<SignInResponse> {
        override fun onFailure(call: Call<SignInResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<SignInResponse>, response: Response<SignInResponse>) {
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body() as SignInResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

    }

    class OtpSignInCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<SignInResponse> {
        override fun onFailure(call: Call<SignInResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<SignInResponse>, response: Response<SignInResponse>) {
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body() as SignInResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

    }
}
