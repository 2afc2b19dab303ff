/*
 * MainActivity shows a tabbed pager and can lay a search, bubbles or results fragment over it in
 * the fragment container; a null currentFragment means the tabs are showing. Text typed in the
 * search bar is normalized into ingredient tokens joined by "+", and queryForSuggestions asks
 * eutSession for suggestions or autocompletes, dropping any reply that is out of date by checking
 * searchQueryId. showFragment is the only method that changes currentFragment, currentFragmentName
 * and fragmentHistory, and handleBackClick reads that history to choose where back leads. The
 * fragment name and search string are saved in onSaveInstanceState and read back in
 * onRestoreInstanceState, and onResume then rebuilds the screen from them.
 */
package de.qualatra.essenundtrinken.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.annotation.DrawableRes
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup

import com.appboy.Appboy

import de.qualatra.essenundtrinken.Constants
import de.qualatra.essenundtrinken.Eut
import de.qualatra.essenundtrinken.EutActivity
import de.qualatra.essenundtrinken.EutFragment
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.FakeActionBar
import de.qualatra.essenundtrinken.components.ListItem
import de.qualatra.essenundtrinken.components.SearchBar
import de.qualatra.essenundtrinken.components.SearchBarListener
import de.qualatra.essenundtrinken.extensions.beginDelayedTransition
import de.qualatra.essenundtrinken.extensions.containsIgnoreCase
import de.qualatra.essenundtrinken.extensions.hasInternetConnection
import de.qualatra.essenundtrinken.extensions.takeRandom
import de.qualatra.essenundtrinken.extensions.trimmed
import de.qualatra.essenundtrinken.extensions.unionIgnoreCase
import de.qualatra.essenundtrinken.extensions.withoutBlank
import de.qualatra.essenundtrinken.fragments.BubblesFragment
import de.qualatra.essenundtrinken.fragments.RecipesListFragment
import de.qualatra.essenundtrinken.fragments.SearchFragment
import de.qualatra.essenundtrinken.fragments.TabsFragmentPagerAdapter
import de.qualatra.essenundtrinken.structures.ApiFilter

class MainActivity : EutActivity() {

    companion object {
        val FRAGMENT_REPLACEMENT_TAG = "fragment"

        val BUNDLE_NAME_SEARCH_STRING = "current_search_string"
        val BUNDLE_NAME_FRAGMENT_NAME = "current_fragment_name"

        val FRAGMENT_NAME_TABS = "tabs"
        val FRAGMENT_NAME_RESULTS = "results"
        val FRAGMENT_NAME_SEARCH = "search"
        val FRAGMENT_NAME_BUBBLES = "bubbles"

        var DEFAULT_FRAGMENT_NAME = FRAGMENT_NAME_TABS
            private set

        val DEFAULT_SEARCH_STRING: String = ""

        // visual delimiter for ingredients
        val VISUAL_DELIMITER = "+"
        // matches the delimiter literally
        val DELIMITER_REGEX: Regex = Regex("\\$VISUAL_DELIMITER")

        /**
         * Splits on a literal "+" and passes the pieces through withoutBlank and trimmed; for
         * example "tomato + basil" splits into "tomato " and " basil" before cleanup.
         */
        fun getTokens(text: String): Collection<String> {
            return text.split(DELIMITER_REGEX).withoutBlank().trimmed()
        }

        /**
         * Joins with the delimiter surrounded by single spaces, so ["tomato", "basil"] becomes
         * "tomato + basil".
         */
        fun joinTokens(tokens: Collection<String>): String {
            return tokens.withoutBlank().trimmed().joinToString(" $VISUAL_DELIMITER ")
        }

        /**
         * The head is the part being typed after the last "+", and the tail is the finished tokens
         * before it; "tomato + bas" gives head "bas" and a tail built from "tomato ". Text without
         * a delimiter is returned whole as the head with an empty tail.
         */
        fun getTokensWithHead(text: String): Pair<String, Collection<String>> {
            if (text.contains(VISUAL_DELIMITER)) {
                val head = text.substringAfterLast(VISUAL_DELIMITER, text).trim()
                val tail = text.substringBeforeLast(VISUAL_DELIMITER, text)
                        .split(DELIMITER_REGEX).trimmed()
                return Pair(head, tail)
            } else {
                return Pair(text, ArrayList())
            }
        }

        /**
         * Rewrites raw search-bar text into its canonical token form. "tomato," first becomes
         * "tomato+", which matches preparedToContinue, so the result is "tomato + " and the user
         * can type the next ingredient straight away. "tomato " only sets whitespacePrevented and
         * stays "tomato ", so the space the user just typed is kept. preparedToContinue is checked
         * first, so a trailing delimiter always wins over a trailing space.
         */
        fun normalizeTokenString(text: String): String {
            // turn a trailing '.' or ',' into the delimiter
            val fixed1 = text.replace(Regex("\\.\\s*$"), VISUAL_DELIMITER)
            val fixed2 = fixed1.replace(Regex(",\\s*$"), VISUAL_DELIMITER)
            // remove multiple spaces in a row
            val fixed3 = fixed2.replace(Regex("\\s\\s+"), " ")
            val joinedTokens = joinTokens(getTokens(fixed3))
            // prepared to continue entering after the delimiter (if it exists)
            val preparedToContinue = fixed3.matches(Regex(".*\\w+\\s?[\\$VISUAL_DELIMITER]\\s?$"))
            // prevent deleting the whitespace after one word
            val whitespacePrevented = fixed3.endsWith(" ") && !fixed3.isBlank()

            return when {
                preparedToContinue   -> "$joinedTokens $VISUAL_DELIMITER "
                whitespacePrevented  -> "$joinedTokens "
                else                 -> joinedTokens
            }
        }
    }

