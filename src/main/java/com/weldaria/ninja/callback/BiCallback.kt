package com.weldaria.ninja.callback

/**
 * Simple callback that receives two results
 */
interface BiCallback {

    /**
     * @param obj           The first result.
     * @param adapterType   The second result.
     */
    fun onResult(obj: Any, adapterType: Any)

}
