/*
 * Mutable holder for a pass bill; every field except status is a String.
 */
package com.weldaria.ninja.model

class PassBillDetails(
    var status: Boolean,
    var id: String,
    var message: String,
    var mobile: String,
    var pass_price: String,
    var discount: String,
    var total_bill: String
)
