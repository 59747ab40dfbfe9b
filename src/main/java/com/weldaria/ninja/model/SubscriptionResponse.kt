package com.weldaria.ninja.model

class SubscriptionResponse {

    var status: Boolean = false

    var code: Int = 0

    var message: String = ""

    var data: SubscriptionData? = null

    /**
     * Every field is nullable, so any key may be missing.
     */
    inner class SubscriptionData {

        var sub_id: String? = null

        var gsm_hash: String? = null

        var vnum: String? = null

        var esn: String? = null

        var vblt: String? = null

        var cpc: Int? = null

        var pplt: Int? = null
    }
}
