/*
 * Sends rider OTP, payment, transaction-status, rider-detail and date-summary requests through one
 * RiderApi instance, each tagged with a fixed code from 1 to 6. Five of the six handlers expect a
 * String body and parse it into a JSONObject; fetchDate instead casts to EarningsResponse. Every
 * failure lands in the single errorCode field. The handlers use setValue, so RiderApi must call
 * them on the main thread.
 */
package com.weldaria.ninja.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weldaria.ninja.api.RiderApi
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.EarningsResponse
import org.json.JSONObject

class RideViewModel : ViewModel() {
    private val rideRepository = RiderApi()

    /**
     * These codes start again at 1, so they overlap RegistrationViewModel's 1 and 2. They only
     * have meaning against this ViewModel's own errorCode.
     */
    private val otpRequestCode = 1
    private val verifyOtpRequestCode = 2
    private val riderDetailsRequestCode = 3
    private val paymentRequestCode = 4
    private val statusRequestCode = 5
    private val dateRequestCode = 6

    /**
     * Holds the latest failure code from any of the six calls; a newer failure replaces an older
     * one.
     */
    val errorCode = MutableLiveData<Int>()
    val otpResult = MutableLiveData<JSONObject>()
    val verifyResponse = MutableLiveData<JSONObject>()
    val riderDetailsResponse = MutableLiveData<JSONObject>()
    val paymentResponse = MutableLiveData<JSONObject>()
    val statusResponse = MutableLiveData<JSONObject>()
    val dateResponse = MutableLiveData<EarningsResponse>()

    fun requestPayment(
        amount: String,
        riderId: String,
    ) =
        rideRepository.requestPayment(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    // JSONObject throws JSONException if the body is not JSON object text. That
                    // exception is not caught here, and paymentResponse is left unchanged.
                    paymentResponse.value = JSONObject(response as String)
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            amount,
            riderId,
            paymentRequestCode,
        )

    /**
     * riderId and txnId go out as given. The parsed status goes to statusResponse, and failures
     * report statusRequestCode (5).
     */
    fun checkPaymentStatus(
        riderId: String,
        txnId: String,
    ) =
        rideRepository.checkTransaction(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    statusResponse.value = JSONObject(response as String)
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            riderId,
            txnId,
            statusRequestCode,
        )

    /**
     * Calls fetchMobileDetails with the number and stores the parsed body in otpResult. Failures
     * report otpRequestCode (1).
     */
    fun requestOtp(mobileNumber: String) =
        rideRepository.fetchMobileDetails(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    otpResult.value = JSONObject(response as String)
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            mobileNumber,
            otpRequestCode,
        )

    /**
     * The rider's details (balance and offers) go to riderDetailsResponse under
     * riderDetailsRequestCode (3).
     */
    fun fetchRiderDetails(riderId: String) =
        rideRepository.fetchRiderDetails(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    riderDetailsResponse.value = JSONObject(response as String)
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            riderId,
            riderDetailsRequestCode,
        )

    fun fetchDate(date: String) =
        rideRepository.fetchSummaryByDate(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    // The only handler here that expects a typed model. The cast throws
                    // ClassCastException for any other type, including a raw String.
                    dateResponse.value = response as EarningsResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            date,
            dateRequestCode,
        )

    /**
     * verifyResponse is separate from otpResult, so the earlier OTP request result stays visible
     * while verification runs.
     */
    fun verifyOtp(
        mobileNumber: String,
        otp: String,
    ) = rideRepository.verifyOtp(
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                verifyResponse.value = JSONObject(response as String)
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        mobileNumber,
        otp,
        verifyOtpRequestCode,
    )
}
