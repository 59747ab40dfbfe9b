package com.weldaria.ninja.model

class SubscriptionResponse {

    /**
     * lateinit: reading subscriptions before it is assigned throws rather than returning an empty
     * list.
     */
    lateinit var subscriptions: ArrayList<Subscription>
    var message: String? = null
    var status: Boolean = false

    /**
     * Inner, so each Subscription holds a reference to its enclosing response.
     */
    inner class Subscription {
        var id: Int = 0
        lateinit var max_rides: String
        lateinit var name: String
        lateinit var price: String
        lateinit var sell_price: String
        lateinit var duration: String
        lateinit var code: String
    }
}
