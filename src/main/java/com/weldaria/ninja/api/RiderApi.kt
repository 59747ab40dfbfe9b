/*
 * Sends six rider requests: payment creation, transaction lookup, mobile and rider detail lookups,
 * a date summary and OTP verification. Each is enqueued asynchronously on one shared ApiService.
 * Every public method forwards its arguments unchanged and pairs the call with its own nested
 * callback, which holds the caller's ResponseHandler and errorCode. Five callbacks pass the reply
 * body on as JSON text, while SummaryCallback passes a typed EarningsResponse. All of them report
 * network failures, non-2xx statuses and empty bodies through onError with the errorCode.
 */
package com.weldaria.ninja.api

import com.google.gson.JsonElement
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.network.ApiClient
import com.weldaria.ninja.network.ApiService
import com.weldaria.ninja.model.EarningsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RiderApi {

    /**
     * Created once per RiderApi from ApiClient.getClient(); all six request methods enqueue on it.
     */
    private var api: ApiService = ApiClient.getClient().create(ApiService::class.java)

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun requestPayment(
        serverResponse: ResponseHandler,
        amount: String,
        riderId: String,
        errorCode: Int
    ) {
        // amount is a String, so any formatting or parsing of the sum is left to the caller and
        // the server.
        api.createPayment(amount, riderId)
            .enqueue(PaymentCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun checkTransaction(
        serverResponse: ResponseHandler,
        riderId: String,
        txnId: String,
        errorCode: Int
    ) {
        // riderId and txnId are passed in that order, and nothing here checks that either is
        // non-empty.
        api.checkTransaction(riderId, txnId)
            .enqueue(TransactionCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun fetchMobileDetails(
        serverResponse: ResponseHandler,
        mobileNumber: String,
        errorCode: Int
    ) {
        api.fetchMobileDetails(mobileNumber)
            .enqueue(MobileDetailsCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun fetchRiderDetails(
        serverResponse: ResponseHandler,
        riderId: String,
        errorCode: Int
    ) {
        api.fetchRiderDetails(riderId)
            .enqueue(RiderDetailsCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun fetchSummaryByDate(
        serverResponse: ResponseHandler,
        date: String,
        errorCode: Int
    ) {
        // date is sent as a raw String and nothing here parses it, so its format is whatever
        // ApiService and the server accept.
        api.fetchSummaryByDate(date)
            .enqueue(SummaryCallback(serverResponse, errorCode))
    }

    /**
     * @param serverResponse to return response
     * @param errorCode to differentiate call
     * */
    fun verifyOtp(
        serverResponse: ResponseHandler,
        mobileNumber: String,
        otp: String,
        errorCode: Int
    ) {
        // Any non-2xx reply, whatever its cause, reaches the handler as onError(null, errorCode),
        // so the server's error body is not passed on.
        api.verifyOtp(mobileNumber, otp)
            .enqueue(OtpVerifyCallback(serverResponse, errorCode))
    }


    class PaymentCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        /**
         * toString on the JsonElement yields its JSON text; for example, a body of {"status":true}
         * is delivered as that string.
         */
        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body().toString())
            } else {
                // Covers both a non-2xx status and a 2xx reply with no body; the handler cannot
                // tell them apart, since the throwable is null in both cases.
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class TransactionCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        /**
         * Network-level failures keep their throwable, which is what separates them from
         * HTTP-level errors in onError.
         */
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body().toString())
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class MobileDetailsCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            // Checks the status before the body; the order does not change the outcome, because
            // both conditions must hold.
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body().toString())
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class RiderDetailsCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body().toString())
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

    }

    class SummaryCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<EarningsResponse> {
        override fun onFailure(call: Call<EarningsResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<EarningsResponse>, response: Response<EarningsResponse>) {
            if (response.body() != null && response.isSuccessful) {
                // The only callback in this class that hands on a typed model rather than JSON
                // text.
                serverResponse.onSuccess(response.body() as EarningsResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

    }

    class OtpVerifyCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.isSuccessful && response.body() != null) {
                // Same routing as the other JSON callbacks: success delivers the text, and
                // everything else delivers onError with this errorCode.
                serverResponse.onSuccess(response.body().toString())
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

    }
}
