/*
 * Wraps four LoginRepository calls for the pass sale flow: listing passes, creating an order,
 * sending an OTP and verifying it. Each public method gives the repository an anonymous
 * ResponseHandler and its request code. On success the handler casts the response and posts it to
 * one dedicated LiveData, and on failure it posts that method's code to the shared errorCode.
 * Screens observe the LiveData fields rather than getting return values. Setting value on LiveData
 * requires the main thread, so the repository must deliver its callbacks there.
 */
package com.weldaria.ninja.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weldaria.ninja.api.LoginRepository
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.AuthResponse
import com.weldaria.ninja.model.PassBillDetails
import com.weldaria.ninja.model.SubscriptionResponse

class SellPassViewModel : ViewModel() {

    // Each request reports its own code through errorCode when it fails
    val passesRequestCode = 100
    val orderRequestCode = 101
    val verifyRequestCode = 102
    val sendRequestCode = 103

    private val loginRepository = LoginRepository()

    /**
     * Shared by all four requests, so an observer can tell failures apart only by the posted code;
     * the Throwable is dropped.
     */
    val errorCode = MutableLiveData<Int>()
    val subscriptionResponse = MutableLiveData<SubscriptionResponse>()
    val authResponse = MutableLiveData<AuthResponse>()
    val billResponse = MutableLiveData<PassBillDetails>()
    /**
     * Holds the OTP send result apart from authResponse, though both carry AuthResponse, so order
     * and OTP replies don't overwrite each other.
     */
    val sendData = MutableLiveData<AuthResponse>()

    fun sendOtp(mobileNo: String, orderId: String) {
        loginRepository.requestOtp(mobileNo, orderId, object : ResponseHandler {
            override fun onError(e: Throwable?, requestCode: Int) {
                errorCode.value = sendRequestCode
            }

            override fun onSuccess(response: Any) {
                // The cast throws if the repository delivers any other type.
                sendData.value = response as AuthResponse?
            }
        }, sendRequestCode)
    }

    fun createOrder(mobileNo: String, passId: Int) {
        loginRepository.createOrder(mobileNo, passId, object : ResponseHandler {
            override fun onError(e: Throwable?, requestCode: Int) {
                errorCode.value = orderRequestCode
            }

            override fun onSuccess(response: Any) {
                authResponse.value = response as AuthResponse?
            }
        }, orderRequestCode)
    }

    fun fetchPasses(regionId: Int?) {
        loginRepository.fetchPasses(regionId, object : ResponseHandler {
            override fun onError(e: Throwable?, requestCode: Int) {
                errorCode.value = passesRequestCode
            }

            override fun onSuccess(response: Any) {
                subscriptionResponse.value = response as SubscriptionResponse?
            }
        }, passesRequestCode)
    }

    fun verifyOtp(mobileNo: String, orderId: String, otp: String) {
        loginRepository.verifyOtp(
            mobileNo,
            orderId,
            otp,
            object : ResponseHandler {
                override fun onError(e: Throwable?, requestCode: Int) {
                    errorCode.value = verifyRequestCode
                }

                override fun onSuccess(response: Any) {
                    // Null passes through the nullable cast and reaches observers of billResponse.
                    billResponse.value = response as PassBillDetails?

                }
            },
            verifyRequestCode
        )
    }
}
