/*
 * Wraps four driver and vehicle requests: sanitizing a driver, paging through vehicles, changing a
 * vehicle's action and uploading a document. Each is sent asynchronously through one shared
 * ApiService. Two methods pack their integer arguments into a string-keyed ArrayMap before the
 * call; the other two pass their values straight through. Nested callbacks route every reply to
 * the caller's ResponseHandler. Sanitization and the vehicle list return typed models, while the
 * action update and the upload return raw JSON text. Failures, non-2xx replies and empty bodies go
 * to onError with the caller's errorCode.
 */
package com.weldaria.ninja.api

import android.util.ArrayMap
import com.google.gson.JsonElement
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.network.ApiClient
import com.weldaria.ninja.network.ApiService
import com.weldaria.ninja.model.VehicleDataResponse
import com.weldaria.ninja.model.VehicleListResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DriverApi {

    /**
     * Declared val, so the service is fixed for this instance's lifetime; every method below
     * enqueues on it.
     */
    private val api: ApiService = ApiClient.getClient().create(ApiService::class.java)

    /**
     * @param errorCode used to differentiate the api's.
     * */
    fun sanitizeDriver(
        serverResponse: ResponseHandler,
        errorCode: Int,
        driverId: Int,
        vehicleId: Int,
    ) {
        // The map's keys must be the names ApiService and the server expect; values are stored as
        // Any, so the compiler checks neither key spelling nor value type.
        val params = ArrayMap<String, Any>()
        params["driverId"] = driverId
        params["vehicleId"] = vehicleId
        api.sanitizeDriver(params)
            .enqueue(DriverSanitizationCallback(serverResponse, errorCode))
    }

    /**
     * @param errorCode used to differentiate the api's.
     * */
    fun getDriverVehicles(
        serverResponse: ResponseHandler,
        errorCode: Int,
        page: Int,
        pageSize: Int,
        filterBy: String,
        filterValue: String
    ) {
        // page, pageSize and the filter pair are forwarded unchanged; no bounds or emptiness
        // checks are done here.
        api.getDriverVehicles(page, pageSize, filterBy, filterValue)
            .enqueue(DriverVehicleListCallback(serverResponse, errorCode))
    }

    /**
     * @param errorCode used to differentiate the api's.
     * */
    fun updateVehicleAction(
        serverResponse: ResponseHandler,
        errorCode: Int,
        vehicleId: Int,
        driverId: Int,
        action: Int
    ) {
        val params = ArrayMap<String, Any>()
        params["vehicleId"] = vehicleId
        params["driverId"] = driverId
        // action is an opaque Int here; this class neither validates it nor maps it to a name.
        params["action"] = action
        api.updateVehicleAction(params).enqueue(VehicleActionCallback(serverResponse, errorCode))
    }

    /**
     * @param errorCode used to differentiate the api's.
     * */
    fun uploadDocuments(
        serverResponse: ResponseHandler,
        errorCode: Int,
        multipart: MultipartBody.Part,
        bodyMap: ArrayMap<String, RequestBody>
    ) {
        // The file part and the text parts in bodyMap are built by the caller; this method only
        // enqueues them.
        api.uploadDocuments(multipart, bodyMap)
            .enqueue(DocumentUploadCallback(serverResponse, errorCode))
    }

    class DriverSanitizationCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<VehicleDataResponse> {
        override fun onFailure(call: Call<VehicleDataResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(
            call: Call<VehicleDataResponse>,
            response: Response<VehicleDataResponse>
        ) {
            // Checks the body first, then the status; both must hold, so a 2xx reply without a
            // body goes to onError with a null throwable.
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body() as VehicleDataResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class DriverVehicleListCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<VehicleListResponse> {
        override fun onFailure(call: Call<VehicleListResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(
            call: Call<VehicleListResponse>,
            response: Response<VehicleListResponse>
        ) {
            if (response.body() != null && response.isSuccessful) {
                serverResponse.onSuccess(response.body() as VehicleListResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class VehicleActionCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(
            call: Call<JsonElement>,
            response: Response<JsonElement>
        ) {
            if (response.body() != null && response.isSuccessful) {
                // The JsonElement is handed on as its JSON text via toString, so the handler must
                // parse it itself; for example, a body {"ok":true} arrives as exactly that string.
                serverResponse.onSuccess(response.body().toString())
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }

    class DocumentUploadCallback(
        private val serverResponse: ResponseHandler,
        private val errorCode: Int
    ) : Callback<JsonElement> {
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }

        override fun onResponse(
            call: Call<JsonElement>,
            response: Response<JsonElement>
        ) {
            if (response.body() != null && response.isSuccessful) {
                // As in VehicleActionCallback, the upload reply is passed on as JSON text, not as
                // a typed model.
                serverResponse.onSuccess(response.body().toString())
            } else {
                serverResponse.onError(null, errorCode)
            }
        }
    }
}
