package com.weldaria.ninja

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.weldaria.ninja.util.DeviceStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer

/** One backend stand-in for the whole run; each test points the app at it. */
object TestSupport {

    /**
     * Port 0 takes any free port. Being lazy, the server starts on first use and is shared by
     * every test in the run.
     */
    val backend: BackendServer by lazy { BackendServer.start(0) }

    /** Points the app at the backend and, with an e-mail, signs that operator in through auth/email. */
    fun useBackend(email: String? = null) {
        DeviceStore.putString(DeviceStore.BASE_URL, "http://127.0.0.1:${backend.port()}/")
        if (email != null) DeviceStore.saveToken(backend.tokenFor(email))
    }

    /** Runs the main looper until the condition holds; replies from the backend arrive on it. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idles before checking, so posted replies are delivered first. The condition is
            // tested at least once, even after the deadline.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** The activity that the app asked to start last, from any context. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
