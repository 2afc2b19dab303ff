/*
 * Injects a chain of JavaScript into a WebView once its first page finishes loading: an SDK
 * script, a mock sized to the screen, and an init script given the ad URL, header text and skip
 * offset. When updates are disallowed, the SDK script comes from the bundled assets. Otherwise it
 * comes from ScSdkCache, whose callback then injects the other two in the same order. Asset
 * scripts get their hard-coded CDN host rewritten to ScBaseUrlProvider.cdn. When given arguments,
 * they are filled in with String.format. Each script is Base64-encoded and appended as a script
 * element to the document head.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ScScriptInjector extends WebViewClient {
    private static final String TAG = ScScriptInjector.class.getSimpleName();

    @NonNull
    private final Context context;
    @NonNull
    private final String adUrl;
    private final boolean disallowScriptUpdate;
    @Nullable
    private String adHeaderText;
    private int adSkipOffset;
    /**
     * Set on the first injection, so later page loads in the same WebView inject nothing more.
     */
    private boolean injected = false;

    ScScriptInjector(@NonNull Context context, @NonNull String adUrl,
                     boolean disallowScriptUpdate, @Nullable String adHeaderText, int adSkipOffset) {
        this.context = context;
        // A value starting with '{' is passed through as is. Anything else is wrapped in single
        // quotes so it reads as a JavaScript string literal once formatted into the init script,
        // e.g. ad.xml becomes 'ad.xml'.
        if (!adUrl.startsWith("{")) {
            this.adUrl = "'" + adUrl + "'";
        } else {
            this.adUrl = adUrl;
        }
        this.disallowScriptUpdate = disallowScriptUpdate;
        this.adHeaderText = adHeaderText;
        this.adSkipOffset = adSkipOffset;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        injectJs(view);
    }

    private void injectJs(@NonNull final WebView webView) {
        if (injected) {
            return;
        }
        injected = true;

        final int width = ScreenSizeUtil.getScreenWidth(context);
        final int height = ScreenSizeUtil.getScreenHeight(context);

        if (ScAdView.DEBUG) {
            Log.d(TAG, "loading and injecting script files using width=" + width + ", height=" + height + ", adHeaderText=" + adHeaderText + ", adSkipOffset=" + adSkipOffset + " ...");
        }

        // With updates disallowed, all three scripts run here in order. Otherwise the order is
        // kept inside the cache callback, which may run later on the main thread.
        if (disallowScriptUpdate) {
            injectScriptFile(webView, "smartplay/sdk.js");
            injectScriptFile(webView, "smartplay/ampMock.js", width, height);
            injectScriptFile(webView, "smartplay/SmartPlayInit.js", adUrl, adHeaderText, adSkipOffset);

        } else {
            ScSdkCache.getSDK(context, new ScSdkCache.SdkCacheListener() {
                @Override
                public void onSdkAvailable(@Nullable String script) {
                    // A null script means there is neither a usable cache nor a successful fetch,
                    // so the bundled asset is the fallback.
                    if (script != null) injectScript(webView, script);
                    else injectScriptFile(webView, "smartplay/sdk.js");
                    injectScriptFile(webView, "smartplay/ampMock.js", width, height);
                    injectScriptFile(webView, "smartplay/SmartPlayInit.js", adUrl, adHeaderText, adSkipOffset);
                }
            });
        }

        // In the update path this can log before any script is injected, since the fetch may still
        // be running.
        if (ScAdView.DEBUG) {
            Log.d(TAG, "...done");
        }
    }

    /**
     * With no formatArgs the asset is injected without String.format, so its percent signs are
     * left untouched.
     */
    private void injectScriptFile(@NonNull WebView webView, @NonNull String filename, Object... formatArgs) {
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open(filename);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String script = new String(buffer);
            // The full https prefix is replaced first. The second replace catches remaining host
            // occurrences and swaps in the configured base from its '//' onward, dropping the
            // scheme.
            script = script.replace("https://cdn.zenvotor.net/", ScBaseUrlProvider.cdn);
            script = script.replace("cdn.zenvotor.net/", ScBaseUrlProvider.cdn.substring(ScBaseUrlProvider.cdn.indexOf("//")));

            // Read failures land in the catch below and are only printed, so that script is
            // skipped while later calls still inject theirs.
            injectScript(webView, formatArgs.length > 0 ? formatScript(script, formatArgs) : script);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void injectScript(@NonNull WebView webView, @NonNull String script) {
        String parent = "var parent = document.getElementsByTagName('head').item(0);";
        // NO_WRAP Base64 has no quotes or newlines, so any script text fits inside the
        // single-quoted atob argument without escaping.
        String addingScript = "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" + "script.innerHTML = window.atob('" + Base64.encodeToString(script.getBytes(), Base64.NO_WRAP)
                + "');" + "parent.appendChild(script)";

        // evaluateJavascript exists from KitKat on. Older versions run the same javascript: URL
        // through loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String jsFunction = "javascript:" + "(function() {" + parent + addingScript + "})()";
            webView.evaluateJavascript(jsFunction, null);
        } else {
            String js = "javascript:" + "(function() {" + parent + addingScript + "})()";
            webView.loadUrl(js);
        }

    }

    /**
     * String arguments are HTML-escaped before formatting, and the whole formatted script then
     * goes through Html.fromHtml and back to text, which decodes those entities again. For
     * example, a&b becomes a&amp;b and then a&b again. Non-string arguments such as the int skip
     * offset pass through unchanged.
     */
    private String formatScript(@NonNull String script, Object... formatArgs) {
        ArrayList<Object> formatArgsEscaped = new ArrayList<>();
        for (Object arg : formatArgs) {
            if (arg instanceof String) {
                formatArgsEscaped.add(TextUtils.htmlEncode((String) arg));
            } else {
                formatArgsEscaped.add(arg);
            }
        }

        // The flag-taking fromHtml is used from Android N on; earlier versions fall back to the
        // deprecated one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(String.format(script, formatArgsEscaped.toArray()), Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            //noinspection deprecation
            return Html.fromHtml(String.format(script, formatArgsEscaped.toArray())).toString();
        }
    }
}