    // views
    val mainLayout by lazy { findViewById(R.id.main_layout) as ViewGroup }
    /**
     * Each view is looked up on its first access, so none of these may be touched before
     * setContentView runs in onCreate.
     */
    val searchBar by lazy { findViewById(R.id.search_box) as SearchBar }
    val appbar by lazy { findViewById(R.id.app_bar) as AppBarLayout }
    val actionBar by lazy { findViewById(R.id.top_bar) as FakeActionBar }
    val pager by lazy { findViewById(R.id.view_pager) as ViewPager }
    val tabs by lazy { findViewById(R.id.tabs) as TabLayout }

    // fragments
    var currentFragment: Fragment? = null
    /**
     * Each overlay fragment is built once, on first access, and then reused, so the identity
     * comparisons in showFragment and handleBackClick always see the same instance.
     */
    val fragmentSearch by lazy(SearchFragmentFactory)
    val fragmentBubbles by lazy(BubblesFragmentFactory)
    val fragmentResults by lazy(RecipesListFragmentFactory)

    // refers to the current search string visible in the search bar
    // this might differ from the string that we are currently querying for
    var currentSearchString = DEFAULT_SEARCH_STRING
    // name of the shown fragment (restored in onResume)
    var currentFragmentName = DEFAULT_FRAGMENT_NAME

    // count api requests to prevent showing wrong results
    var searchQueryId = 0

    // stores which fragment was visible before, so we can use back
    var fragmentHistory: HashMap<String, Boolean> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any lazy view above is read, and the next lines read them
        // all.
        setContentView(R.layout.activity_main)

        pager.adapter = TabsFragmentPagerAdapter(supportFragmentManager, this)
        // TabLayoutOnPageChangeListener keeps selected tab in-sync with active page
        pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.setupWithViewPager(pager)
        // The listener sets pager.currentItem itself, so a tab tap moves the page, and then calls
        // onTabOpened on the adapter fragment at that position when it is an EutFragment.
        tabs.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    eutTracker.trackNavActionNavbar(tab.text.toString())

                    pager.currentItem = tab.position

                    val fragments = (pager.adapter as TabsFragmentPagerAdapter).fragments
                    val fragment = fragments.get(pager.currentItem)
                    if (fragment is EutFragment) {
                        fragment.onTabOpened()
                    }
                    trackScreen()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        searchBar.searchBoxListener = SearchListener()

