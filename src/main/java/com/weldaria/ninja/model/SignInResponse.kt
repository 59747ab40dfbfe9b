package com.weldaria.ninja.model

/**
 * All fields are non-null, so a missing value cannot be stored here.
 */
data class SignInResponse(var status:Boolean,var code:Int,var message:String,var token:String)
