package com.weldaria.ninja.network

import android.util.ArrayMap
import com.google.gson.JsonElement
import com.weldaria.ninja.model.ApiResponse
import com.weldaria.ninja.model.AppUpdateResponse
import com.weldaria.ninja.model.AuthResponse
import com.weldaria.ninja.model.BookingResponse
import com.weldaria.ninja.model.DriverListResponse
import com.weldaria.ninja.model.EarningsResponse
import com.weldaria.ninja.model.InactiveVehiclesResponse
import com.weldaria.ninja.model.NinjaListResponse
import com.weldaria.ninja.model.PassBillDetails
import com.weldaria.ninja.model.RegionRidesResponse
import com.weldaria.ninja.model.RegionsResponse
import com.weldaria.ninja.model.RideCashResponse
import com.weldaria.ninja.model.RideDetailsResponse
import com.weldaria.ninja.model.RiderLoginResponse
import com.weldaria.ninja.model.SignInResponse
import com.weldaria.ninja.model.SubscriptionResponse
import com.weldaria.ninja.model.TicketResponse
import com.weldaria.ninja.model.UserResponse
import com.weldaria.ninja.model.VehicleDataResponse
import com.weldaria.ninja.model.VehicleListResponse
import com.weldaria.ninja.model.VehicleRoutesResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * The backend's endpoints. Reads are GET with query values, writes are form posts; Retrofit leaves
 * out null values, which the server takes as "all".
 */
interface ApiService {

    /**
     * Every sign-in route sends the app version and device details along with the credentials.
     */
    @FormUrlEncoded
    @POST("auth/mobile")
    fun signInWithMobile(
        @Field("mobile") mobile: String, @Field("app_version") appVersion: String,
        @Field("app_version_code") appVersionCode: Int, @Field("os_version") osVersion: String,
        @Field("device_model") deviceModel: String
    ): Call<SignInResponse>

    @FormUrlEncoded
    @POST("auth/email")
    fun signInWithEmail(
        @Field("client_token") clientToken: String, @Field("email") email: String,
        @Field("app_version") appVersion: String, @Field("app_version_code") appVersionCode: Int,
        @Field("os_version") osVersion: String, @Field("device_model") deviceModel: String
    ): Call<SignInResponse>

    /**
     * Completes a mobile sign-in with the OTP sent to that number.
     */
    @FormUrlEncoded
    @POST("auth/otp")
    fun signInWithOtp(
        @Field("mobile") mobile: String, @Field("otp") otp: String,
        @Field("app_version") appVersion: String, @Field("app_version_code") appVersionCode: Int,
        @Field("os_version") osVersion: String, @Field("device_model") deviceModel: String
    ): Call<SignInResponse>

    /**
     * The map is sent as a JSON body by the Gson converter, not form-encoded like the auth calls.
     */
    @POST("sanitization/detail")
    fun sanitizeDriver(@Body params: ArrayMap<String, Any>): Call<VehicleDataResponse>

    /**
     * page and page_size drive the driver list's paging. filter_by and filter_value are required
     * here, unlike the nullable filters below.
     */
    @GET("sanitization/vehicles")
    fun getDriverVehicles(
        @Query("page") page: Int, @Query("page_size") pageSize: Int,
        @Query("filter_by") filterBy: String, @Query("filter_value") filterValue: String
    ): Call<VehicleListResponse>

    /**
     * The reply is kept as raw JSON; callers read fields by name.
     */
    @POST("sanitization/action")
    fun updateVehicleAction(@Body params: ArrayMap<String, Any>): Call<JsonElement>

    /**
     * One file part, plus text parts keyed by field name.
     */
    @Multipart
    @POST("sanitization/upload")
    fun uploadDocuments(@Part part: MultipartBody.Part, @PartMap bodyMap: ArrayMap<String, RequestBody>): Call<JsonElement>

    /** Sends the customer a fresh OTP for an existing pass order. */
    @FormUrlEncoded
    @POST("passes/order/otp")
    fun requestOtp(@Field("mobile") mobile: String, @Field("order_id") orderId: String): Call<AuthResponse>

    /** Creates a pass order for the customer and sends the OTP that confirms it. */
    @FormUrlEncoded
    @POST("passes/order")
    fun createPassOrder(@Field("mobile") mobile: String, @Field("pass_id") passId: Int): Call<AuthResponse>

    @GET("passes")
    fun fetchPasses(@Query("region_id") regionId: Int?): Call<SubscriptionResponse>

    /**
     * This overload confirms a pass order and returns its bill. The two-argument verifyOtp below
     * belongs to the wallet.
     */
    @FormUrlEncoded
    @POST("passes/order/verify")
    fun verifyOtp(@Field("mobile") mobile: String, @Field("order_id") orderId: String, @Field("otp") otp: String): Call<PassBillDetails>

    /**
     * The same stop and count values as fetchTickets, plus is_return; a quote can be asked for
     * before booking.
     */
    @FormUrlEncoded
    @POST("tickets")
    fun bookTicket(
        @Field("is_return") isReturn: Boolean, @Field("route_id") routeId: Int, @Field("from_stop") fromStop: Int,
        @Field("to_stop") toStop: Int, @Field("count") count: Int, @Field("mobile") mobile: String
    ): Call<TicketResponse>

    @GET("tickets/quote")
    fun fetchTickets(
        @Query("route_id") routeId: Int, @Query("from_stop") fromStop: Int, @Query("to_stop") toStop: Int,
        @Query("count") count: Int, @Query("mobile") mobile: String
    ): Call<TicketResponse>

