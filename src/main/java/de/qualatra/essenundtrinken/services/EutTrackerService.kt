/*
 * Sends analytics for user actions and screen views to Google Analytics, Braze and an optional IOL
 * service, and keeps the SDK ad mode, the GA opt-out and Adjust in step with one tracking
 * preference. onAppCreated applies the preference once and registers this object as a
 * SharedPreferences listener, so any later change applies it again. Event helpers feed a category,
 * an action and an optional label into trackEvent. trackEvent sends a GA event hit and then a
 * Braze custom event. Screen helpers call trackScreen for GA and then report their own IOL screen
 * name, and those IOL calls sit outside the isTrackingDisabled check.
 */
package de.qualatra.essenundtrinken.services

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle

import com.adjust.sdk.Adjust
import com.appboy.Appboy
import com.appboy.models.outgoing.AppboyProperties
import com.google.android.gms.analytics.HitBuilders

import de.qualatra.ems.mobile.sdk.util.SdkUtil

/**
 * Holds no tracking state of its own: every call reads the preference again and resolves its
 * services lazily from the container.
 */
class EutTrackerService (val services: ServiceContainer) : IAppService, SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        // Constants used in the services
        val SERVICE_NAME = "OvTrackerService"

        // Actions
        val ACTION_CATEGORY_NAVIGATION = "NavAction"
        val ACTION_CATEGORY_SHARE = "ShareButton"
        val ACTION_CATEGORY_COMMON = "Action"

        // Screen names
        val SCREEN_INSPIRATION_1 = "Heute_gibt_es"
        val SCREEN_INSPIRATION_2 = "Heute_koche_ich"

        val SCREEN_SEARCH = "Zutatensuche"
        val SCREEN_SEARCH_BUBBLE = "Bubbles_Zutatenauswahl"
        val SCREEN_SEARCH_RESULTS = "Rezeptauswahl"

        val SCREEN_RECIPE_DETAILS = "Rezept"

        val SCREEN_FAVOURITES = "Meine_Rezepte"
        val SCREEN_OUR_TIP ="Unser_Tipp"
        val SCREEN_HISTORY ="Zuletzt_gesehen"
        val SCREEN_BUYING_LIST ="Einkaufsliste"
        val SCREEN_LEGAL = "Impressum"
    }

    /**
     * Looked up on first use, so the container must already hold this service when a tracking
     * method or onAppCreated first runs.
     */
    private val preferences : EutPreferencesService by lazy {
        services.get(EutPreferencesService.SERVICE_NAME) as EutPreferencesService
    }

    private val gaService : GAService by lazy {
        services.get(GAService.SERVICE_NAME) as GAService
    }

    /**
     * Nullable cast: if the container has no IOL service, the screen helpers skip IOL through the
     * safe calls.
     */
    private val iolService : IOLService? by lazy {
        services.get(IOLService.SERVICE_NAME) as IOLService?
    }

    override fun onAppCreated(application: Application) {
        super.onAppCreated(application)

        SdkUtil.setContext(services.application)
        // Each of the three switches takes the same preference: when tracking is disabled,
        // non-personalized ads are set, GA is opted out and Adjust is turned off.
        SdkUtil.setNonPersonalizedAdsStatus(preferences.isTrackingDisabled())

        gaService.analytics.setAppOptOut(preferences.isTrackingDisabled())
        Adjust.setEnabled(!preferences.isTrackingDisabled())

        // Android keeps these listeners by weak reference, so this service must stay referenced
        // elsewhere for changes to keep arriving.
        preferences.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * The key is ignored, so a change to any preference applies all three switches again, not only
     * a change to the tracking one.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        SdkUtil.setNonPersonalizedAdsStatus(preferences.isTrackingDisabled())
        gaService.analytics.setAppOptOut(preferences.isTrackingDisabled())
        Adjust.setEnabled(!preferences.isTrackingDisabled())
    }

    fun trackEvent(category: String, action: String, label: String? = null) {
        // Returns before building anything, so neither GA nor Braze receives the event.
        if(preferences.isTrackingDisabled()) return
        var builder = HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)

        if (label != null) {
            builder = builder.setLabel(label)
        }

        // Send to Google Analytics
        val tracker = gaService.tracker
        tracker.send(builder.build())

        // Send to Braze
        var brazeProperties: AppboyProperties? = null
        // Braze gets null properties when there is no label, so the event carries only its name.
        if (label != null) {
            brazeProperties = AppboyProperties()
            brazeProperties.addProperty("label", label)
        }
        val appBoy = Appboy.getInstance(services.application)
        // Example: trackActionRecipeLike("Pasta") logs "Action - Rezept like" with the property
        // label = "Pasta".
        appBoy.logCustomEvent("$category - $action", brazeProperties)
    }

    // ##################################################################################
    // ###              NAV ACTIONS
    // ##################################################################################

    /*
     * NavAction events
     */
    fun trackNavActionSearch(label: String) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Suche", label)
    }

    /**
     * Builds its own hit instead of calling trackEvent, because the count must go to GA custom
     * dimension 1 as a string and to Braze as the numeric "anzahl" property.
     */
    fun trackNavActionFilter(label: String, count : Int) {
        if(preferences.isTrackingDisabled()) return
        var builder = HitBuilders.EventBuilder()
                .setCategory("NavAction")
                .setAction("Suche")
                .setLabel(label)
                .setCustomDimension(1,count.toString())

        // Send to Google Analytics
        val tracker = gaService.tracker
        tracker.send(builder.build())

        // Send to braze
        var brazeProperties = AppboyProperties()
        brazeProperties.addProperty("label", label)
        brazeProperties.addProperty("anzahl", count)
        val appBoy = Appboy.getInstance(services.application)
        // This name matches the one trackNavActionSearch produces, so Braze can tell a filter
        // event from a search only by the extra "anzahl" property.
        appBoy.logCustomEvent("NavAction - Suche", brazeProperties)
    }

    fun trackNavActionRandom() {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Zufallsrezepte")
    }

    fun trackNavActionVoiceSearch(label: String) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "SprachSuche", label)
    }

    fun trackNavActionNavbar(label: String) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Navbar", label)
    }

    fun trackNavActionInspiration1(label: String) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Heute gibt es", label)
    }

    fun trackNavActionInspiration2(label: String) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Heute koche ich", label)
    }

    // ##################################################################################
    // ###              COMMON ACTION
    // ##################################################################################

    /*
     * ActionCategory events
     */
    fun trackShareButtonRecipe(serviceName: String) {
        trackEvent(ACTION_CATEGORY_SHARE, "Rezept", serviceName)
    }

    fun trackShareButtonBuyingList(serviceName: String) {
        trackEvent(ACTION_CATEGORY_SHARE, "Einkaufsliste", serviceName)
    }

    fun trackActionRecipeLike(recipeName: String) {
        trackEvent(ACTION_CATEGORY_COMMON, "Rezept like", recipeName)
    }

    fun trackActionOnBuyingList(recipeName: String) {
        trackEvent(ACTION_CATEGORY_COMMON, "Einkaufsliste hinzufügen", recipeName)
    }

    fun trackNavActionRecipe(recipeTitle: String) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Rezept ansehen", recipeTitle)
    }

    /**
     * Overload that reports a list position instead of a title, for example 3 becomes the label
     * "Position 3".
     */
    fun trackNavActionRecipe(recipePosition: Int) {
        trackEvent(ACTION_CATEGORY_NAVIGATION, "Rezept ansehen", "Position " + recipePosition)
    }

    // ##################################################################################
    // ###              SCREENS
    // ##################################################################################

    fun trackScreen_HomeForInfOnline() {
        // Reports only to IOL, with no GA screen view.
        iolService?.trackScreen("Homepage")
    }

    fun trackScreen_Inspiration1() {
        trackScreen(SCREEN_INSPIRATION_1)
    }

    fun trackScreen_Inspiration2() {
        trackScreen(SCREEN_INSPIRATION_2)
    }

    fun trackScreen_Search() {
        trackScreen(SCREEN_SEARCH)
        iolService?.trackScreen("Zutatensuche")
    }

    fun trackScreen_SearchBubbles() {
        trackScreen(SCREEN_SEARCH_BUBBLE)
        iolService?.trackScreen("Zutatenauswahl")
    }

    fun trackScreen_SearchResults() {
        trackScreen(SCREEN_SEARCH_RESULTS)
        iolService?.trackScreen("Rezeptergebnisse")
    }

    /**
     * Example: position 4 gives the GA screen "Rezept_4", and null gives "Rezept"; IOL receives
     * "Rezept" in both cases.
     */
    fun trackScreen_RecipeDetails(position : Int? = null) {
        if(position != null) {
            trackScreen("${SCREEN_RECIPE_DETAILS}_$position")
        } else {
            trackScreen(SCREEN_RECIPE_DETAILS)
        }
        iolService?.trackScreen("Rezept")
    }

    fun trackScreen_MyRecipes() {
        trackScreen(SCREEN_FAVOURITES)
        iolService?.trackScreen("Meine Rezepte")
    }

    fun trackScreen_OurTip() {
        trackScreen(SCREEN_OUR_TIP)
        iolService?.trackScreen("Unser Tipp")
    }

    fun trackScreen_History() {
        trackScreen(SCREEN_HISTORY)
        iolService?.trackScreen("Zuletzt gesehen")
    }

    fun trackScreen_BuyingList() {
        trackScreen(SCREEN_BUYING_LIST)
        iolService?.trackScreen("Einkaufsliste")
    }

    fun trackScreen_Legal() {
        trackScreen(SCREEN_LEGAL)
        iolService?.trackScreen("Impressum")
    }

    /**
     * Sends a screen name to Universal Analytics as a hit.
     */
    fun trackScreen(name: String) {
        // This is the only gate for GA screen views; the callers' IOL calls still run when
        // tracking is disabled.
        if(preferences.isTrackingDisabled()) return
        val tracker = gaService.tracker

        // This method tells the Tracker object which screen is being tracked.
        tracker.setScreenName(name)

        // The following call sends a screen view.
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }
}
