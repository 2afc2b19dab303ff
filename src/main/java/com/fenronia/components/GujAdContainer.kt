/*
 * Hosts an ad from an external SDK inside a RelativeLayout, configured from XML attributes or from
 * its properties. reload discards any current children, builds the SDK ad view from the stored
 * settings, wires listeners that log the outcome, starts the load and appends a 1px spacer. Holder
 * wraps the container as a RecyclerView row, and findAndLoadAds walks a view tree and reloads each
 * container it meets.
 */
package com.fenronia.components

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import de.qualatra.ems.mobile.sdk.controllers.IOnAdEmptyListener
import de.qualatra.ems.mobile.sdk.controllers.IOnAdErrorListener
import de.qualatra.ems.mobile.sdk.controllers.IOnAdSuccessListener
import de.qualatra.ems.mobile.sdk.views.GuJEMSAdView
import de.qualatra.essenundtrinken.R

class GujAdContainer: RelativeLayout {

    private val TAG = "GujAdContainer"

    /**
     * These settings are read only by reload, so changing them has no effect until the next
     * reload.
     */
    var adUnit = ""
    var keywords: Array<String> = emptyArray()
    var customParams: Map<String, Any> = emptyMap()
    var noRectangle = false

    constructor(context: Context, attrs: AttributeSet? = null): super(context, attrs) {
        attrs?.apply {
            val styledAttributes = context.obtainStyledAttributes(this, R.styleable.GujAdContainer)
            // A missing ad unit keeps the current value.
            this@GujAdContainer.adUnit = styledAttributes.getString(R.styleable.GujAdContainer_adUnit) ?: this@GujAdContainer.adUnit
            this@GujAdContainer.noRectangle = styledAttributes.getBoolean(R.styleable.GujAdContainer_noRectangle, this@GujAdContainer.noRectangle)
            // Loading on inflate is off unless the attribute asks for it, and is never done in the
            // layout editor's edit mode.
            val reload = styledAttributes.getBoolean(R.styleable.GujAdContainer_reloadOnInflate, false)
            // Released before reload so the attribute array is not held during the ad setup.
            styledAttributes.recycle()
            if (reload && ! this@GujAdContainer.isInEditMode) {
                this@GujAdContainer.reload()
            }
        }
    }

    /**
     * Delegates with null attributes, so nothing is read and nothing loads; the ad unit is only
     * stored.
     */
    constructor(context: Context, adUnit: String):this(context) {
        this.adUnit = adUnit
    }

    class Holder(val view: GujAdContainer) : RecyclerView.ViewHolder(view)

    fun unload() {
        this.removeAllViews()
    }

    /**
     * The adUnit argument is stored on the container, but the keywords argument is used for this
     * load only.
     */
    fun reload(adUnit: String = this.adUnit, keywords: Array<String> = this.keywords) {
        // Clears the previous ad and spacer so reloading never stacks ads.
        this.unload()
        this.adUnit = adUnit
        // customParams always comes from the property, while keywords comes from the argument.
        val adView = GuJEMSAdView(this.getContext(), this.customParams, keywords, null, R.layout.ad_banner, false)
        adView.setAdUnitId(adUnit, 0)
        adView.setNoRectangle(this.noRectangle)
        adView.setOnAdSuccessListener(object: IOnAdSuccessListener {
            override fun onAdSuccess() {
                Log.d(TAG,"onAdSuccess $adUnit")
            }
        })
        adView.setOnAdEmptyListener(object: IOnAdEmptyListener {
            override fun onAdEmpty() {
                Log.d(TAG, "onAdEmpty $adUnit")
            }
        })
        adView.setOnAdErrorListener(object: IOnAdErrorListener {

            override fun onAdError(msg: String?) {
                Log.d(TAG, "onAdError $adUnit $msg")
            }

            override fun onAdError(msg: String?, e: Throwable?) {
            }

        })
        // Added before load and before the spacer, so the ad stays the first child.
        this.addView(adView)
        adView.load()
        // 1px full-width spacer view below the ad
        this.addView(View(this.getContext()), LayoutParams.MATCH_PARENT, 1)
    }

    companion object {

        /**
         * A container matches the first branch, so it is reloaded but its own children are not
         * searched; null matches neither branch and is ignored.
         */
        fun findAndLoadAds(view: View?) {
            when {
                view is GujAdContainer -> view.reload()
                view is ViewGroup -> (0 ..view.childCount - 1).forEach {
                    GujAdContainer.findAndLoadAds(view.getChildAt(it))
                }
            }
        }

    }
}
