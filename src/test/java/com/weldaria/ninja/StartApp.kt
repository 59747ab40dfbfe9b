/*
 * Walks the app screen by screen: each pass builds the activity named by the latest intent in the
 * app's package, runs its main looper, signs in on LoginActivity when an e-mail is given, then
 * takes the next such intent, stopping when none is queued. The last activity built is the one
 * printed and drawn.
 */
package com.weldaria.ninja

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weldaria.ninja.activity.LoginActivity
import com.weldaria.ninja.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.signin.GoogleSignInStandIn
import java.io.File

/**
 * The start command (see README): the backend stand-in, then the app from its launcher intent,
 * following each screen it opens. With -Dstart.email it signs that account in through Google
 * sign-in. Prints the last screen and saves a picture of it in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        TestSupport.useBackend()
        println("backend stand-in on port ${TestSupport.backend.port()}")
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.weldaria.ninja", SplashActivity::class.java.name)
        var activity: Activity? = null
        val email = System.getProperty("start.email")
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // With a condition that already holds, this idles the main looper once and returns at
            // once; the 3000 ms limit is never reached.
            TestSupport.waitUntil(3000) { true }
            if (activity is LoginActivity && !email.isNullOrEmpty()) {
                activity.findViewById<ViewGroup>(ViewIds.btnGoogleSignIn).getChildAt(0).performClick()
                GoogleSignInStandIn.answer(activity, email, email.substringBefore('@'))
                TestSupport.waitUntil { activity!!.isFinishing }
            }
            // Intents outside com.weldaria.ninja are skipped and the last matching one wins; null
            // ends the loop with activity left on the final screen.
            intent = generateSequence { TestSupport.nextStarted() }.lastOrNull { it.component?.className?.startsWith("com.weldaria.ninja") == true }
        }
        // Half a second for work on other threads, then one idle runs what they posted to the main
        // looper.
        Thread.sleep(500)
        TestSupport.waitUntil { true }
        val root = activity!!.window.decorView
        println("screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // createBitmap throws for a zero width or height, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }

    /**
     * Depth-first in child order; a view that is not shown skips its whole subtree, and blank
     * texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
