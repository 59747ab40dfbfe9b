/*
 * Computes a value lazily across threads with double-checked locking on a volatile cache: the
 * initializer runs until it first succeeds, then never again.
 */
package core

import java.io.Serializable

private class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    /**
     * Starts at the Uninitialized sentinel rather than null, so a null result can still be cached.
     */
    @Volatile private var cached: Any? = Uninitialized

    private val lockObject: Any = lock ?: this

    override val value: T
        get() {
            val _v1 = cached
            if (_v1 !== Uninitialized) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            // Check again under the lock so the initializer runs only once
            return synchronized(lockObject) {
                val _v2 = cached
                if (_v2 !== Uninitialized) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If this throws, cached stays Uninitialized and the initializer is kept, so
                    // the next access retries.
                    val typedValue = initializer!!()
                    cached = typedValue
                    // Dropping the lambda lets whatever it captured be garbage collected.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = cached !== Uninitialized

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}

internal object Uninitialized
