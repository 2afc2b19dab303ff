package de.qualatra.essenundtrinken

import android.content.Intent
import android.os.Looper
import de.qualatra.essenundtrinken.activities.MainActivity
import de.qualatra.essenundtrinken.activities.SplashActivity
import de.qualatra.essenundtrinken.stub.RecipeApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper (and lets the app's background tasks finish) until [done] holds.
 */
fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/**
 * Starts the app as Android does: the launcher intent opens the splash screen, which in its time
 * starts the next activity; that one is created and resumed and returned. The app talks to the
 * stand-in recipe server (started once per JVM).
 */
fun launchApp(): MainActivity {
    RecipeApiServer.start()
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    var next: Intent? = null
    runUntil { next = shadowOf(splash).nextStartedActivity; next != null }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}
