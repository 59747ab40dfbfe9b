/*
 * Wraps TicketRepository for selling tickets: submitTicket asks fetchTickets for a reservation and
 * sellTicket confirms it through bookTicket. Results go to two separate LiveData fields of the
 * same type, so observers know which step answered, while failures share errorCode.
 */
package com.weldaria.ninja.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.weldaria.ninja.api.TicketRepository
import com.weldaria.ninja.callback.ResponseHandler
import com.weldaria.ninja.model.TicketResponse

class SellTicketViewModel : ViewModel() {
    private val repository = TicketRepository()
    val reserveRequestCode = 102
    val confirmRequestCode = 103

    val errorCode = MutableLiveData<Int>()
    val ticketResponse = MutableLiveData<TicketResponse>()
    val ticketLiveData = MutableLiveData<TicketResponse>()

    fun submitTicket(
        routeId: Int,
        fromStop: Int,
        toStop: Int,
        count: Int,
        mobile: String
    ) {
        repository.fetchTickets(
            routeId,
            fromStop,
            toStop,
            count,
            mobile,
            object : ResponseHandler {
                override fun onError(e: Throwable?, requestCode: Int) {
                    // Posts whatever code the repository passes back, so it equals
                    // reserveRequestCode only if the repository echoes it.
                    errorCode.value = requestCode
                }

                override fun onSuccess(response: Any) {
                    // Non-null cast: a null or differently typed response throws here instead of
                    // reaching observers.
                    ticketResponse.value = response as TicketResponse
                }

            }, reserveRequestCode
        )
    }

    fun sellTicket(
        isReturn: Boolean, routeId: Int, count: Int, boardingId: Int, destinationId: Int, mobileNumber: String
    ) {
        // The arguments are reordered here because bookTicket takes the boarding and destination
        // ids before count.
        repository.bookTicket(isReturn,routeId,boardingId,destinationId,count,mobileNumber, object : ResponseHandler {
            override fun onError(e: Throwable?, requestCode: Int) {
                errorCode.value = requestCode
            }

            override fun onSuccess(response: Any) {
                ticketLiveData.value = response as TicketResponse
            }

        }, confirmRequestCode)
    }

}
