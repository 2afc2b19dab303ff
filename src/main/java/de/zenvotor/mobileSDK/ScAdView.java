package de.zenvotor.mobileSDK;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Use this view in layout to display an advertisement inside.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ScAdView extends RelativeLayout implements ScJavaScriptProxyListener {
    /** Set to true to log SDK activity to logcat */
    public static boolean DEBUG = false;
    private static final String TAG = ScAdView.class.getSimpleName();
    private static boolean disallowScriptUpdate = false;
    private WebView webView = new WebView(getContext()) {
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            intersectionObserver.observe(isAdPaused());
        }
    };
    private ScIntersectionObserver intersectionObserver = new ScIntersectionObserver(
            getContext(),
            webView,
            Executors.newSingleThreadScheduledExecutor());
    private final ScJavaScriptProxy jsProxy = new ScJavaScriptProxy(getContext());
    private final ArrayList<ScListener> listeners = new ArrayList<>();
    private boolean adAvailable = false;
    private boolean adPaused = true;
    private boolean adEnded = false;
    @NonNull
    private String adHeaderText = "Advertisement";
    private int adSkipOffset = -1;
    private boolean swipingOut = false;

    public ScAdView(Context context) {
        super(context);
        init();
    }

    public ScAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readXmlAttributes(context, attrs);
    }

    public ScAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readXmlAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        readXmlAttributes(context, attrs);
    }

    /** Alternative constructor taking a given web view */
    ScAdView(Context context, WebView _webView) {
        super(context);
        webView = _webView;
        intersectionObserver = new ScIntersectionObserver(context, _webView, Executors.newSingleThreadScheduledExecutor());
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // view has no size until there is something to display
        if (!adAvailable) getLayoutParams().height = 1;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        String message = "onVisibilityChanged()" + " visible=" + (visibility == View.VISIBLE)
                + ", adPaused=" + adPaused;
        if (DEBUG) Log.d(TAG, message);
        // only stop add if visibility changes from or to view.gone or view.invisible
        if (visibility == VISIBLE && adPaused) play();
        else if (visibility != VISIBLE && !adPaused) pause();
    }

    /**
     * Plays the ad when the window gains focus and pauses it when the window loses focus.
     * @param hasFocus current window focus state
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String message = "onWindowFocusChanged()"
                + " hasWindowFocus=" + hasFocus
                + ", adPaused=" + adPaused;
        if (DEBUG) Log.d(TAG, message);
        // pause when window lost focus, resume when focus is regained unless the ad has ended
        if (hasFocus && adPaused && !adEnded) play();
        else if (!hasFocus && !adPaused) pause();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        jsProxy.addListener(this);
        webView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        String sdkUserAgent = "SCMobileSDK/1.0.2";
        settings.setUserAgentString(settings.getUserAgentString() + " " + sdkUserAgent);
        // debugging activate remote debugging for Chrome Browser, in debuggable apps only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.addJavascriptInterface(jsProxy, "androidAppProxy");
        webView.setWebChromeClient(new SCWebChromeClient());
        addView(webView);
        if (DEBUG) Log.d(TAG, "view initialized webView#=" + webView.hashCode());
    }

    private void readXmlAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ScAdView, 0, 0);
        try {
            disallowScriptUpdate = typedArray.getBoolean(
                    R.styleable.ScAdView_disallowScriptUpdate, disallowScriptUpdate);
            String headerText = typedArray.getString(R.styleable.ScAdView_headerText);
            if (headerText != null) setAdHeaderText(headerText);
            setAdSkipOffset(typedArray.getInteger(R.styleable.ScAdView_skipOffset, -1));
            String adUrl = typedArray.getString(R.styleable.ScAdView_adUrl);
            String openerUrl = typedArray.getString(R.styleable.ScAdView_openerUrl);
            String closerUrl = typedArray.getString(R.styleable.ScAdView_closerUrl);
            String bumperUrl = typedArray.getString(R.styleable.ScAdView_bumperUrl);
            if (adUrl != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (openerUrl == null && closerUrl == null && bumperUrl == null) {
                            setAdURL(adUrl);
                        } else {
                            ScAdVariants adVariants = new ScAdVariants(openerUrl, closerUrl, bumperUrl);
                            setAdURL(adVariants.createRequestForUrl(adUrl));
                        }
                    }
                });
            if (DEBUG) Log.d(TAG, "xml attributes red. " +
                    "adUrl=" + adUrl +
                    ", openerUrl=" + openerUrl +
                    ", closerUrl=" + closerUrl +
                    ", bumperUrl=" + bumperUrl +
                    ", disallowScriptUpdate=" + disallowScriptUpdate +
                    ", headerText=" + headerText +
                    ", skipOffset=" +  adSkipOffset +
                    ", webView#=" + webView.hashCode()
            );
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Disables ad-script update for the next ad load.
     * @param _disallowScriptUpdate set to true to disallow script update on the next ad load
     *                              request. Script update can be re-enabled by calling
     *                              {@link #disablePlayerScriptUpdate(boolean)} again with false.
     */
    public static void disablePlayerScriptUpdate(boolean _disallowScriptUpdate) {
        disallowScriptUpdate = _disallowScriptUpdate;
    }

    /**
     * Sets the informational header text passed to the player for the next ad load.
     */
    public void setAdHeaderText(@NonNull String adHeaderText) {
        this.adHeaderText = adHeaderText;
    }

    /**
     * Sets the offset in seconds after which the skip button appears, passed to the player for the
     * next ad load.
     * @param adSkipOffset seconds after which the ad turns skippable - use negative values to
     *                     disable the skip button.
     */
    public void setAdSkipOffset(int adSkipOffset) {
        this.adSkipOffset = adSkipOffset;
    }

    /**
     * Plays the advertisement specified by the URL. This request can contain JSON code instead of an
     * URL.
     * @param adUrl advertisement the url
     */
    public void setAdURL(@NonNull String adUrl) {
        if (!adUrl.startsWith("{")) adUrl = appendRandomParameterToUrl(adUrl);
        if (DEBUG) Log.d(TAG, "new adUrl = " + adUrl
                + ", disallowScriptUpdate=" + disallowScriptUpdate + " webView#=" + webView.hashCode());
        webView.setWebViewClient(new ScScriptInjector(getContext(), adUrl, disallowScriptUpdate, adHeaderText, adSkipOffset));
        webView.loadUrl("file:///android_asset/smartplay/index.html");
        adEnded = false;
    }

    /**
     * Takes a parameter of class ScAdVariants to set opener, closer and bumper urls for the ad.
     * Use instances of this class to load different urls for each ad request.
     *
     * @param adUrl       the ad query or footprint url.
     * @param adVariants  may contain none, one or more urls for opener, closer and/or bumper ads.
     */
    public void setVariants(@NonNull String adUrl, @NonNull ScAdVariants adVariants) {
        this.setAdURL(adVariants.createRequestForUrl(adUrl));
    }

    static String appendRandomParameterToUrl(@NonNull String adUrl) {
        // remove rnd parameters found in the url so that the recreated url carries a single one
        adUrl = adUrl.replaceAll("&rnd=[^&]*", "").replaceAll("\\?rnd=[^&]*&?", "?");
        Uri.Builder builder = Uri.parse(adUrl).buildUpon();
        // Add a random rnd parameter
        int random = Math.abs(new Random(new Date().getTime()).nextInt());
        builder.appendQueryParameter("rnd", "" + random);
        return builder.build().toString();
    }

    /**
     * Pauses the running advertisement, if any
     */
    public void pause() {
        adPaused = true;
        intersectionObserver.observe(true);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).pauseAd();");
                if (DEBUG) Log.d(TAG, "ad playback paused webView#=" + webView.hashCode());
            }
        });
    }

    /**
     * Plays the advertisement if any was previously set with {@link #setAdURL(String)} or resumes
     * a previous playback.
     */
    public void play() {
        adPaused = false;
        intersectionObserver.observe(false);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).playAd();");
                if (DEBUG) Log.d(TAG, "ad playback resumed webView#=" + webView.hashCode());
            }
        });
    }

    /**
     * Use this method to test if there is currently an ad available or not.
     * @return true when an ad has started and not yet ended, false otherwise.
     */
    public boolean isAdAvailable() {
        return adAvailable;
    }

    /**
     * @return true when the ad is paused or not playing, false when it is playing.
     */
    public boolean isAdPaused() {
        return adPaused;
    }

    /**
     * @return true after the ad has ended or was destroyed.
     */
    public boolean hasAdEnded() {
        return adEnded;
    }

    /**
     * Destroys the web view of the ad and hides it.
     */
    public void destroyAd() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView.setVisibility(GONE);
                adEnded = true;
                if (DEBUG) Log.d(TAG, "destroyed webView#=" + webView.hashCode());
            }
        });
    }

    private void expandContainer() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).controller.sizeManager.expandContainer();");
            }
        });
    }

    @Override
    public void onPrefetchCompleteCallback() {
        if (DEBUG) Log.d(TAG, "onPrefetchComplete webView#=" + webView.hashCode());
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) listener.onPrefetchComplete(ScAdView.this);
            }
        });
    }

    @Override
    public void onStartCallback() {
        if (DEBUG) Log.d(TAG, "onStartCallback webView#=" + webView.hashCode());
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        expandContainer();
        adAvailable = true;
        adPaused = false;
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) listener.onStartCallback(ScAdView.this);
            }
        });
    }

    @Override
    public void onEndCallback() {
        if (DEBUG) Log.d(TAG, "onEndCallback webView#=" + webView.hashCode());
        getLayoutParams().height = 1;
        intersectionObserver.pause();
        adAvailable = false;
        adPaused = true;
        adEnded = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) listener.onEndCallback(ScAdView.this);
            }
        });
    }

    @Override
    public void onCappedCallback() {
        if (DEBUG) Log.d(TAG, "onCappedCallback webView#=" + webView.hashCode());
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) listener.onCappedCallback(ScAdView.this);
            }
        });
    }

    /**
     * Adds a ScListener to the view. Multiple listeners can be added to the view.
     * @param listener A listener instance implementing {@link ScListener} interface.
     */
    public void addListener(@NonNull ScListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a previously added ScListener to the view
     * @param listener A listener instance implementing {@link ScListener} interface.
     */
    public void removeListener(@NonNull ScListener listener) {
        listeners.remove(listener);
    }

    /**
     * Implement ad view swipe-out to left and right.
     */
    @SuppressWarnings("SameParameterValue")
    public void setHorizontalSwipeOutEnabled(boolean enabled) {
        setHorizontalSwipeOutEnabled(enabled, 3);
    }

    /**
     * Implement ad view swipe-out to left and right.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setHorizontalSwipeOutEnabled(boolean enabled, final int thresholdDivider) {
        if (enabled) {
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float currentPosition = Math.abs(getX());
                    if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float diffX = event.getX() - event.getHistoricalX(0);
                        setX(getX() + diffX);
                        if (currentPosition > (float) getWidth() / thresholdDivider && !swipingOut) {
                            swipingOut = true;
                            animateAdOut(getX() < 0);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                    && currentPosition <= (float) getWidth() / thresholdDivider) {
                        animate().x(0);
                    }
                    return false;
                }
            });
        } else {
            webView.setOnTouchListener(null);
        }
    }

    private void animateAdOut(boolean isLeft) {
        if (DEBUG) Log.d(TAG, "ad will be animated out to the " + (isLeft ? "left" : "right")
                + " webView#=" + webView.hashCode());
        pause();
        float currentWidth = getWidth();
        float targetX = isLeft ? currentWidth * -1 : currentWidth;
        animate().x(targetX).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animate().scaleY(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        destroyAd();
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private class SCWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(new WebView(ScAdView.this.getContext()));
            WebViewClient webViewClient = new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleUrl(url);
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    handleUrl(request.getUrl().toString());
                    return true;
                }

                private void handleUrl(@NonNull String url) {
                    boolean openUrl = true;
                    for (ScListener listener : listeners)
                        if (listener.onClickThru(ScAdView.this, url)) openUrl = false;
                    if (ScAdView.DEBUG) Log.d(TAG, "url=" + url
                            + ", openUrl=" + openUrl
                            + " webView#=" + webView.hashCode()
                    );
                    if (openUrl) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            ContextCompat.startActivity(ScAdView.this.getContext(), viewIntent, null);
                        } catch (ActivityNotFoundException e) {
                            // no installed app handles this url
                        }
                    }
                }
            };
            transport.getWebView().setWebViewClient(webViewClient);
            resultMsg.sendToTarget();
            return true;
        }
    }
}
