/*
 * Robolectric tests of where the launcher entry leads. SplashActivity opens LoginActivity when no
 * account is set up, and HomeActivity once useBackend has one. A token the backend refuses makes
 * Home restart Splash with SESSION_EXPIRED set and the stored token cleared. Each test checks the
 * next started intent rather than running the target screen.
 */
package com.weldaria.ninja

import android.content.Intent
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.HomeActivity
import com.weldaria.ninja.activity.LoginActivity
import com.weldaria.ninja.activity.SplashActivity
import com.weldaria.ninja.util.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.weldaria.ninja", SplashActivity::class.java.name)

    @Test
    fun withoutTokenTheLauncherOpensSignIn() {
        start(SplashActivity::class.java, launcher)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun withTokenTheLauncherOpensHome() {
        useBackend("ravi.kumar@weldaria.test")
        start(SplashActivity::class.java, launcher)
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aRefusedTokenEndsTheSessionThroughTheLauncher() {
        useBackend()
        DeviceStore.saveToken("not-issued")
        start(HomeActivity::class.java)
        var restart: Intent? = null
        // generateSequence stops at the first null that nextStarted returns, so each pass drains
        // every intent started so far and keeps the last one naming SplashActivity.
        waitUntil { restart = generateSequence { nextStarted() }.lastOrNull { it.component?.className == SplashActivity::class.java.name }; restart != null }
        assertTrue(restart!!.getBooleanExtra("SESSION_EXPIRED", false))
        assertNull(DeviceStore.getToken())
        // Restarting Splash with that captured intent must show the session-expired toast before
        // sign-in opens.
        start(SplashActivity::class.java, restart)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_expired), ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
