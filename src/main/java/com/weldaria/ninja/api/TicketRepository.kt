/*
 * Sends ticket booking and ticket lookup requests asynchronously through Retrofit and hands each
 * result to a caller-supplied ResponseHandler. Both calls decode to TicketResponse, and their
 * callbacks route results the same way. A non-null successful body goes to onSuccess; anything
 * else goes to onError with the caller's errorCode.
 */
package com.weldaria.ninja.api

import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.TicketResponse
import com.weldaria.ninja.network.ApiClient
import com.weldaria.ninja.network.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TicketRepository {

    private val apiService: ApiService = ApiClient.getClient().create(ApiService::class.java)

    /**
     * isReturn is passed to the service alongside the route, stops, count and mobile, and the
     * result is handled by TicketCallback.
     */
    fun bookTicket(isReturn: Boolean, routeId: Int, fromStop: Int, toStop: Int, count: Int, mobile: String, serverResponse: ResponseHandler, errorCode: Int) {

        apiService
                .bookTicket(isReturn, routeId, fromStop, toStop, count, mobile)
                .enqueue(TicketCallback(serverResponse, errorCode))
    }

    /**
     * Takes the same arguments as bookTicket except isReturn.
     */
    fun fetchTickets(routeId: Int, fromStop: Int, toStop: Int, count: Int, mobile: String, serverResponse: ResponseHandler, errorCode: Int) {

        apiService
                .fetchTickets(routeId, fromStop, toStop, count, mobile)
                .enqueue(TicketListCallback(serverResponse, errorCode))
    }

    class TicketCallback internal constructor(private val serverResponse: ResponseHandler, private val errorCode: Int) : Callback<TicketResponse> {

        override fun onResponse(call: Call<TicketResponse>, response: Response<TicketResponse>) {
            if (response.isSuccessful && response.body() != null) {
                // The cast only narrows the nullable body type, which the check above has already
                // ruled out as null.
                serverResponse.onSuccess(response.body() as TicketResponse)
            } else {
                // A null Throwable marks a non-2xx reply or an empty body, as opposed to a failed
                // request in onFailure.
                serverResponse.onError(null, errorCode)
            }
        }

        override fun onFailure(call: Call<TicketResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }
    }

    /**
     * Behaves exactly like TicketCallback; only the request it is attached to differs.
     */
    class TicketListCallback internal constructor(private val serverResponse: ResponseHandler, private val errorCode: Int) : Callback<TicketResponse> {

        override fun onResponse(call: Call<TicketResponse>, response: Response<TicketResponse>) {
            if (response.isSuccessful && response.body() != null) {
                serverResponse.onSuccess(response.body() as TicketResponse)
            } else {
                serverResponse.onError(null, errorCode)
            }
        }

        override fun onFailure(call: Call<TicketResponse>, t: Throwable) {
            serverResponse.onError(t, errorCode)
        }
    }
}
