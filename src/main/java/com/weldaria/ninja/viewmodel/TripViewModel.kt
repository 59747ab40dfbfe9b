/*
 * Forwards trip list, detail, document upload and status update requests to one DriverApi
 * instance. Three methods take the request code from the caller as requestId, while
 * updateTripStatus always sends tripUpdateCode. Detail and list results are cast to typed models.
 * Upload and status results are built into a JSONObject from the response's toString, so any type
 * is accepted as long as its text is a JSON object.
 */
package com.weldaria.ninja.viewmodel

import android.util.ArrayMap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weldaria.ninja.api.DriverApi
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.VehicleDataResponse
import com.weldaria.ninja.model.VehicleListResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class TripViewModel : ViewModel() {
    private val tripRepository = DriverApi()

    /**
     * Being public, these can be read by callers to compare with errorCode. Because three methods
     * pass the caller's requestId, errorCode can also hold values outside 101–104.
     */
    val tripListCode = 101
    val tripDetailCode = 102
    val tripUpdateCode = 103
    val tripUploadCode = 104

    val errorCode = MutableLiveData<Int>()
    val tripList = MutableLiveData<VehicleListResponse>()
    val tripDetail = MutableLiveData<VehicleDataResponse>()
    val uploadResult = MutableLiveData<JSONObject>()
    val statusResult = MutableLiveData<JSONObject>()

    /**
     * requestId is passed on as the request code, which reaches errorCode on failure through
     * DriverApi. The success value must be a VehicleDataResponse and is posted to tripDetail.
     */
    fun fetchTripDetail(
        requestId: Int,
        driverId: Int,
        vehicleId: Int,
    ) = tripRepository.sanitizeDriver(
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // Each call replaces tripDetail, so only the most recent driver and vehicle result
                // is held.
                tripDetail.value = response as VehicleDataResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        requestId,
        driverId,
        vehicleId,
    )

    /**
     * filterBy and filterValue are passed through unchanged after the code and paging. The result must
     * be a VehicleListResponse.
     */
    fun filterTrips(
        requestId: Int,
        page: Int,
        pageSize: Int,
        filterBy: String,
        filterValue: String,
    ) = tripRepository.getDriverVehicles(
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // A new page replaces tripList rather than adding to it; building a list across
                // pages is left to the observer.
                tripList.value = response as VehicleListResponse
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        requestId,
        page,
        pageSize,
        filterBy,
        filterValue,
    )

    fun uploadDocuments(
        requestId: Int,
        multipart: MultipartBody.Part,
        requestBody: ArrayMap<String, RequestBody>,
    ) = tripRepository.uploadDocuments(
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // toString is used instead of a cast, so a non-String response parses only if its
                // toString yields JSON object text. Otherwise JSONException is thrown and
                // uploadResult keeps its old value.
                uploadResult.value = JSONObject(response.toString())
            }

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

    // requestId is not sent; the request always goes out with tripUpdateCode
    fun updateTripStatus(
        requestId: Int,
        vehicleId: Int,
        driverId: Int,
    ) = tripRepository.updateVehicleAction(
        object : ResponseHandler {
            override fun onSuccess(response: Any) {
                // Parsed the same way as in uploadDocuments, so the same JSONException case
                // applies, and statusResult then keeps its old value.
                statusResult.value = JSONObject(response.toString())
            }

            override fun onError(
                error: Throwable?,
                requestCode: Int,
            ) {
                errorCode.value = requestCode
            }
        },
        tripUpdateCode,
        vehicleId,
        driverId,
        5,
    )
}
