/*
 * Carries a single subscription record in data together with a list of subscription plans, plus
 * status, code and message.
 */
package com.weldaria.ninja.model

class SubscriptionResponse {

    var status: Boolean = false

    var code: Int = 0

    var message: String? = null

    var data: SubscriptionData? = null

    /**
     * Initialised empty rather than null, so it can be iterated without a null check.
     */
    var subscriptions: ArrayList<Subscription> = ArrayList()

    inner class SubscriptionData {

        var sub_id: String? = null

        var gsm_hash: String? = null

        var vnum: String? = null

        var esn: String? = null

        var vblt: String? = null

        var cpc: Int? = null

        var pplt: Int? = null
    }

    /**
     * Price, duration and max_rides are held as strings; each lateinit field throws if read before
     * it is set.
     */
    inner class Subscription {
        var id: Int = 0
        lateinit var max_rides: String
        lateinit var name: String
        lateinit var price: String
        lateinit var sell_price: String
        lateinit var duration: String
        /**
         * Separate from the outer integer code; this one is a string.
         */
        lateinit var code: String
    }
}
