/*
 * Wraps each RideApi call for rides, routes, regions, rider login, vehicles, bookings and cash in
 * a method that builds an anonymous ResponseHandler, passes it with a request code, and returns
 * whatever RideApi returns. On success the handler either casts the response to a model type or
 * parses it as JSON text, then sets it on the matching MutableLiveData. On failure it sets
 * errorCode to the code handed to onError. No method depends on another having run first. Every
 * handler uses setValue, so RideApi must invoke the callbacks on the main thread, where LiveData
 * requires setValue to be called.
 */
package com.weldaria.ninja.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weldaria.ninja.api.RideApi
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.ApiResponse
import com.weldaria.ninja.model.AppUpdateResponse
import com.weldaria.ninja.model.BookingResponse
import com.weldaria.ninja.model.DriverListResponse
import com.weldaria.ninja.model.InactiveVehiclesResponse
import com.weldaria.ninja.model.NinjaListResponse
import com.weldaria.ninja.model.RegionRidesResponse
import com.weldaria.ninja.model.RegionsResponse
import com.weldaria.ninja.model.RideCashResponse
import com.weldaria.ninja.model.RideDetailsResponse
import com.weldaria.ninja.model.RiderLoginResponse
import com.weldaria.ninja.model.UserResponse
import com.weldaria.ninja.model.VehicleRoutesResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import android.util.ArrayMap
import org.json.JSONObject

/**
 * Each call sends a fixed request code, and on failure only that code reaches errorCode.
 * vehicleProfileCode, uploadCode and bookingAcceptanceCode are public so the UI can match them.
 */
class BookingViewModel : ViewModel() {
    /**
     * The private codes only label a request so a failure can be recognised through errorCode.
     * Nothing in this class reads them back, so changing a value only changes what errorCode
     * observers see.
     */
    private val crnCode = 101
    /**
     * 117 and 119 fall outside the 101–116 run used by the private codes. uploadCode is not sent
     * by any method in this class.
     */
    val vehicleProfileCode = 117
    val uploadCode = 119
    private val userCode = 103
    private val mobileCode = 104
    private val mobileOtpCode = 105
    private val mobileOtpCardCode = 106
    private val regionsCode = 107
    /**
     * Has the same name as the onError parameter. Inside each onError the parameter shadows this
     * field, so those handlers set the code they receive, not 108.
     */
    private val requestCode = 108
    /**
     * Used by both fetchRegionRides and fetchInactiveVehicles, so a 109 in errorCode does not say
     * which of the two failed.
     */
    private val branchCode = 109
    private val cashCollectionCode = 110
    private val passEarningsCode = 111
    private val routeVehiclesCode = 112
    private val mobileLookupCode = 113
    private val routesCode = 114
    private val bookingsCode = 115
    val bookingAcceptanceCode = 116

    /**
     * One field serves every request, so a later failure overwrites an earlier one, and an
     * observer that subscribes late sees only the last code. setValue notifies active observers
     * even when the same code is set twice in a row.
     */
    val errorCode = MutableLiveData<Int>()
    val crnResponse = MutableLiveData<RideDetailsResponse>()
    val userResponse = MutableLiveData<UserResponse>()
    /**
     * requestMobileOtp, verifyMobileOtp and verifyCard all fill this field, so an observer cannot
     * tell from the value alone which of the three calls produced it.
     */
    val mobileResponse = MutableLiveData<RiderLoginResponse>()
    val regionsResponse = MutableLiveData<RegionsResponse>()
    val appUpdateResponse = MutableLiveData<AppUpdateResponse>()
    val regionRidesResponse = MutableLiveData<RegionRidesResponse>()
    val inactiveVehiclesResponse = MutableLiveData<InactiveVehiclesResponse>()
    val cashCollectionResponse = MutableLiveData<RideCashResponse>()
    val passEarningsResponse = MutableLiveData<NinjaListResponse>()
    val routeVehiclesResponse = MutableLiveData<VehicleRoutesResponse>()
    /**
     * Set by fetchMobileData, not by fetchByCrn, which fills crnResponse instead.
     */
    val crnJson = MutableLiveData<JSONObject>()
    val routesJson = MutableLiveData<JSONObject>()
    val bookingsJson = MutableLiveData<JSONObject>()
    val bookingAcceptanceResponse = MutableLiveData<BookingResponse>()
    val driverListResponse = MutableLiveData<DriverListResponse>()
    val receiptResponse = MutableLiveData<ApiResponse>()

