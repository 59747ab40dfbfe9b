/*
 * Wraps the Retrofit ApiService in one shared singleton. Each public method builds a Call and
 * enqueues it asynchronously with a private callback matched to the reply type. Every callback
 * follows the same rule: a successful status with a non-null body goes to
 * ResponseHandler.onSuccess, and anything else goes to onError with the caller's requestId. A few
 * endpoints hand over the reply as raw JSON text instead of a typed model. The region list is the
 * one piece of shared state: after the first successful fetch it is kept in memory, and getRegion
 * answers later calls from it without any request.
 */
package com.weldaria.ninja.api

import android.util.ArrayMap
import com.google.gson.JsonElement
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.ApiResponse
import com.weldaria.ninja.model.BookingResponse
import com.weldaria.ninja.model.AppUpdateResponse
import com.weldaria.ninja.model.RegionRidesResponse
import com.weldaria.ninja.model.NinjaListResponse
import com.weldaria.ninja.model.InactiveVehiclesResponse
import com.weldaria.ninja.model.RegionsResponse
import com.weldaria.ninja.model.RideDetailsResponse
import com.weldaria.ninja.model.RiderLoginResponse
import com.weldaria.ninja.model.VehicleRoutesResponse
import com.weldaria.ninja.model.UserResponse
import com.weldaria.ninja.model.RideCashResponse
import com.weldaria.ninja.model.DriverListResponse
import com.weldaria.ninja.network.ApiClient
import com.weldaria.ninja.network.ApiService
import com.weldaria.ninja.util.AppUtils
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As a Kotlin object this is one instance per process, so retrofitClient and cachedRegion are
 * shared by every caller of these methods.
 */
object RideApi {

    /**
     * This is created once, when RideApi is first touched, and every request below goes through
     * this single service instance.
     */
    private val retrofitClient: ApiService = ApiClient.getClient().create(ApiService::class.java)

    /**
     * Stays null until RegionCallback stores a successful body. From then on getRegion never goes
     * to the network. Nothing in this object resets it, so the region list is not refreshed once
     * it has been cached.
     */
    private var cachedRegion: RegionsResponse? = null

    /**
     * Serves fetchUser. onSuccess receives only the body and no requestId, so a handler that
     * issues several requests must use the value's type or its own state to know which one
     * finished.
     */
    private class UserCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<UserResponse> {

