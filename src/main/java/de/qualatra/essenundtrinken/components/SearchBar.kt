/*
 * A search bar view that inflates its own layout and keeps three flags: isOpen, isActive (whether
 * the input has focus) and isLoading. Clicks on the left and right buttons, focus changes and the
 * keyboard's search action lead into openSearch, closeSearch, clearSearch and unFocusSearch. These
 * change the flags, call updateIcons to swap button images and click handlers, and notify the
 * optional SearchBarListener. Assigning autocompletes, suggestions or buttons rebuilds the
 * matching list. The microphone button starts speech recognition through the host context, tagged
 * with voiceRecognitionCode.
 */
package de.qualatra.essenundtrinken.components

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import de.qualatra.essenundtrinken.R

class SearchBar(context: Context, attrs: AttributeSet? = null)
    : RelativeLayout(context, attrs), TextWatcher, TextView.OnEditorActionListener {

    var searchBoxListener: SearchBarListener? = null

    /**
     * Lookups are lazy because the children exist only after init has inflated R.layout.search_bar
     * into this view; a lookup before that would fail on the cast.
     */
    private val buttonLeft by lazy { findViewById(R.id.left_button) as ImageView }
    private val buttonRight by lazy { findViewById(R.id.right_button) as ImageView }
    private val progressBar by lazy { findViewById(R.id.search_progress_bar) as ProgressBar }
    private val inputField by lazy { findViewById(R.id.search_input) as EditText }
    private val divider by lazy { findViewById<View>(R.id.search_divider) }
    private val autocompleteList by lazy { findViewById(R.id.search_autocomplete_list) as ViewGroup }
    private val suggestionList by lazy { findViewById(R.id.search_suggestion_list) as ViewGroup }
    private val buttonList by lazy { findViewById(R.id.search_extra_list) as ViewGroup }

    /**
     * Passed as the request code to startActivityForResult, so the host gets it back with the
     * recognition result.
     */
    var voiceRecognitionCode: Int = 1234
    var searchText: String
        get() = inputField.text.toString()
        set(value) {
            // setText fires this view's TextWatcher, so every assignment, including the "" written
            // by closeSearch and clearSearch, calls onSearchChanged and updateIcons.
            inputField.setText(value)
            // Places the caret after the new text, e.g. "pasta" gives selection 5.
            val len = inputField.text.length
             if (len >= 0) {
                 inputField.setSelection(len)
             }
        }
    var autocompletes: Collection<ListItem.Data>? = null
        set(value) {
            field = value
            // Each assignment rebuilds the whole container; null or an empty collection leaves it
            // hidden.
            updateList(autocompleteList, value, false)
        }
    var suggestions: Collection<ListItem.Data>? = null
        set(value) {
            field = value
            updateList(suggestionList, value, false)
        }
    var buttons: Collection<ListItem.Data>? = null
        set(value) {
            field = value
            // Extra buttons are the only list drawn in the accent colour.
            updateList(buttonList, value, true)
        }
    var isOpen: Boolean = false
        private set
    var isActive: Boolean = false
        private set
    var isLoading: Boolean = false
        set(value) {
            field = value
            // While true, the progress bar takes the place of the right button.
            updateIcons()
        }

    init {
        // attachToRoot is true, so the layout's views become children of this RelativeLayout. This
        // must run before the listeners below touch the lazy views.
        LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this, true)
        inputField.setOnFocusChangeListener { view, gain -> onInputFocusChanged(gain) }
        inputField.setOnEditorActionListener(this)
        inputField.addTextChangedListener(this)
    }

    private fun onMagnifierClicked() {
        buttonLeft.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        openSearch()
        openKeyboard()
    }


    private fun onBackClicked() {
        buttonLeft.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // A listener returning true takes over the back click; with no listener, or on false, the
        // bar closes itself.
        if (!(searchBoxListener?.onSearchBackClicked(this) ?: false)) {
            closeSearch()
        }
    }

    private fun onClearClicked() {
        buttonRight.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        clearSearch()
    }

    private fun onMicrophoneClicked() {
        buttonRight.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        openSearch()
        startVoiceRecognition()
    }

    private fun onInputFocusChanged(focused: Boolean) {
        // Focus gain opens the search unless the listener returns true; focus loss only clears
        // isActive.
        isActive = focused
        if (focused) {
            if (!(searchBoxListener?.onSearchFocused(this) ?: false)) {
                openSearch()
            }
        }
    }

    private fun onSearchSubmit() {
        searchBoxListener?.onSearchSubmitted(this, searchText)
    }

    private val inputMethodManager
        get() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as closeKeyboard does.
     */
    private fun openKeyboard() = inputMethodManager.toggleSoftInputFromWindow(
            this.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)

    private fun closeKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(
                this.applicationWindowToken, 0)
    }

    fun openSearch(focus: Boolean = true) {
        // When already open, this only moves focus: no icon update and no second onSearchOpened.
        if (isOpen) {
            if (focus) {
                inputField.requestFocus()
            }
            return
        }

        isOpen = true
        if (focus) {
            inputField.requestFocus()
        }
        updateIcons()
        searchBoxListener?.onSearchOpened(this)
    }

    fun closeSearch() {
        // Returns early when closed, so onSearchClosed fires at most once per open.
        if (!isOpen) {
            return
        }
        isOpen = false
        // Clearing the text fires onSearchChanged before onSearchClosed.
        searchText = ""
        unFocusSearch()
        searchBoxListener?.onSearchClosed(this)

    }

    fun unFocusSearch() {
        // clearFocus triggers onInputFocusChanged(false), which sets isActive to false.
        inputField.clearFocus()
        clearLists()
        closeKeyboard()
        updateIcons()
    }

    fun clearSearch() {
        // The bar stays open and focused; the listener sees onSearchChanged, then onSearchCleared.
        searchText = ""
        clearLists()
        searchBoxListener?.onSearchCleared(this)
    }

    fun clearLists() {
        buttons = null
        suggestions = null
        autocompletes = null
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Fires on every edit, whether typed or set through searchText.
        searchBoxListener?.onSearchChanged(this)
    }

    override fun afterTextChanged(s: Editable) {
        updateIcons()
    }

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the search action is consumed; returning false for any other action leaves it to
        // the default handling.
        when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                onSearchSubmit()
                return true
            }
        }
        return false
    }

    private fun updateIcons() {
        // Click handlers are reassigned on every call so they always match the icon shown. When
        // closed, the left button submits the current text instead of opening the bar.
        if (buttonLeft.visibility != View.VISIBLE) {
            buttonLeft.visibility = View.VISIBLE
        }
        if (isOpen) {
            buttonLeft.setImageResource(R.drawable.ic_arrow_back_36dp_dark)
            buttonLeft.setOnClickListener { onBackClicked() }
        } else {
            buttonLeft.setImageResource(R.drawable.ic_search_36dp_dark)
            buttonLeft.setOnClickListener { onSearchSubmit() }
        }

        if(isLoading) {
            progressBar.visibility = View.VISIBLE
            buttonRight.visibility = View.INVISIBLE
        } else {
            // With empty text the right button offers voice input, otherwise it clears the text.
            if(searchText.isEmpty()) {
                progressBar.visibility = View.INVISIBLE
                buttonRight.visibility = View.VISIBLE
                buttonRight.setImageResource(R.drawable.ic_mic_36dp_dark)
                buttonRight.setOnClickListener { onMicrophoneClicked() }
            } else {
                progressBar.visibility = View.INVISIBLE
                buttonRight.visibility = View.VISIBLE
                buttonRight.setImageResource(R.drawable.ic_clear_36dp_dark)
                buttonRight.setOnClickListener { onClearClicked() }
            }
        }
    }

    // LISTS
    private fun updateList(list: ViewGroup, items: Collection<ListItem.Data>?, accentColor: Boolean = false) {
        // Old item views are dropped and new ones created on every update; none are reused.
        recycleListItems(list)
        // The list stays INVISIBLE unless at least one item was added, so null and empty input
        // look the same.
        list.visibility = View.INVISIBLE
        items?.forEach { data ->
            list.addView(createListItem(data, accentColor))
        }
        items?.let {
            if (it.size > 0) {
                list.visibility = View.VISIBLE
            }
        }
        // The divider follows only the autocomplete list.
        if (list == autocompleteList) {
            divider.visibility = list.visibility
        }
    }

    private fun createListItem(data: ListItem.Data, accentColor: Boolean): ListItem {
        val item = ListItem(context)
        if (accentColor) {
            item.textView.setTextColor(ContextCompat.getColor(context, R.color.accent_alt))
        } else {
            item.textView.setTextColor(ContextCompat.getColor(context, R.color.text_color_alternate))
        }
        item.data = data
        return item
    }

    private fun recycleListItems(list: ViewGroup) = list.removeAllViews()

    // VOICE INPUT
    private fun startVoiceRecognition() {
        // Does nothing when no recognizer is installed or the context is not one of the host types
        // below.
        if (!isVoiceEnabled()) return
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                context.getString(R.string.search_speak_now))
        val host: Any = context
        // The result arrives in the host's onActivityResult; a context of any other type starts
        // nothing.
        when (host) {
            is Activity -> host.startActivityForResult(intent, voiceRecognitionCode)
            is Fragment -> host.startActivityForResult(intent, voiceRecognitionCode)
            is android.support.v4.app.Fragment -> host.startActivityForResult(intent, voiceRecognitionCode)
        }
    }

    private fun isVoiceEnabled(): Boolean {
        val pm = context.packageManager
        val activities = pm.queryIntentActivities(Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), PackageManager.MATCH_DEFAULT_ONLY)
        val host: Any = context
        return when {
            activities.size == 0 -> false
            host is Activity -> true
            host is Fragment -> true
            host is android.support.v4.app.Fragment -> true
            else -> false
        }
    }
}
