/*
 * Earnings payload holding a status, a message and a list of entries whose fields default to empty
 * strings.
 */
package com.weldaria.ninja.model

class EarningsResponse {

    var status: Boolean = false

    lateinit var message: String

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var data: ArrayList<EarningsEntry>

    class EarningsEntry {

        var totalAmount: String = ""

        var totalTxn: String = ""

        var employeeId: String = ""
    }

}
