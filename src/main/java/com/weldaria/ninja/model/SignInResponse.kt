package com.weldaria.ninja.model

/**
 * token is null in a reply that only confirms an OTP was sent.
 */
data class SignInResponse(var status:Boolean,var code:Int,var message:String,var token:String?)
