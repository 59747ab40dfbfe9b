/*
 * Runs four asynchronous login and pass requests through Retrofit's enqueue (request an OTP,
 * create a pass order, fetch passes, verify an OTP), each reporting to a caller-supplied
 * ResponseHandler through its own Callback class. Every callback sends a successful, non-null body
 * to onSuccess and otherwise calls onError with the errorCode the caller passed in. The Throwable
 * is null for an HTTP error or an empty body, and set when the request failed outright. The
 * errorCode lets one handler that serves several requests tell which one failed.
 */
package com.weldaria.ninja.api

import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.AuthResponse
import com.weldaria.ninja.model.PassBillDetails
import com.weldaria.ninja.model.SubscriptionResponse
import com.weldaria.ninja.util.log
import com.weldaria.ninja.network.ApiClient
import com.weldaria.ninja.network.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginRepository {

    /**
     * Built once for each repository instance from the shared client, and reused by every request
     * method.
     */
    private val apiService: ApiService = ApiClient.getClient().create(ApiService::class.java)

    fun requestOtp(mobileNo: String, orderId: String, serverResponse: ResponseHandler, errorCode: Int) {

        apiService
                .requestOtp(mobileNo, orderId)
                .enqueue(OtpCallback(serverResponse, errorCode))
    }

    /**
     * A created order comes back as an AuthResponse, the same body type as the OTP request.
     */
    fun createOrder(mobileNo: String, passId: Int, serverResponse: ResponseHandler, errorCode: Int) {

        apiService
                .createPassOrder(mobileNo, passId)
                .enqueue(OrderCallback(serverResponse, errorCode))
    }

    /**
     * regionId may be null and is passed to the service unchanged.
     */
    fun fetchPasses(regionId: Int?, serverResponse: ResponseHandler, errorCode: Int) {

        apiService
                .fetchPasses(regionId)
                .enqueue(PassesCallback(serverResponse, errorCode))
    }

    /**
     * On success the handler receives PassBillDetails rather than an AuthResponse.
     */
    fun verifyOtp(mobileNo: String, orderId: String, otp: String, serverResponse: ResponseHandler, errorCode: Int) {

        apiService
                .verifyOtp(mobileNo, orderId, otp)
                .enqueue(VerifyCallback(serverResponse, errorCode))
    }

    class OtpCallback internal constructor(private val serverResponse: ResponseHandler, private val errorCode: Int) : Callback<AuthResponse> {

        override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
            // Both checks are needed: a 2xx reply with an empty body still goes to onError, so
            // onSuccess never sees null and the !! below rests on this check.
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                // A null Throwable means the server answered but was non-2xx or sent no body.
                serverResponse.onError(null, errorCode)
            }
        }

        /**
         * Retrofit calls this when it got no usable response, for example on a network error; the
         * Throwable is passed on with the same errorCode.
         */
        override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }
    }

    /**
     * Same contract as OtpCallback, for the new pass order.
     */
    class OrderCallback internal constructor(private val serverResponse: ResponseHandler, private val errorCode: Int) : Callback<AuthResponse> {

        override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

        override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }
    }

    /**
     * Same routing as the other callbacks, but it also logs the failure message before reporting
     * it.
     */
    class PassesCallback internal constructor(private val serverResponse: ResponseHandler, private val errorCode: Int) : Callback<SubscriptionResponse> {

        override fun onResponse(call: Call<SubscriptionResponse>, response: Response<SubscriptionResponse>) {
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

        override fun onFailure(call: Call<SubscriptionResponse>, t: Throwable) {
            // If t.message is null, string concatenation logs "null -".
            log("onFailure",t.message + " -")
            serverResponse.onError(t, errorCode)
        }
    }

    class VerifyCallback internal constructor(private val serverResponse: ResponseHandler, private val errorCode: Int) : Callback<PassBillDetails> {

        override fun onResponse(call: Call<PassBillDetails>, response: Response<PassBillDetails>) {
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

        override fun onFailure(call: Call<PassBillDetails>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }
    }
}
