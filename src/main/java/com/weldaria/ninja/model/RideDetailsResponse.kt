/*
 * Carries a status flag, an error code and an optional message alongside one ride's times, places,
 * fare and payment amounts, and driver, owner and vehicle details, all as mutable fields with no
 * logic of its own.
 */
package com.weldaria.ninja.model

/**
 * Only message has a default (null), so every other property must be supplied when constructing
 * it. As a data class, its equals, hashCode, toString and copy cover all of these properties.
 * Amounts, distance and travel time are held as Strings, so any arithmetic on them needs parsing
 * first.
 */
data class RideDetailsResponse (
	var status : Boolean,
	var message : String? = null,
	var error_code : Int,
	var id : String,
	var start_date : String,
	var start_time : String,
	var end_time : String,
	var start_location : String,
	var end_location : String,
	var start_address : String,
	var end_address : String,
	var crn : String,
	var fare : String,
	var discount : String,
	var coupon : String,
	var actual_fare : String,
	var wallet : String,
	var state : Int,
	var state_label : String,
	var subscription_used : Boolean,
	var subscription_id : String,
	var subscription_code : String,
	var distance : String,
	var travel_time : String,
	var card_identifier : String,
	var card_name : String,
	var cash : String,
	var driver_name : String,
	var driver_mobno : String,
	var owner_name : String,
	var owner_mobno : String,
	var vehicle_brandno : String,
	var vehicle_chassisno : String,
	var access_fee : String,
	var seat : String,
	var ride_via : String,
	var transport_type : String,
	var total_fare : String,
	var oye_money : String,
	var oye_money_plus : String,
	var paytm : String
)