        // setup back click from top bar
        actionBar.backClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                handleBackClick()
            }
        }

        // show interstitial one second after startup
        actionBar.postDelayed({ Eut.triggerInterstitial(this, true) }, 1000)
    }

    /**
     * Tracks the overlay fragment when one is showing, and otherwise the pager page that is
     * currently visible.
     */
    fun trackScreen() {
        val fragment = currentFragment
                ?: (pager.adapter as TabsFragmentPagerAdapter).fragments.get(pager.currentItem)

        if (fragment is EutFragment) {
            fragment.trackScreen()
        }
    }

    // restore instance variables before resume
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // This runs before onResume, so the values read here are the ones onResume restores.
        super.onRestoreInstanceState(savedInstanceState)

        currentSearchString = savedInstanceState
                .getString(BUNDLE_NAME_SEARCH_STRING,
                        DEFAULT_SEARCH_STRING)
        currentFragmentName = savedInstanceState
                .getString(BUNDLE_NAME_FRAGMENT_NAME,
                        DEFAULT_FRAGMENT_NAME)
    }

    // resume stored instance variables
    override fun onResume() {
        // A null currentFragment means a fresh or recreated activity, so the screen is rebuilt
        // from the saved name; restoring the results screen this way reloads the results without
        // animation. Otherwise only the visibility of the views is refreshed.
        super.onResume()

        // set search query
        searchBar.searchText = currentSearchString

        // restore current fragment from list
        if (currentFragment == null) {
            when (currentFragmentName) {
                FRAGMENT_NAME_TABS    -> showTabs()
                FRAGMENT_NAME_SEARCH  -> showSearch()
                FRAGMENT_NAME_BUBBLES -> showBubbles()
                FRAGMENT_NAME_RESULTS -> showResults(false)
            }
        } else {
            updateUIState(currentFragment)
        }
    }

    // save instance variables before pause
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Both values are written before super so they go into the same bundle that
        // onRestoreInstanceState later reads.
        savedInstanceState.putString(BUNDLE_NAME_SEARCH_STRING, currentSearchString)
        savedInstanceState.putString(BUNDLE_NAME_FRAGMENT_NAME, currentFragmentName)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStop() {
        // Closes the Braze session each time the activity stops.
        super.onStop()

        // End Braze Session
        Appboy.getInstance(applicationContext).closeSession(this)
    }


    // show tabbed navigation
    private fun showTabs() {
        // Bumping the query id first makes any pending suggestion callback stale, so it cannot
        // refill the bar once it has been closed and cleared.
        bumpSearchQuery()
        beginDelayedTransition(mainLayout)
        fragmentHistory.clear()
        showFragment(null)
        searchBar.isLoading = false
        searchBar.closeSearch()
        searchBar.clearSearch()
        mainLayout.requestFocus()
    }

    // show single search bar with suggestions (autocomplete)
    private fun showSearch(animated: Boolean = true) {
        // isLoading is computed before showFragment changes currentFragment, so it is true only
        // when the search fragment is being newly shown.
        actionBar.visibility = View.INVISIBLE
        if (animated) {
            beginDelayedTransition(mainLayout)
        }
        searchBar.isLoading = fragmentSearch != currentFragment
        showFragment(fragmentSearch)
        mainLayout.clearFocus()
        searchBar.openSearch()
    }

    // show bubbles and editable search
    private fun showBubbles(animated: Boolean = true, clearState: Boolean = false) {
        // The clear-state request is made before showFragment, so the bubbles fragment has its
        // state cleared by the time it is shown.
        if (animated) {
            beginDelayedTransition(mainLayout)
        }
        searchBar.isLoading = fragmentBubbles != currentFragment
        searchBar.openSearch(false)
        if (clearState) {
            fragmentBubbles.requestClearState()
        }
        showFragment(fragmentBubbles)
        searchBar.unFocusSearch()
        mainLayout.requestFocus()

        // show interstitial after a short delay
        mainLayout.postDelayed({ Eut.triggerInterstitial(this, false) }, 1000)
    }

    // show results for the search string
    private fun showResults(animated: Boolean = true) {
        // make sure fake actionbar is there
        actionBar.visibility = View.VISIBLE
        // The title is the token list joined by a bare "+", so ["tomato", "basil"] shows as
        // "tomato+basil".
        actionBar.loading = true
        if (animated) {
            beginDelayedTransition(mainLayout)
        }
        actionBar.text = (getSearchTokens().joinToString(VISUAL_DELIMITER))
        searchBar.unFocusSearch()
        mainLayout.requestFocus()

        showFragment(fragmentResults)

        // request results
        getSearchTokens().let {
            // Passes false here, where showRandomRecipes passes true; both send the current search
            // tokens.
            fragmentResults.reload(it, false, ResultsLoadedCallback(this, it))
        }
    }

    // show random results
    private fun showRandomRecipes(animated: Boolean = false) {
        // make sure fake actionbar is there
        actionBar.visibility = View.VISIBLE
        actionBar.loading = true
        if (animated) {
            beginDelayedTransition(mainLayout)
        }
        // The title is a fixed label instead of the tokens, but the reload below still sends the
        // current tokens.
        actionBar.text = (resources.getString(R.string.button_text_show_random_recipes))
        searchBar.unFocusSearch()
        mainLayout.requestFocus()

        showFragment(fragmentResults)

        // request random recipes
        getSearchTokens().let {
            fragmentResults.reload(it, true, RandomRecipesLoadedCallback(this, it))
        }
    }

    // show the fragment in the fragment container, replacing the previous one
    private fun showFragment(fragment: Fragment?) {
        // swap fragment if it's different
        if (currentFragment == fragment) {
            updateUIState(fragment)
            trackScreen()
            return
        }

        // keep previous reference
        val prevFragment = currentFragment

        // store the new fragment
        currentFragment = fragment
        // Name and history are updated before the transaction, so onSaveInstanceState and back
        // navigation see the new screen even while the animation is still running.
        currentFragmentName = fragmentName(fragment)

        // track fragment history
        fragmentHistory.put(currentFragmentName, true)

        // results not opened from bubbles: back must not lead to bubbles
        if (!(prevFragment is BubblesFragment) && currentFragment is RecipesListFragment) {
            // For example, tabs → random recipes marks bubbles false, so back from the results
            // skips the bubbles screen.
            fragmentHistory.put(FRAGMENT_NAME_BUBBLES, false)
        }

        // swap ui fragments (update fragment container)
        val transaction = supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .run {
                    if (fragment == null) {
                        // Reached only when switching from an overlay to the tabs: the early
                        // return above handles null-to-null, so prevFragment is non-null here.
                        remove(prevFragment!!)
                    } else {
                        this.replace(R.id.fragment_container, fragment, FRAGMENT_REPLACEMENT_TAG)
                    }
                }

        // apply the transaction
        transaction.commitAllowingStateLoss()

        // update UI State
        updateUIState(fragment)
        trackScreen()
    }

    // hide or show ui elements, depending on the search fragment state
    private fun updateUIState(fragment: Fragment?) {
        // Results hide the search bar and show the fake action bar; search hides the whole app
        // bar; bubbles keep both bars; null (tabs) shows everything, including the pager and tabs.
        when (fragment) {
            is RecipesListFragment -> {
                searchBar.visibility = View.INVISIBLE
                actionBar.visibility = View.VISIBLE
                tabs.visibility = View.GONE
                pager.visibility = View.GONE
                appbar.visibility = View.VISIBLE
            }
            is SearchFragment -> {
                searchBar.visibility = View.VISIBLE
                actionBar.visibility = View.VISIBLE
                tabs.visibility = View.GONE
                pager.visibility = View.GONE
                appbar.visibility = View.GONE
            }
            is BubblesFragment -> {
                searchBar.visibility = View.VISIBLE
                actionBar.visibility = View.VISIBLE
                tabs.visibility = View.GONE
                pager.visibility = View.GONE
                appbar.visibility = View.VISIBLE
            }
            else -> {
                searchBar.visibility = View.VISIBLE
                actionBar.visibility = View.VISIBLE
                tabs.visibility = View.VISIBLE
                pager.visibility = View.VISIBLE
                appbar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Inverse of the names used by onResume; null or any other fragment type maps to the tabs.
     */
    private fun fragmentName(fragment: Fragment?): String {
        return when (fragment) {
            is SearchFragment -> FRAGMENT_NAME_SEARCH
            is BubblesFragment -> FRAGMENT_NAME_BUBBLES
            is RecipesListFragment -> FRAGMENT_NAME_RESULTS
            else -> FRAGMENT_NAME_TABS
        }
    }

    /**
     * Names that were never recorded count as not visited.
     */
    private fun wasFragmentVisible(fragment: Fragment?): Boolean {
        // no fragment means we will show tabs (which is ok)
        if (fragment == null) {
            return false
        }

        return fragmentHistory.get(fragmentName(fragment)) ?: false
    }

    private fun handleBackClick() {
        // Matches by instance against the lazy fragments, so evaluating the branches may create
        // them. When currentFragment is null no branch matches and nothing happens, which is why
        // onBackPressed handles that case separately.
        when (currentFragment) {
            fragmentSearch -> {
                // if we are on the search page, tabs will follow
                // previous history does not matter
                showTabs()
            }
            fragmentBubbles -> {
                if (wasFragmentVisible(fragmentSearch)) {
                    showSearch()
                } else {
                    showTabs()
                }
            }
            fragmentResults -> {
                // Bubbles come first, then search, then tabs. For example, tabs → search → bubbles
                // → results returns to bubbles, while search → random recipes returns to search
                // without animation.
                if (wasFragmentVisible(fragmentBubbles)) {
                    showBubbles()
                } else if (wasFragmentVisible(fragmentSearch)) {
                    showSearch(false)
                } else {
                    showTabs()
                }
            }
        }
    }

    // use "back" button behaviour for real back button too
    override fun onBackPressed() {
        // With the tabs showing, back falls through to the default activity behavior.
        if (currentFragment != null) {
            handleBackClick()
        } else {
            super.onBackPressed()
        }
    }

    fun onShowRandomClicked() {
        if (!ensureConnectivity()) return

        showRandomRecipes(false)
    }

    fun onShowRecipesClicked() {
        if (!ensureConnectivity()) return

        // A blank search string has no tokens to search for, so random recipes are shown instead.
        if (currentSearchString.isBlank()) {
            showRandomRecipes(false)
        } else {
            showResults(false)
        }
    }

    fun onSearchClicked() {
        if (!ensureConnectivity()) return

        searchBar.unFocusSearch()
        showBubbles(clearState = true)
    }

    fun onInspirationOptionClicked(ingredient: String, cooking: String) {
        if (!ensureConnectivity()) return

        // A non-blank ingredient takes precedence; the cooking option is used only when the
        // ingredient is blank.
        if (!ingredient.isBlank()) {
            searchBar.searchText = ingredient
            eutTracker.trackNavActionInspiration1(ingredient)
        } else {
            searchBar.searchText = cooking
            eutTracker.trackNavActionInspiration2(cooking)
        }
        showBubbles(clearState = true)
    }

    /**
     * Returns the new id so that a caller can capture it and compare it with searchQueryId later.
     */
    fun bumpSearchQuery(): Int {
        searchQueryId += 1
        return searchQueryId
    }


    inner class SearchListener : SearchBarListener {

        /**
         * Without a connection, the bar loses focus to the main layout and no search is opened.
         */
        override fun onSearchFocused(search: SearchBar): Boolean {
            if (!ensureConnectivity()) {
                // unfocus search box
                search.unFocusSearch()
                mainLayout.requestFocus()
                return true
            }
            // switch to the search fragment if it is not shown yet
            if (currentFragment !is SearchFragment) {
                showSearch()
            }

            // if the suggestion view is still closed, open it, otherwise load suggestions
            if (search.isOpen && search.isActive) {
                queryForSuggestions(search.searchText)
            } else {
                search.openSearch()
            }

            return true
        }

        override fun onSearchCleared(search: SearchBar) {
            // On the bubbles screen, clearing reopens the search; elsewhere it reloads suggestions
            // for the now-shortened text.
            if (currentFragment is BubblesFragment) {
                search.openSearch()
            } else if (search.isOpen && search.isActive) {
                // when deleting, load suggestions
                queryForSuggestions(search.searchText)
            }
        }

        override fun onSearchBackClicked(search: SearchBar): Boolean {
            handleBackClick()
            return true
        }

        override fun onSearchOpened(search: SearchBar) {

        }

        override fun onSearchClosed(search: SearchBar) {
            // unfocus search box
            search.unFocusSearch()
            mainLayout.requestFocus()
        }

        /**
         * Keeps the bar text in normalized form and, when it is already normalized, loads
         * suggestions for it.
         */
        override fun onSearchChanged(search: SearchBar) {
            // get filter
            val filter = search.searchText
            val normalized = normalizeTokenString(filter)

            // the user removed the space after a trailing delimiter
            if (currentSearchString.endsWith(" $VISUAL_DELIMITER ")
                    && currentSearchString.equals("$filter ", true)) {
                // remove the trailing delimiter at the end (so it can be edited)
                val removeTrailingTokens = " \\$VISUAL_DELIMITER $"
                search.searchText = currentSearchString.replace(Regex(removeTrailingTokens), "")
                return
            }

            currentSearchString = normalized

            // replace the text with its normalized form, otherwise load suggestions
            if (!filter.equals(normalized, true)) {
                search.searchText = normalized
            } else if (search.isOpen && search.isActive) {
                queryForSuggestions(normalized)
            }
        }

        override fun onSearchSubmitted(search: SearchBar, text: String) {
            if (!ensureConnectivity()) return
            // continue to search
            showBubbles(clearState = true)
        }
    }

    // get ingredient suggestions or autocompletes from the server
    fun queryForSuggestions(query: String) {
        // The id and the query are captured here; each callback below updates the bar only if no
        // newer request was made and the bar still shows the same text, ignoring case.
        val searchId = bumpSearchQuery()

        // An empty query requests general recommendations, using the plate icon and an animated
        // suggestion list that can also carry the random-recipes button.
        if (query.isEmpty()) {
            if (searchBar.autocompletes != null) searchBar.clearLists()

            // load recommended
            searchBar.isLoading = true
            eutTracker.trackNavActionSearch("")

            eutSession.suggestIngredients(emptyList()) {
                if (searchQueryId == searchId && query.equals(searchBar.searchText, true)) {
                    setSearchSuggestionList(it, R.drawable.ic_plate_36dp, true)
                }
            }
        } else {
            if (searchBar.suggestions != null) searchBar.clearLists()

            // load autocomplete
            val (head, tail) = getTokensWithHead(query)
            // Finished tokens are sent as filters that use each token as both arguments. Any
            // finished token switches the icon to the add icon, for example for "tomato + bas".
            val filters = tail.map { ApiFilter(it, it) }
            val suggestionIcon = if (filters.size > 0) R.drawable.ic_add_36dp_light else R.drawable.ic_plate_36dp

            // A blank head, as in "tomato + ", asks for ingredients that go with the filters. A
            // non-blank head, such as "bas", asks for completions of that word under the same
            // filters. Both results are shown as autocompletes.
            if (head.isBlank()) {
                // load recommended
                searchBar.isLoading = true
                eutTracker.trackNavActionSearch(filters.map { it.name }.joinToString(" "))
                eutSession.suggestIngredients(filters) { suggestions ->
                    if (searchQueryId == searchId && query.equals(searchBar.searchText, true)) {
                        beginDelayedTransition(searchBar)
                        searchBar.isLoading = false
                        setSearchAutocompleteList(suggestions, suggestionIcon)
                    }
                }
            } else {
                // load autocomplete
                searchBar.isLoading = true
                eutSession.autocompleteIngredient(head, filters) { suggestions ->
                    if (searchQueryId == searchId && query.equals(searchBar.searchText, true)) {
                        beginDelayedTransition(searchBar)
                        searchBar.isLoading = false
                        setSearchAutocompleteList(suggestions, suggestionIcon)
                    }
                }
            }
        }
    }

    /**
     * Replies that arrive after the bar became inactive end the loading indicator but change no
     * list.
     */
    private fun setSearchSuggestionList(list: Collection<ApiFilter>,
                                        @DrawableRes icon: Int,
                                        animated: Boolean = false) {
        // Suggestions arriving after the bar became inactive are ignored, but loading still ends.
        if (!searchBar.isActive) {
            searchBar.isLoading = false
            return
        }

        if (animated) {
            beginDelayedTransition(searchBar)
        }

        searchBar.autocompletes = null

        searchBar.isLoading = false

        // pick random suggestions
        val randomSuggestions = list
                .takeRandom(Constants.DISPLAY_MAX_AUTOCOMPLETE_ITEMS)
                .map { autocomplete ->
                    ListItem.Data(autocomplete.name, icon, true) { v -> onSuggestionClicked(v) }
                }
                .apply { lastOrNull()?.divider = false }

        // show suggestions
        searchBar.suggestions = randomSuggestions

        // The random-recipes button is added only when no buttons are set;
        // setSearchAutocompleteList resets the buttons to null, which allows it to be added again.
        if (searchBar.buttons != null) return

        // show "show me random recipes" button
        val showRandomRecipes = ListItem.Data(resources.getString(R.string.button_text_show_random_recipes),
                R.drawable.ic_random_36dp_red,
                false) {
            eutTracker.trackNavActionRandom()
            showRandomRecipes(false)
        }
        searchBar.buttons = listOf(showRandomRecipes)
    }

    /**
     * Unlike the suggestion list, autocompletes keep the server order and are cut to the first
     * DISPLAY_MAX_AUTOCOMPLETE_ITEMS entries; suggestions and buttons are cleared so that only one
     * kind of list is shown.
     */
    private fun setSearchAutocompleteList(list: Collection<ApiFilter>, @DrawableRes icon: Int) {
        if (!searchBar.isActive) return

        searchBar.suggestions = null
        searchBar.buttons = null

        val filteredSuggestions = list.map {
            ListItem.Data(it.name, icon, true) { v -> onSuggestionClicked(v) }
        }
                .take(Constants.DISPLAY_MAX_AUTOCOMPLETE_ITEMS)
                .apply { lastOrNull()?.divider = false }

        searchBar.autocompletes = filteredSuggestions
    }

    // when search suggestion was clicked, show bubble view
    fun onSuggestionClicked(view: ListItem) {
        val search = searchBar.searchText
        // Replaces the partly typed last token with the clicked name and appends a delimiter.
        // "tomato + bas" with "Basil" becomes "tomato + Basil+", which matches preparedToContinue
        // in normalizeTokenString, so the result ends in " + ".
        val newSearch = when {
            search.isNotEmpty() && search.contains(VISUAL_DELIMITER)
                -> search.replaceAfterLast(VISUAL_DELIMITER, view.data.text) + VISUAL_DELIMITER
            else
                -> view.data.text + VISUAL_DELIMITER
        }
        searchBar.unFocusSearch()
        searchBar.searchText = normalizeTokenString(newSearch)
        showBubbles(clearState = true)
    }


    // voice recognition result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for the search bar's voice request code is handled; everything
        // else is ignored.
        if (data == null || resultCode != Activity.RESULT_OK) return
        if (requestCode != searchBar.voiceRecognitionCode) return

        // match found
        val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        // Only the first recognition result is used.
        val match = matches.first()

        // track search with voice recognition
        eutTracker.trackNavActionVoiceSearch(match)

        // set matching text on search bar
        searchBar.searchText = match
        showBubbles(clearState = true)
    }

    /**
     * Built from currentSearchString, the last normalized text, rather than from the text shown in
     * the bar right now.
     */
    fun getSearchTokens(): Collection<String> {
        return getTokens(currentSearchString)
    }

    /**
     * Previous tokens are kept, in their order, only if filter also contains them (ignoring case),
     * and the rest of filter is then merged in through unionIgnoreCase. For example, prev
     * ["tomato", "basil"] and filter ["Basil", "rice"] keeps only "basil" before the merge.
     */
    fun setSearchTokens(filter: Collection<String>) {
        val prevFilter = getSearchTokens()
        val validFilter = prevFilter.filter { filter.containsIgnoreCase(it) }
        val newFilter = validFilter.unionIgnoreCase(filter)
        searchBar.searchText = joinTokens(newFilter)
    }

    /**
     * On false the user has already seen the no-internet dialog, so callers simply return.
     */
    fun ensureConnectivity(): Boolean {
        if (hasInternetConnection(this)) {
            return true
        } else {
            AlertDialog.Builder(this)
                    .setTitle(R.string.alert_no_internet_title)
                    .setMessage(R.string.alert_no_internet_message)
                    .show()
            return false
        }
    }
}
