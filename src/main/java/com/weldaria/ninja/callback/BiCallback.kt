package com.weldaria.ninja.callback

/**
 * Simple callback that receives two results
 */
interface BiCallback {

    /**
     * @param first         The first result.
     * @param second        The second result.
     */
    fun onResult(first: Any?, second: Any?)

}
