package de.qualatra.essenundtrinken

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.peltezo.server.SurveyServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.net.ssl.HttpsURLConnection

/**
 * The app's start (README): boots it under Robolectric from the launcher intent, against the
 * stand-in recipe and survey servers, then reports what MainActivity's screen shows and draws it
 * into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // the survey library asks the stand-in survey server on this machine
        System.setProperty("survey.url", SurveyServer.start().url())
        HttpsURLConnection.setDefaultSSLSocketFactory(SurveyServer.sslContext().socketFactory)
        val main = launchApp()
        val root = main.window.decorView
        println("${main.javaClass.simpleName} shows:")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn into target/screen.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
