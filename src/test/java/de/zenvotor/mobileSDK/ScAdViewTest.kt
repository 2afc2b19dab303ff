/*
 * Robolectric tests drive ScAdView through the shadow of its first child WebView. They check four
 * paths: ad URLs and options from XML or from code reaching the player start script, player
 * callbacks reaching listeners and resizing the view, ScAdSequencingController setting the URL at
 * a mapped second, and ScSdkCache serving the fetched script from preferences. injectedInit idles
 * the main looper and decodes the Base64 payload that the injector passed to atob. The sequencing
 * and cache tests call the static ScAdView.disablePlayerScriptUpdate switch, and the cache test
 * points ScBaseUrlProvider at a local HTTP server.
 */
package de.zenvotor.mobileSDK

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import de.qualatra.essenundtrinken.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScAdViewTest {
    /**
     * Built lazily and taken through setup(), so each test instance gets a created, started and
     * resumed activity on first use.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Assumes the ad view holds its WebView at child index 0; any other child makes the cast
     * throw.
     */
    private fun web(adView: ScAdView) = shadowOf(adView.getChildAt(0) as WebView)

    /** An ad view whose shadow web view reports each load as finished to its client. */
    private fun finishingLoads(adView: ScAdView) = adView.also { web(it).performSuccessfulPageLoadClientCallbacks() }

    /** The player start script the injector ran last, once the page load has been reported. */
    private fun injectedInit(adView: ScAdView): String {
        // The script is only read once the injector is the web view's client, because the injector
        // evaluates the start script after the page load is reported.
        assertTrue(web(adView).webViewClient is ScScriptInjector)
        shadowOf(Looper.getMainLooper()).idle()
        val js = web(adView).lastEvaluatedJavascript
        // Takes the text between "atob('" and "')" in the last evaluated script and decodes it
        // without line wrapping, which gives the plain start script that the patterns are matched
        // against.
        return String(Base64.decode(js.substringAfter("atob('").substringBefore("')"), Base64.NO_WRAP))
    }

    /**
     * containsMatchIn means the pattern need only match part of the script, and the full script is
     * shown as the failure message.
     */
    private fun assertMatches(pattern: String, text: String) = assertTrue(text, Regex(pattern).containsMatchIn(text))

    @Test
    fun adUrlFromXmlAndFromCodeReachesTheInjectorWithRandomParameterAndVariants() {
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUrl, "http://ad.test/tag?a=1&rnd=7")
                .addAttribute(R.attr.openerUrl, "http://ad.test/opener")
                .addAttribute(R.attr.disallowScriptUpdate, "true")
                .addAttribute(R.attr.headerText, "Anzeige")
                .addAttribute(R.attr.skipOffset, "5").build()
        val fromXml = finishingLoads(ScAdView(activity, attrs))
        (fromXml.getChildAt(0) as WebView).settings.run { assertFalse(allowUniversalAccessFromFileURLs || allowFileAccessFromFileURLs) }
        activity.setContentView(fromXml)
        shadowOf(Looper.getMainLooper()).idle()
        // With XML attributes the opener variant is nested under adUrl beside the tag, and the
        // header text and skip offset of 5 come from the attributes.
        assertMatches("""adUrl: \{opener: \{ progressive: 'http://ad.test/opener' \},tag: 'http://ad.test/tag\?a=1&rnd=\d+'\}, headerText: "Anzeige", skipOffset: 5 \}""",
                injectedInit(fromXml))

        val fromCode = finishingLoads(ScAdView(activity))
        // The variants here are null, a closer URL and an empty string, and the pattern below
        // starts adUrl directly with closer, so the null and empty variants add no entry.
        fromCode.setVariants("http://ad.test/tag", ScAdVariants(null, "http://ad.test/closer", ""))
        // Setting variants loads the bundled player page from the app assets.
        assertEquals("file:///android_asset/smartplay/index.html", web(fromCode).lastLoadedUrl)
        // Without attributes the header text is "Advertisement" and the skip offset is -1.
        assertMatches("""adUrl: \{closer: \{ progressive: 'http://ad.test/closer' \},tag: 'http://ad.test/tag\?rnd=\d+'\}, headerText: "Advertisement", skipOffset: -1 \}""",
                injectedInit(fromCode))
        fromCode.setAdURL("http://ad.test/plain")
        // A plain URL without variants is written as a quoted string, with the random parameter
        // added after "?".
        assertMatches("""adUrl: 'http://ad.test/plain\?rnd=\d+',""", injectedInit(fromCode))
    }

    @Test
    fun playerCallbacksReachTheListenersAndResizeTheView() {
        val adView = ScAdView(activity)
        activity.setContentView(adView)
        // Before any ad has started, the view's height is 1 pixel.
        assertEquals(1, adView.layoutParams.height)
        val calls = mutableListOf<String>()
        adView.addListener(object : ScListener {
            override fun onPrefetchComplete(adView: ScAdView) { calls += "prefetch" }
            override fun onStartCallback(adView: ScAdView) { calls += "start" }
            override fun onClickThru(adView: ScAdView, url: String) = false.also { calls += "click $url" }
            override fun onEndCallback(adView: ScAdView) { calls += "end" }
            override fun onCappedCallback(adView: ScAdView) { calls += "capped" }
        })
        // The page's bridge is registered as "androidAppProxy", and calling it directly stands in
        // for the player script.
        val player = web(adView).getJavascriptInterface("androidAppProxy") as ScJavaScriptProxy
        player.onPrefetchCompleteCallback()
        player.onStartCallback()
        // Listeners are only asserted after idling the main looper, so the callbacks may be
        // delivered by posting to it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("prefetch", "start"), calls)
        assertTrue(adView.isAdAvailable)
        assertFalse(adView.isAdPaused)
        assertEquals(WRAP_CONTENT, adView.layoutParams.height)

        player.onEndCallback()
        player.onCappedCallback()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("prefetch", "start", "end", "capped"), calls)
        assertFalse(adView.isAdAvailable)
        assertTrue(adView.isAdPaused)
        assertTrue(adView.hasAdEnded())
        // After end and capped the view collapses back to a height of 1 and reports the ad as
        // ended and paused.
        assertEquals(1, adView.layoutParams.height)

        // a click-through that no installed app can open leaves the app running
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val transport = WebView(activity).WebViewTransport()
        // The chrome client receives a new-window request, and the WebView it creates for the
        // popup is handed back through the transport in the message.
        web(adView).webChromeClient.onCreateWindow(adView.getChildAt(0) as WebView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        // The popup's client must report the URL as handled, even though the listener returns
        // false, and the listener still sees the click URL.
        assertTrue(shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, "unbekannt://klick"))
        assertEquals("click unbekannt://klick", calls.last())
    }

    @Test
    fun sequencingControllerSetsTheUrlAtItsSecond() {
        ScAdView.disablePlayerScriptUpdate(true)
        val adView = finishingLoads(ScAdView(activity))
        activity.setContentView(adView)
        var position = 1L
        // Second 2 maps to the mid URL, the variants factory gets the matched second, and the
        // position is read from the local variable on each poll.
        val controller = ScAdSequencingController(adView, mapOf(2L to "http://ad.test/mid"),
                { second -> ScAdVariants(null, null, "http://ad.test/bumper$second") }, { position }).start()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // After 200 ms at second 1 no URL has been set, which shows as the web view still having
        // no client.
        assertNull(web(adView).webViewClient)
        position = 2L
        runUntil { web(adView).webViewClient != null }
        controller.stop()
        // The private executor is read by reflection so the test can wait for it to finish after
        // stop before reading the script.
        val executor = ScAdSequencingController::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(controller)
        assertTrue((executor as ExecutorService).awaitTermination(1, TimeUnit.SECONDS))
        // "bumper2" shows that the variants factory was called with second 2.
        assertMatches("""adUrl: \{bumper: \{ progressive: 'http://ad.test/bumper2' \},tag: 'http://ad.test/mid\?rnd=\d+'\}""", injectedInit(adView))
    }

    @Test
    fun sdkCacheServesFromPreferencesWithinADayAndFetchesAfter() {
        val requests = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var failing = false
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            // The body carries the number of requests so far, so the first response says 1 and the
            // second says 2.
            val body = "var sdk = ${requests.size};\nsdk++".toByteArray()
            exchange.sendResponseHeaders(if (failing) 500 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // All base URLs point at the local server, so the cache fetches from it.
            ScBaseUrlProvider.setAll("127.0.0.1:${server.address.port}")
            val app = RuntimeEnvironment.getApplication()
            val scripts = mutableListOf<String>()
            fun load() {
                val before = scripts.size
                // load waits until the callback has appended a script, so each call completes one
                // lookup.
                ScSdkCache.getSDK(app) { scripts += it!! }
                runUntil { scripts.size > before }
            }
            load()
            load()
            // Two loads make only one request, so the second load is served from preferences.
            assertEquals(listOf("/?type=scm&aid=${app.packageName}"), requests)
            app.getSharedPreferences("SC_MOBILE_SDK_CACHE", Context.MODE_PRIVATE).edit()
                    .putLong(ScSdkCache.TIMESTAMP_KEY, System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit()
            load()
            assertEquals(2, requests.size)
            // Each script comes back with a trailing newline added to the served body.
            assertEquals(listOf("var sdk = 1;\nsdk++\n", "var sdk = 1;\nsdk++\n", "var sdk = 2;\nsdk++\n"), scripts)

            // a failed fetch hands on the stale script, and with none cached the player starts on the bundled one
            failing = true
            app.getSharedPreferences("SC_MOBILE_SDK_CACHE", Context.MODE_PRIVATE).edit()
                    .putLong(ScSdkCache.TIMESTAMP_KEY, System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit()
            load()
            // With the server answering 500 and the cache stale, the last script handed on is
            // still the cached version 2.
            assertEquals("var sdk = 2;\nsdk++\n", scripts.last())
            app.getSharedPreferences("SC_MOBILE_SDK_CACHE", Context.MODE_PRIVATE).edit().clear().commit()
            ScAdView.disablePlayerScriptUpdate(false)
            val adView = finishingLoads(ScAdView(activity))
            adView.setAdURL("http://ad.test/tag")
            runUntil { web(adView).lastEvaluatedJavascript != null }
            assertMatches("""adUrl: 'http://ad.test/tag\?rnd=\d+',""", injectedInit(adView))
        } finally {
            // stop(0) shuts the server down at once, without waiting for exchanges to finish.
            server.stop(0)
        }
    }
}
