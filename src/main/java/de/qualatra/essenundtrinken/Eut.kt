/*
 * Holds shared ad configuration: slot positions, view-type ids, and one array of
 * AdapterWithAds.Spec entries for each list screen (results, favourites, history, buying list).
 * The arrays refer to the view-type constants. triggerInterstitial sends a broadcast to
 * InterstitialSwitchReceiver carrying the chosen ad unit id and the keywords.
 */
package de.qualatra.essenundtrinken

import android.content.Context
import android.content.Intent

import com.fenronia.components.AdapterWithAds

import de.qualatra.ems.mobile.sdk.controllers.InterstitialSwitchReceiver

@Suppress("unused")
class Eut {
    companion object {

        val AD_TOP_POSITION = 1
        val AD_MID1_POSITION = 2
        val AD_MID2_POSITION = 3
        val AD_BOTTOM_POSITION = 10
        val AD_PRESENTER_POSITION = 11

        // view types must be initialised before the ad specs that use them
        val VIEW_TYPE_HEADER = 1

        val VIEW_TYPE_PRESENTER = 100

        val VIEW_TYPE_TOP_BANNER = 200
        val VIEW_TYPE_MID_BANNER1 = 300
        val VIEW_TYPE_MID_BANNER2 = 301
        val VIEW_TYPE_BOTTOM_BANNER = 400

        val VIEW_TYPE_BOTTOM_BUTTON = 500

        /**
         * The results screen pairs the presenter, top banner, bottom button and bottom banner view
         * types, and only the last two share the same numeric arguments.
         */
        val adSpecResults = arrayOf(
                AdapterWithAds.Spec(VIEW_TYPE_PRESENTER, 0, 0, false),
                AdapterWithAds.Spec(VIEW_TYPE_TOP_BANNER, 1, 0, false),
                AdapterWithAds.Spec(VIEW_TYPE_BOTTOM_BUTTON, 3, 0, false),
                AdapterWithAds.Spec(VIEW_TYPE_BOTTOM_BANNER, 3, 0, false)
        )

        /**
         * Holds the same entries as adSpecHistory, so a change meant for both screens has to be
         * made in both arrays.
         */
        val adSpecFavourites = arrayOf(
                AdapterWithAds.Spec(VIEW_TYPE_TOP_BANNER, 1, 0, false),
                AdapterWithAds.Spec(VIEW_TYPE_MID_BANNER1, 4, 6, true),
                AdapterWithAds.Spec(VIEW_TYPE_MID_BANNER2, 7, 6, true)
        )

        val adSpecHistory = arrayOf(
                AdapterWithAds.Spec(VIEW_TYPE_TOP_BANNER, 1, 0, false),
                AdapterWithAds.Spec(VIEW_TYPE_MID_BANNER1, 4, 6, true),
                AdapterWithAds.Spec(VIEW_TYPE_MID_BANNER2, 7, 6, true)
        )

        val adSpecBuyingList = arrayOf(
                AdapterWithAds.Spec(VIEW_TYPE_TOP_BANNER, 0, 0, false),
                AdapterWithAds.Spec(VIEW_TYPE_MID_BANNER1, 1, 2, true),
                AdapterWithAds.Spec(VIEW_TYPE_MID_BANNER2, 2, 2, true)
        )

        /**
         * When mainScreen is omitted it is false, so the caller gets the default interstitial
         * unit. The keywords arrive as an Array<String>, which is empty if none are passed.
         */
        fun triggerInterstitial(context: Context, mainScreen: Boolean = false, vararg keywords: String) {
            // The intent names its target class, so it is delivered only to
            // InterstitialSwitchReceiver.
            val intent = Intent(context, InterstitialSwitchReceiver::class.java)
            if (mainScreen)
                intent.putExtra("adUnitId", context.resources.getString(R.string.ad_id_interstitial_main))
            else
                intent.putExtra("adUnitId", context.resources.getString(R.string.ad_id_interstitial_default))
            intent.putExtra("keywords", keywords)

            context.sendBroadcast(intent)

        }


    }
}
