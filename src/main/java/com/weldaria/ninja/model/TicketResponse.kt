/*
 * Carries a ticket booking reply (route, price, discount, total, mobile, ticket id and OTP) and
 * makes it Parcelable so Android can pass it between components. The Parcel constructor must read
 * the eleven fields in the same order and types that writeToParcel writes them, and CREATOR
 * rebuilds instances from a Parcel.
 */
package com.weldaria.ninja.model

import android.os.Parcel
import android.os.Parcelable

data class TicketResponse(var status:Boolean,var message:String?,var code:Int,var boarding:String?,var destination:String?,var ticket_price:String?,var discount:String?,var total_bill:String?,var mobile:String?,var ticket_id:String?,var ticket_otp:String?):Parcelable {
    /**
     * Reads back in writeToParcel's order; any nonzero first byte becomes status true.
     */
    constructor(parcel: Parcel):this(
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Status is stored as one byte, 1 for true and 0 for false.
        parcel.writeByte(if (status) 1 else 0)
        parcel.writeString(message)
        parcel.writeInt(code)
        parcel.writeString(boarding)
        parcel.writeString(destination)
        parcel.writeString(ticket_price)
        parcel.writeString(discount)
        parcel.writeString(total_bill)
        parcel.writeString(mobile)
        parcel.writeString(ticket_id)
        parcel.writeString(ticket_otp)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks this object up by the name CREATOR; newArray returns an all-null array.
     */
    companion object CREATOR : Parcelable.Creator<TicketResponse> {
        override fun createFromParcel(parcel: Parcel): TicketResponse {
            return TicketResponse(parcel)
        }

        override fun newArray(size: Int): Array<TicketResponse?> {
            return arrayOfNulls(size)
        }
    }

}
