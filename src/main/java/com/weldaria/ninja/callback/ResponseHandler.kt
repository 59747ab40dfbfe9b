/*
 * Receives either a successful response or an error tagged with a request code.
 */
package com.weldaria.ninja.callback

interface ResponseHandler {

    fun onSuccess(response: Any)

    fun onError(error: Throwable?, requestCode: Int)

}