        override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
            // Both checks are needed. A 2xx reply with an empty body, such as 204, yields a null
            // body() and is treated as an error rather than tripping the !! below.
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                // An HTTP error status such as 404 or 500 arrives here with a null throwable, and
                // the error body is dropped. A null first argument is therefore how a handler
                // tells a server rejection from a transport failure.
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<UserResponse>, t: Throwable) {
            // Retrofit calls onFailure for I/O and conversion problems, so t is non-null here.
            // That is the opposite of the status-error path above.
            serverResponse.onError(t, requestId)
        }
    }


    // Callback class for handling the vehicle profile response
    private class VehicleProfileCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<DriverListResponse> {

        override fun onResponse(call: Call<DriverListResponse>, response: Response<DriverListResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<DriverListResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    /**
     * Serves loginRider. OtpLoginCallback and OtpVerifyCallback also deliver RiderLoginResponse,
     * so a handler shared across the three login calls gets the same model type from each one.
     */
    private class RiderLoginCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<RiderLoginResponse> {

        override fun onResponse(call: Call<RiderLoginResponse>, response: Response<RiderLoginResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<RiderLoginResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the OTP login response
    private class OtpLoginCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<RiderLoginResponse> {

        override fun onResponse(call: Call<RiderLoginResponse>, response: Response<RiderLoginResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<RiderLoginResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the OTP verification response
    private class OtpVerifyCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<RiderLoginResponse> {

        override fun onResponse(call: Call<RiderLoginResponse>, response: Response<RiderLoginResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<RiderLoginResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling multipart upload response
    private class BaseResponseCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<ApiResponse> {

        override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
            if (response.body() != null && response.isSuccessful) {
                // Used only by uploadMultipart. The generic ApiResponse body is passed on as is.
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the check update response
    private class CheckUpdateCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<AppUpdateResponse> {

        override fun onResponse(call: Call<AppUpdateResponse>, response: Response<AppUpdateResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<AppUpdateResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the mobile request response
    private class NotifyJsonCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<JsonElement> {

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.body() != null && response.isSuccessful) {
                // Converts the Gson tree back to JSON text, so the handler gets a String. For
                // example, a body {"sent":true} arrives as the string {"sent":true} and has to be
                // parsed again by the receiver.
                serverResponse.onSuccess(response.body()!!.toString())
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the routes response
    private class RoutesJsonCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<JsonElement> {

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.body() != null && response.isSuccessful) {
                // Same text conversion as NotifyJsonCallback. Here the text carries the routes
                // reply for fetchRoutes.
                serverResponse.onSuccess(response.body()!!.toString())
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the bookings json response
    private class BookingsJsonCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<JsonElement> {

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!.toString())
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    // Callback class for handling the ride details response
    private class RideDetailsCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<RideDetailsResponse> {

        override fun onResponse(call: Call<RideDetailsResponse>, response: Response<RideDetailsResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<RideDetailsResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    /**
     * Serves fetchBookingAcceptance. The paged booking reply is passed on as a typed
     * BookingResponse.
     */
    private class BookingAcceptanceCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<BookingResponse> {

        override fun onResponse(call: Call<BookingResponse>, response: Response<BookingResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<BookingResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }


    /**
     * Serves fetchCashCollection. The rule is the same as in the other callbacks, with
     * RideCashResponse as the body type.
     */
    private class VehicleCashCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<RideCashResponse> {

        override fun onResponse(call: Call<RideCashResponse>, response: Response<RideCashResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<RideCashResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    /**
     * Serves fetchEarningByPass, whose reply is modelled as NinjaListResponse.
     */
    private class EarningByPassCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<NinjaListResponse> {

        override fun onResponse(call: Call<NinjaListResponse>, response: Response<NinjaListResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<NinjaListResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    private class InactiveVehicleCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<InactiveVehiclesResponse> {

        override fun onResponse(call: Call<InactiveVehiclesResponse>, response: Response<InactiveVehiclesResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<InactiveVehiclesResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    /**
     * Serves fetchRouteVehicles and passes on the VehicleRoutesResponse unchanged.
     */
    private class RouteWiseVehicleCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<VehicleRoutesResponse> {

        override fun onResponse(call: Call<VehicleRoutesResponse>, response: Response<VehicleRoutesResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<VehicleRoutesResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }
    }

    /**
     * Unlike the other callbacks, this one also writes shared state: a successful body becomes the
     * cached region list used by getRegion.
     */
    private class RegionCallback(private val serverResponse: ResponseHandler, private val requestId: Int) :
        Callback<RegionsResponse> {

        override fun onResponse(call: Call<RegionsResponse>, response: Response<RegionsResponse>) {
            if (response.body() != null && response.isSuccessful) {
                // The handler is told before the cache is filled. If onSuccess calls getRegion
                // again at once, cachedRegion is still null, so a second network request starts.
                serverResponse.onSuccess(response.body()!!)
                // The same object given to the handler is kept. If a handler changes the response,
                // later getRegion callers see those changes.
                cachedRegion = response.body()!!
                AppUtils.log("new region response fetched and", "returned")
            } else {
                serverResponse.onError(null, requestId)
                // Logs the Response's string form, which carries the status code and URL. This
                // helps tell an empty 2xx body from an error status.
                AppUtils.log("response", "$response -")
            }
        }

        override fun onFailure(call: Call<RegionsResponse>, t: Throwable) {
            // A failure leaves cachedRegion null, so the next getRegion call tries the network
            // again.
            serverResponse.onError(t, requestId)
        }
    }

    /**
     * Serves fetchDateAndRides and passes on the RegionRidesResponse.
     */
    private class DateAndRidesCallback(private val serverResponse: ResponseHandler, private val requestId: Int):
        Callback<RegionRidesResponse>{

        override fun onResponse(call: Call<RegionRidesResponse>, response: Response<RegionRidesResponse>) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body()!!)
            } else {
                serverResponse.onError(null, requestId)
            }
        }

        override fun onFailure(call: Call<RegionRidesResponse>, t: Throwable) {
            serverResponse.onError(t, requestId)
        }

    }


    fun fetchRideDetails(crn: String, serverResponse: ResponseHandler, requestId: Int) {
        // The crn string is sent as given, and the typed reply is handled by RideDetailsCallback.
        val call: Call<RideDetailsResponse> = retrofitClient.rideDetails(crn)
        call.enqueue(RideDetailsCallback(serverResponse, requestId))
    }

    fun checkUpdate(
        versionCode: Int,
        serverResponse: ResponseHandler,
        requestId: Int
    ) {
        // The app's version code is sent, and the reply is delivered as an AppUpdateResponse.
        val checkUpdateCall: Call<AppUpdateResponse> = retrofitClient.checkUpdate(versionCode)
        checkUpdateCall.enqueue(CheckUpdateCallback(serverResponse, requestId))
    }

    fun fetchBookingAcceptance(
        serverResponse: ResponseHandler,
        regionId: String?,
        vbn: String?,
        page: String?,
        date: String,
        requestId: Int
    ) {
        // The arguments go in the order regionId, page, vbn, which differs from this
        // function's parameter order. ApiService's declared order decides which value each field
        // gets.
        val call: Call<BookingResponse> = retrofitClient.bookingAcceptance(regionId, page, vbn, date)
        // Any combination of null filters is passed on. What a null means to the server depends on
        // how ApiService declares these fields.
        call.enqueue(BookingAcceptanceCallback(serverResponse, requestId))
    }

    /**
     * A null limit is passed through to the service unchanged.
     */
    fun fetchBookings(serverResponse: ResponseHandler, regionId: String?, routeId: String?, limit: Int?, requestId: Int) {
        // Unlike fetchCashCollection, this result is read as untyped JSON, so the handler gets a String.
        val call : Call<JsonElement> = retrofitClient.bookings(regionId, routeId, limit)
        call.enqueue(BookingsJsonCallback(serverResponse, requestId))
    }

    /**
     * Here requestId comes before serverResponse, while fetchRideDetails and most others take the
     * handler first. Positional callers must follow each signature exactly.
     */
    fun fetchCashCollection(
        regionId: Int, date: String,
        start_time: String, end_time: String,
        vbn: String,
        requestId: Int,
        serverResponse: ResponseHandler
    ) {
        // The reply is parsed as a RideCashResponse and handled by
        // VehicleCashCallback.
        val call: Call<RideCashResponse> =
            retrofitClient.cashCollection(regionId, date, start_time, end_time, vbn)
        call.enqueue(VehicleCashCallback(serverResponse, requestId))
    }

    /**
     * Only the date is sent. The result arrives as an NinjaListResponse.
     */
    fun fetchEarningByPass(date: String, requestId: Int, serverResponse: ResponseHandler) {
        val call: Call<NinjaListResponse> = retrofitClient.earningByPass(date)
        call.enqueue(EarningByPassCallback(serverResponse, requestId))
    }

    /**
     * Takes the same region and time-window arguments as fetchCashCollection, but without a vbn,
     * so the query is not narrowed to one vehicle.
     */
    fun fetchInactiveVehicles(
        regionId: Int, date: String,
        start_time: String, end_time: String, requestId: Int,
        serverResponse: ResponseHandler
    ) {
        val call: Call<InactiveVehiclesResponse> =
            retrofitClient.inactiveVehicles(regionId, date, start_time, end_time)
        call.enqueue(InactiveVehicleCallback(serverResponse, requestId))
    }

    fun sendMobileRequest(serverResponse: ResponseHandler, mobileNumber: String, requestId: Int) {
        // The reply is read as untyped JSON, so the handler receives text through
        // NotifyJsonCallback rather than a model object.
        val call: Call<JsonElement> = retrofitClient.mobileRequest(mobileNumber)
        call.enqueue(NotifyJsonCallback(serverResponse, requestId))
    }

    /**
     * On a cache hit, onSuccess runs before getRegion returns and requestId is not used. On a
     * miss, it runs later from the enqueued callback. Callers must cope with both orders.
     */
    fun getRegion(serverResponse: ResponseHandler, requestId: Int) {
        // This check is not synchronised. Two calls made before the first reply both find null,
        // and both send a request. Whichever successful reply arrives last is the one that stays
        // cached.
        if (cachedRegion != null) {
            serverResponse.onSuccess(cachedRegion!!)
            AppUtils.log("saved region", "response returned")
        } else {
            val call: Call<RegionsResponse> = retrofitClient.regions()
            call.enqueue(RegionCallback(serverResponse, requestId))
        }
    }

    fun fetchDateAndRides(
        regionId: String?,
        routeId: String?,
        rideModeId: String?,
        vbn: String?,
        requestId: Int,
        serverResponse: ResponseHandler
    ) {
        // All four filters may be null and are passed in the same order as this function's
        // parameters, unlike fetchVehicleProfile and fetchBookingAcceptance.
        val call: Call<RegionRidesResponse> = retrofitClient.dateAndRides(
            regionId,
            routeId, rideModeId, vbn
        )
        call.enqueue(DateAndRidesCallback(serverResponse, requestId))
    }

    fun fetchRouteVehicles(serverResponse: ResponseHandler, regionId: String, requestId: Int) {
        // Here regionId is non-null, whereas fetchRoutes accepts a null one.
        val call: Call<VehicleRoutesResponse> = retrofitClient.routeVehicles(regionId)
        call.enqueue(RouteWiseVehicleCallback(serverResponse, requestId))
    }

    /**
     * The reply is handed over as JSON text, and a null regionId is passed through unchanged.
     */
    fun fetchRoutes(serverResponse: ResponseHandler, regionId: String?, requestId: Int) {
        val call: Call<JsonElement> = retrofitClient.routes(regionId)
        call.enqueue(RoutesJsonCallback(serverResponse, requestId))
    }

    fun fetchUser(serverResponse: ResponseHandler, requestId: Int) {
        // Sends no parameters of its own. The reply is delivered as a UserResponse.
        val call: Call<UserResponse> = retrofitClient.user()
        call.enqueue(UserCallback(serverResponse, requestId))
    }

    fun fetchVehicleProfile(serverResponse: ResponseHandler, regionId: String?, vbn: String?, page: String?, requestId: Int) {
        // The arguments go in the order regionId, page, vbn, which differs from this
        // function's parameter order. Keep it matched to ApiService.vehicleProfile.
        val call: Call<DriverListResponse> = retrofitClient.vehicleProfile(
            regionId, page, vbn
        )
        // Like fetchBookingAcceptance, this passes nullable paging and vehicle filters, but the
        // reply is a DriverListResponse.
        call.enqueue(VehicleProfileCallback(serverResponse, requestId))
    }

    fun requestOtp(mobile: String, serverResponse: ResponseHandler, requestId: Int) {
        // Sends only the mobile number. loginRider and verifyCardLogin each take an otp together
        // with a mobile, which this call does not.
        val call: Call<RiderLoginResponse> = retrofitClient.requestOtp(mobile)
        call.enqueue(OtpLoginCallback(serverResponse, requestId))
    }

    fun verifyCardLogin(
        mobile: String,
        otp: String,
        cardIdentifier: String,
        serverResponse: ResponseHandler,
        requestId: Int
    ) {
        // The mobile, otp and cardIdentifier are passed in this function's own parameter order.
        // The reply goes through OtpVerifyCallback as a RiderLoginResponse.
        val call: Call<RiderLoginResponse> = retrofitClient.cardLogin(
            mobile, otp, cardIdentifier
        )
        call.enqueue(OtpVerifyCallback(serverResponse, requestId))
    }

    fun loginRider(mobile: String, otp: String, serverResponse: ResponseHandler, requestId: Int) {
        // Sends mobile and otp together to loginRider. It shares the RiderLoginResponse reply type
        // with requestOtp and verifyCardLogin.
        val call: Call<RiderLoginResponse> = retrofitClient.loginRider(mobile, otp)
        call.enqueue(RiderLoginCallback(serverResponse, requestId))
    }

    /**
     * The file part and the text fields in bodyMap go out in one request. The reply is parsed as a
     * ApiResponse.
     */
    fun uploadMultipart(
        serverResponse: ResponseHandler,
        requestId: Int,
        multipart: MultipartBody.Part,
        bodyMap: ArrayMap<String, RequestBody>
    ) {
        // The single file part and every entry of bodyMap go in this one call. The map's keys and
        // values are handed to ApiService exactly as the caller built them.
        val call: Call<ApiResponse> = retrofitClient.uploadMultipart(multipart, bodyMap)
        call.enqueue(BaseResponseCallback(serverResponse, requestId))
    }
}
