package core

import java.io.Serializable

/**
 * Covariant in both types, so a Pair<String, Int> can be passed as a Pair<Any, Any>.
 */
internal data class Pair<out A, out B>(val first: A, val second: B) : Serializable {

    /**
     * Returns string representation of the [Pair] including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"
}
