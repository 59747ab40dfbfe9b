/*
 * Sends mobile, email and OTP sign-in requests through one AuthApi instance, forwarding the app
 * and device details unchanged along with a request code. Every success is cast to SignInResponse
 * and set on registrationResponse, and every failure sets errorCode. Both use setValue, so AuthApi
 * must call the handlers on the main thread.
 */
package com.weldaria.ninja.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weldaria.ninja.api.AuthApi
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.SignInResponse

class RegistrationViewModel : ViewModel() {
    /**
     * errorCode 1 marks an email failure. Code 2 is shared by registerByMobile and
     * verifyMobileOtp, so an observer can tell those two apart only by which call it made last.
     */
    private val emailRequestCode = 1
    private val mobileRequestCode = 2

    /**
     * Created with the ViewModel and never reassigned in this class, so all three calls share one
     * AuthApi instance.
     */
    private var registrationRepository = AuthApi()

    val errorCode = MutableLiveData<Int>()
    val registrationResponse = MutableLiveData<SignInResponse>()

    fun registerByMobile(
        mobileNo: String,
        appVersion: String,
        versionCode: Int,
        osVersion: String,
        deviceModel: String,
    ) = registrationRepository.signInWithMobile(
        mobileNo,
        appVersion,
        versionCode,
        osVersion,
        deviceModel,
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // All three methods write this field, so its value alone does not say whether it
                // came from mobile sign-in, email sign-in or the OTP step.
                registrationResponse.value = response as SignInResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        mobileRequestCode,
    )

    fun registerByEmail(
        email: String,
        clientToken: String,
        appVersion: String,
        versionCode: Int,
        osVersion: String,
        deviceModel: String,
    ) = registrationRepository.signInWithEmail(
        email,
        clientToken,
        appVersion,
        versionCode,
        osVersion,
        deviceModel,
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                registrationResponse.value = response as SignInResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        emailRequestCode,
    )

    fun verifyMobileOtp(
        mobileNo: String,
        otp: String,
        appVersion: String,
        versionCode: Int,
        osVersion: String,
        deviceModel: String,
    ) = registrationRepository.signInWithOtp(
        mobileNo,
        otp,
        appVersion,
        versionCode,
        osVersion,
        deviceModel,
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                registrationResponse.value = response as SignInResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        mobileRequestCode,
    )
}
