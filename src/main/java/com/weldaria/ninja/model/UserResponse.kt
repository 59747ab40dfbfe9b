/*
 * Holds a user profile reply with ids, names, email and mobile, all non-null.
 */
package com.weldaria.ninja.model

data class UserResponse(var status:Boolean,var message:String,var id:String,var mac_id:String,var f_name:String,var l_name:String,var email:String,var mobile:String,var emp_id:String)