    /**
     * Nullable arguments are forwarded as-is, so handling of a missing filter is
     * left to RideApi. The success value must be a RegionRidesResponse.
     */
    fun fetchRegionRides(
        regionId: String?,
        routeId: String?,
        rideModeId: String?,
        vbn: String?,
    ) = RideApi.fetchDateAndRides(
        regionId,
        routeId,
        rideModeId,
        vbn,
        branchCode,
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // The cast throws ClassCastException if RideApi hands back any other type. The
                // same holds for every cast in this class.
                regionRidesResponse.value = response as RegionRidesResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                // errorCode takes the code RideApi passes to onError, so it equals branchCode only
                // when that code is echoed back. The Throwable is not kept anywhere.
                errorCode.value = requestCode
            }
        },
    )

    /**
     * Failures report routesCode (114). The parsed JSONObject goes to routesJson. JSONObject
     * throws JSONException on text that is not a JSON object; nothing here catches it, and it
     * never reaches errorCode.
     */
    fun fetchRoutes(regionId: String?) =
        RideApi.fetchRoutes(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    // The body must be a String holding a JSON object.
                    routesJson.value = JSONObject(response as String)
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            regionId,
            routesCode,
        )

    /**
     * Unlike fetchRoutes, regionId cannot be null here. The typed VehicleRoutesResponse goes to
     * routeVehiclesResponse, and failures report routeVehiclesCode (112).
     */
    fun fetchRouteVehicles(regionId: String) =
        RideApi.fetchRouteVehicles(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    routeVehiclesResponse.value = response as VehicleRoutesResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            regionId,
            routeVehiclesCode,
        )

    /**
     * Sends only userCode (103) and puts the UserResponse in userResponse.
     */
    fun fetchUser() =
        RideApi.fetchUser(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    userResponse.value = response as UserResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            userCode,
        )

    /**
     * Argument order changes on the way out: the call sends regionId, then vbn, then
     * page. Keep this order if the API signature changes. Failures report vehicleProfileCode (117).
     */
    fun fetchVehicleProfiles(
        regionId: String?,
        page: String?,
        vbn: String?,
    ) = RideApi.fetchVehicleProfile(
        object : ResponseHandler {
            // Each new page replaces driverListResponse outright, and no pages are merged here. An
            // observer that shows a growing list must append each page itself.
            override fun onSuccess(response: Any) {
                driverListResponse.value = response as DriverListResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        regionId,
        vbn,
        page,
        vehicleProfileCode,
    )

    /**
     * Sends the number with mobileCode (104). On success it fills mobileResponse, the same field
     * that verifyMobileOtp and verifyCard use.
     */
    fun requestMobileOtp(mobile: String) =
        RideApi.requestOtp(
            mobile,
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    mobileResponse.value = response as RiderLoginResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            mobileCode,
        )

    /**
     * Both this call and requestMobileOtp succeed into mobileResponse. Only the failure code,
     * mobileOtpCode (105) here versus 104, tells a failed OTP check from a failed OTP request.
     */
    fun verifyMobileOtp(
        mobile: String,
        otp: String,
    ) = RideApi.loginRider(
        mobile,
        otp,
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                mobileResponse.value = response as RiderLoginResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        mobileOtpCode,
    )

    /**
     * card_identifier goes out after mobile and otp. Failures report mobileOtpCardCode (106), and
     * success again lands in the shared mobileResponse.
     */
    fun verifyCard(
        mobile: String,
        otp: String,
        card_identifier: String,
    ) = RideApi.verifyCardLogin(
        mobile,
        otp,
        card_identifier,
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                mobileResponse.value = response as RiderLoginResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        mobileOtpCardCode,
    )

    /**
     * requestId, the file part and the extra form fields go through unchanged. No code from this
     * class is passed, so any failure code comes from RideApi.
     */
    fun uploadDocument(
        requestId: Int,
        multipart: MultipartBody.Part,
        requestBody: ArrayMap<String, RequestBody>,
    ) = RideApi.uploadMultipart(
        object : ResponseHandler {
            // receiptResponse is written only by this handler.
            override fun onSuccess(response: Any) {
                receiptResponse.value = response as ApiResponse
            }

            // No code is passed in, so the value set here is whatever RideApi chooses. It may
            // equal one of the codes declared above.
            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        requestId,
        multipart,
        requestBody,
    )

    /**
     * The request is tagged with the class field requestCode (108). The result must be an
     * AppUpdateResponse and is posted to appUpdateResponse.
     */
    fun checkUpdate(versionCode: Int) =
        RideApi.checkUpdate(
            versionCode,
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    appUpdateResponse.value = response as AppUpdateResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            requestCode,
        )

    /**
     * This goes to fetchBookingAcceptance in the order regionId, vbn, page, date, which differs from
     * the parameter order. Results land in bookingAcceptanceResponse under bookingAcceptanceCode (116).
     */
    fun fetchBookingAcceptance(
        regionId: String?,
        page: String?,
        vbn: String?,
        date: String,
    ) = RideApi.fetchBookingAcceptance(
        object : ResponseHandler {
            // Each call replaces bookingAcceptanceResponse, so results for different dates or
            // pages are not kept side by side.
            override fun onSuccess(response: Any) {
                bookingAcceptanceResponse.value = response as BookingResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        regionId,
        vbn,
        page,
        date,
        bookingAcceptanceCode,
    )

    /**
     * limit may be null and is forwarded unchanged. The String body is parsed into bookingsJson under
     * bookingsCode (115).
     */
    fun fetchBookings(
        regionId: String?,
        routeId: String?,
        limit: Int?,
    ) = RideApi.fetchBookings(
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // A body that is not JSON object text makes JSONObject throw JSONException. In
                // that case bookingsJson keeps its previous value, and errorCode is not set.
                bookingsJson.value = JSONObject(response as String)
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        regionId,
        routeId,
        limit,
        bookingsCode,
    )

    /**
     * The result must be a RideCashResponse. Failures report cashCollectionCode (110).
     */
    fun fetchCashCollection(
        id: Int,
        date: String,
        start_time: String,
        end_time: String,
        vbn: String,
    ) = RideApi.fetchCashCollection(
        id,
        date,
        start_time,
        end_time,
        vbn,
        cashCollectionCode,
        object : ResponseHandler {
            // The arguments go out in the order id, date, start_time, end_time, vbn, then the
            // code, with the handler last. Calls such as fetchRoutes instead pass the handler
            // first.
            override fun onSuccess(response: Any) {
                cashCollectionResponse.value = response as RideCashResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
    )

    /**
     * The date is forwarded unchanged with passEarningsCode (111). The success value must be a
     * NinjaListResponse.
     */
    fun fetchPassEarnings(date: String) =
        RideApi.fetchEarningByPass(
            date,
            passEarningsCode,
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    // The cast throws ClassCastException for any type other than
                    // NinjaListResponse, and passEarningsResponse is then left unchanged.
                    passEarningsResponse.value = response as NinjaListResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
        )

    /**
     * Takes regionId as an Int, unlike the String regionId in fetchRegionRides, yet reports the
     * same branchCode (109) on failure.
     */
    fun fetchInactiveVehicles(
        regionId: Int,
        date: String,
        start_time: String,
        end_time: String,
    ) = RideApi.fetchInactiveVehicles(
        regionId,
        date,
        start_time,
        end_time,
        branchCode,
        object : ResponseHandler {
            // Success fills inactiveVehiclesResponse, but failure shares branchCode with
            // fetchRegionRides. A screen that runs both must track which request is pending to
            // read a 109.
            override fun onSuccess(response: Any) {
                inactiveVehiclesResponse.value = response as InactiveVehiclesResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
    )

    /**
     * The String body is parsed into crnJson. Failures report mobileLookupCode
     * (113).
     */
    fun fetchMobileData(mobile: String) =
        RideApi.sendMobileRequest(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    // A non-JSON body throws JSONException here, and crnJson keeps its previous
                    // value.
                    crnJson.value = JSONObject(response as String)
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            mobile,
            mobileLookupCode,
        )

    /**
     * Results go to regionsResponse as a RegionsResponse. Failures report regionsCode (107).
     */
    fun fetchRegions() =
        RideApi.getRegion(
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    // Each call replaces the whole RegionsResponse held in regionsResponse.
                    regionsResponse.value = response as RegionsResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            regionsCode,
        )

    /**
     * Sends the CRN with crnCode (101) and puts the RideDetailsResponse in crnResponse.
     */
    fun fetchByCrn(crn: String) =
        RideApi.fetchRideDetails(
            crn,
            object : ResponseHandler {
                override fun onSuccess(response: Any) {
                    crnResponse.value = response as RideDetailsResponse
                }

                override fun onError(
                    error: Throwable?,
                    requestCode: Int,
                ) {
                    errorCode.value = requestCode
                }
            },
            crnCode,
        )
}