    /**
     * The amount goes as text, exactly as the caller formats it.
     */
    @FormUrlEncoded
    @POST("wallet/payment")
    fun createPayment(@Field("amount") amount: String, @Field("rider_id") riderId: String): Call<JsonElement>

    /**
     * The reply is raw JSON. OyeMoneyPlusTxnDetailActivity shows status, txn_status, balance and
     * message from it.
     */
    @GET("wallet/transaction")
    fun checkTransaction(@Query("rider_id") riderId: String, @Query("txn_id") txnId: String): Call<JsonElement>

    /**
     * The reply is raw JSON; the caller reads status and message from it.
     */
    @FormUrlEncoded
    @POST("wallet/rider/otp")
    fun fetchMobileDetails(@Field("mobile") mobile: String): Call<JsonElement>

    @GET("wallet/rider")
    fun fetchRiderDetails(@Query("rider_id") riderId: String): Call<JsonElement>

    /**
     * date is sent as the caller formats it; the server defines the expected format.
     */
    @GET("wallet/summary")
    fun fetchSummaryByDate(@Query("date") date: String): Call<EarningsResponse>

    /**
     * Wallet OTP check. AddOyeMoneyPlusRegistration passes rider_id from this reply on to the
     * top-up screen.
     */
    @FormUrlEncoded
    @POST("wallet/rider/verify")
    fun verifyOtp(@Field("mobile") mobile: String, @Field("otp") otp: String): Call<JsonElement>

    @GET("rides/search")
    fun rideDetails(@Query("crn") crn: String): Call<RideDetailsResponse>

    @GET("app/update")
    fun checkUpdate(@Query("version_code") versionCode: Int): Call<AppUpdateResponse>

    /**
     * date is always sent; the other three may be null and are then left out.
     */
    @GET("bookings/acceptance")
    fun bookingAcceptance(
        @Query("region_id") regionId: String?, @Query("page") page: String?,
        @Query("vbn") vbn: String?, @Query("date") date: String
    ): Call<BookingResponse>

    /**
     * A null limit sends no limit at all.
     */
    @GET("bookings")
    fun bookings(@Query("region_id") regionId: String?, @Query("route_id") routeId: String?, @Query("limit") limit: Int?): Call<JsonElement>

    /**
     * Every filter here is required, including the time window and vbn.
     */
    @GET("cash/vehicle")
    fun cashCollection(
        @Query("region_id") regionId: Int, @Query("date") date: String, @Query("start_time") startTime: String,
        @Query("end_time") endTime: String, @Query("vbn") vbn: String
    ): Call<RideCashResponse>

    @GET("passes/earnings")
    fun earningByPass(@Query("date") date: String): Call<NinjaListResponse>

    @GET("vehicles/inactive")
    fun inactiveVehicles(
        @Query("region_id") regionId: Int, @Query("date") date: String,
        @Query("start_time") startTime: String, @Query("end_time") endTime: String
    ): Call<InactiveVehiclesResponse>

    /**
     * Looks a rider up by mobile; the reply stays raw JSON.
     */
    @GET("riders/lookup")
    fun mobileRequest(@Query("mobile") mobile: String): Call<JsonElement>

    @GET("regions")
    fun regions(): Call<RegionsResponse>

    /**
     * All four filters are optional and independent.
     */
    @GET("rides/daily")
    fun dateAndRides(
        @Query("region_id") regionId: String?, @Query("route_id") routeId: String?,
        @Query("ride_mode_id") rideModeId: String?, @Query("vbn") vbn: String?
    ): Call<RegionRidesResponse>

    /**
     * Unlike routes(), a region is required here.
     */
    @GET("vehicles/route-wise")
    fun routeVehicles(@Query("region_id") regionId: String): Call<VehicleRoutesResponse>

    @GET("routes")
    fun routes(@Query("region_id") regionId: String?): Call<JsonElement>

    /**
     * No parameters: the user is the one whose token the interceptor attaches.
     */
    @GET("user")
    fun user(): Call<UserResponse>

    @GET("vehicles/profile")
    fun vehicleProfile(@Query("region_id") regionId: String?, @Query("page") page: String?, @Query("vbn") vbn: String?): Call<DriverListResponse>

    /**
     * A one-argument overload for riders; requestOtp(mobile, orderId) above is for pass orders.
     */
    @FormUrlEncoded
    @POST("riders/otp")
    fun requestOtp(@Field("mobile") mobile: String): Call<RiderLoginResponse>

    /**
     * Card sign-in needs the OTP and the card's identifier together.
     */
    @FormUrlEncoded
    @POST("riders/card")
    fun cardLogin(@Field("mobile") mobile: String, @Field("otp") otp: String, @Field("card_identifier") cardIdentifier: String): Call<RiderLoginResponse>

    @FormUrlEncoded
    @POST("riders/register")
    fun loginRider(@Field("mobile") mobile: String, @Field("otp") otp: String): Call<RiderLoginResponse>

    /**
     * Same part layout as uploadDocuments, but the reply is parsed into ApiResponse instead of raw
     * JSON.
     */
    @Multipart
    @POST("documents/upload")
    fun uploadMultipart(@Part part: MultipartBody.Part, @PartMap bodyMap: ArrayMap<String, RequestBody>): Call<ApiResponse>
}
