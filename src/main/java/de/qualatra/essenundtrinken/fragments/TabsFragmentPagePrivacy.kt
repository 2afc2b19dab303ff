/*
 * Shows a web page in a WebView below a tracking toggle, and swaps in a no-connection view when
 * the page itself fails to load while offline. onViewCreated wires the switch to eutPreferences,
 * configures the WebView, installs a client that keeps only the two companion URLs inside the view
 * and hands every other link to an external activity, then loads REQUEST_URL. Pull-to-refresh
 * calls reload, which undoes the error state and reloads. onPageFinished and both error callbacks
 * stop the refresh spinner, and both error overloads funnel into the private
 * onReceivedError(String).
 */
package de.qualatra.essenundtrinken.fragments

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R

class TabsFragmentPagePrivacy : EutFragment() {
    private lateinit var trackingSwitchContainer: View
    private lateinit var trackingSwitch: SwitchCompat
    private lateinit var noConnectionInfo: View
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webview: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(view) {
            trackingSwitchContainer = findViewById(R.id.tracking_switch_container)
            trackingSwitch = findViewById(R.id.tracking_switch) as SwitchCompat
            // The stored flag is inverted for display, so a checked switch means tracking is
            // allowed; for example, a stored disabled=true shows the switch unchecked.
            trackingSwitch.isChecked = !eutPreferences.isTrackingDisabled()
            // The listener is attached after isChecked is set, so the initial state is not written
            // back to the preferences.
            trackingSwitch.setOnCheckedChangeListener { _, isChecked ->
                eutPreferences.setTrackingDisabled(!isChecked)
            }
            noConnectionInfo = findViewById(R.id.no_connection_info)
            // Hidden at start; only onReceivedError shows it, and only reload hides it again.
            noConnectionInfo.visibility = View.GONE
            swipeRefresh = findViewById(R.id.swipe_layout) as SwipeRefreshLayout
            swipeRefresh.setOnRefreshListener {
                reload()
            }
            webview = findViewById(R.id.webview) as WebView
            webview.visibility = View.VISIBLE

            webview.settings.javaScriptEnabled = true
            webview.settings.setSupportMultipleWindows(false)
            webview.settings.domStorageEnabled = true
            webview.settings.databaseEnabled = true
            // With a connection, the page loads normally; offline, only cached copies are used, so
            // a page visited before can still appear.
            webview.settings.cacheMode = if (activeNetwork()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
            // The app's version name is appended to the user agent together with fixed markers, so
            // the site can tell requests from this app.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            webview.settings.userAgentString = webview.settings.userAgentString +
                    " eutapp_android eutapp_android_/" + packageInfo.versionName + " app_no_header_android app_no_header"
            webview.webViewClient = object : WebViewClient() {
                // Returning true means the app handled the link, and false lets the WebView load
                // it. The comparison is exact, so any other spelling of the address, such as one
                // with a different query, opens externally.
                override fun shouldOverrideUrlLoading(webview: WebView, url: String): Boolean {
                    // load url if it is the original url
                    return if (REQUEST_URL != url && REDIRECT_REQUEST_URL != url) {
                        // start external activity otherwise; a link no app handles does nothing
                        try {
                            webview.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    } else false// otherwise load url in webview
                }

                // This overload is used from API level N on, with the same rule applied to
                // request.url.
                @TargetApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(webview: WebView, request: WebResourceRequest): Boolean {
                    // load url if it is the original url
                    return if (REQUEST_URL != request.url?.toString() && REDIRECT_REQUEST_URL != request.url?.toString()) {
                        // start external activity otherwise; a link no app handles does nothing
                        try {
                            webview.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    } else false// otherwise load url in webview
                }

                // This runs after failed loads too, so the spinner never stays on.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    swipeRefresh.isRefreshing = false
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // A null URL becomes an empty string, which matches neither page URL, so only
                    // the spinner stops.
                    onReceivedError(failingUrl?:"")
                }

                // This overload is used from API level M on.
                @TargetApi(Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    onReceivedError(request?.url?.toString()?:"")
                }
            }
            webview.loadUrl(REQUEST_URL)
        }
    }

    /**
     * activeNetworkInfo is null when there is no network, which yields false.
     */
    private fun activeNetwork(): Boolean {
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * The cache mode is chosen again because connectivity may have changed since the view was
     * created.
     */
    private fun reload() {
        webview.visibility = View.VISIBLE
        noConnectionInfo.visibility = View.GONE
        webview.settings.cacheMode = if (activeNetwork()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
        webview.reload()
    }

    private fun onReceivedError(failingUrl: String){
        swipeRefresh.isRefreshing = false
        // Only a failure of the page URLs while offline hides the WebView. Errors while online, or
        // for other resources such as an image, leave the page visible.
        if ((REQUEST_URL == failingUrl || REDIRECT_REQUEST_URL == failingUrl) && !activeNetwork()) {
            webview.visibility = View.GONE
            noConnectionInfo.visibility = View.VISIBLE
        }
    }

    /**
     * These are the only URLs loaded inside the WebView; any other link goes to an external app.
     */
    companion object {
        val REQUEST_URL = "https://m.recipe-portal.example/datenschutz/?has_appbrowser=1"
        val REDIRECT_REQUEST_URL = "https://m.recipe-portal.example/datenschutz"
    }
}
