package de.qualatra.essenundtrinken.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import de.qualatra.essenundtrinken.EutActivity
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.components.ShareHelper
import de.qualatra.essenundtrinken.extensions.beginDelayedTransition
import de.qualatra.essenundtrinken.extensions.hasInternetConnection
import de.qualatra.essenundtrinken.extensions.loadImage
import de.qualatra.essenundtrinken.extensions.setVisibleElseGone
import de.qualatra.essenundtrinken.formatters.IUnitFormatter
import de.qualatra.essenundtrinken.formatters.WeightFormatter
import de.qualatra.essenundtrinken.structures.ApiRecipe

class RecipeDetailsActivity : EutActivity() {

    companion object {
        val EXTRA_RECIPE_ID = "recipe_id"
        val EXTRA_RECIPE_POSITION = "recipe_position"

        /**
         * The position extra is written only when a position is given. Without it, onCreate reads
         * -1 and turns it into listPosition 0, so onResume falls back to tracking by title.
         */
        fun buildIntent(context: Context, recipeId: Int, position: Int? = null): Intent {
            val intent = Intent(context, RecipeDetailsActivity::class.java)
            intent.putExtra(EXTRA_RECIPE_ID, recipeId)
            if (position != null) {
                intent.putExtra(EXTRA_RECIPE_POSITION, position)
            }
            return intent
        }
    }

    /**
     * Stays -1 until onCreate takes an id from the extra or the link.
     */
    var recipeId: Int = -1
    /**
     * Starts as an empty ApiRecipe so the views can render before any data arrives. onStart keeps
     * the current item when the cache has no entry for recipeId.
     */
    var recipeItem = ApiRecipe()
    var isActive = true
    /**
     * These lookups must first run after setContentView in onCreate. Earlier, findViewById finds
     * nothing and the cast fails.
     */
    val mainLayout by lazy { findViewById(R.id.main_layout) as ViewGroup }
    val imageView by lazy { findViewById(R.id.image_view) as ImageView }
    val authorText by lazy { findViewById(R.id.photo_author_text) as TextView }
    val descriptionText by lazy { findViewById(R.id.description_text) as TextView }
    val tipText by lazy { findViewById(R.id.tip_text) as TextView }
    val tipContainer by lazy { findViewById(R.id.tip_container) as ViewGroup }
    val quantityText by lazy { findViewById(R.id.quantity_text) as TextView }
    val ingredientsContainer by lazy { findViewById(R.id.ingredients_container) as ViewGroup }
    val ingredientsList by lazy { findViewById(R.id.ingredients_list_container) as ViewGroup }
    val nutritionsContainer by lazy { findViewById(R.id.nutritions_container) as ViewGroup }
    val nutritionsList by lazy { findViewById(R.id.nutritions_list_container) as ViewGroup }
    val cookingStepContainer by lazy { findViewById(R.id.cooking_container) as ViewGroup }
    val cookingStepList by lazy { findViewById(R.id.cooking_list_container) as ViewGroup }
    val buyingSwitch by lazy { findViewById(R.id.buying_list_switch) as SwitchCompat }
    val toolBar by lazy { findViewById(R.id.tool_bar) as Toolbar }
    val collapsingToolBar by lazy { findViewById(R.id.collapsing_toolbar) as CollapsingToolbarLayout }
    val likeButton by lazy { findViewById(R.id.like_button) as FloatingActionButton }

    /**
     * The position in the list as 1-based, so any value above 0 means the screen was opened from a
     * list.
     */
    var listPosition = -1

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_recipe_details)

        if (intent.hasExtra(EXTRA_RECIPE_ID)) {
            recipeId = intent.getIntExtra(EXTRA_RECIPE_ID, -1)
            // Example: extra 0 gives listPosition 1, and a missing extra (-1) gives 0.
            listPosition = intent.getIntExtra(EXTRA_RECIPE_POSITION, -1) + 1
        } else {
            intent.dataString?.let {
                // deep links look like eut://rezept/<id>
                val linkedId = if (it.startsWith("eut://rezept/")) it.replace("eut://rezept/", "").toIntOrNull() else null
                if (linkedId != null) {
                    recipeId = linkedId
                    listPosition = -1
                } else {
                    finish()
                }
            } ?: finish()
        }

        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Both views stay hidden for 1000 ms and then appear with a transition. The like icon is
        // refreshed again at that moment so it matches the current favourites.
        authorText.visibility = View.INVISIBLE
        likeButton.visibility = View.INVISIBLE
        likeButton.postDelayed({
            beginDelayedTransition(mainLayout)
            authorText.visibility = View.VISIBLE
            likeButton.visibility = View.VISIBLE
            updateLikeButton()
        }, 1000)

        likeButton.setOnClickListener { onToggleLikeClicked(it) }

        // Also fires when updateBuyingListSwitch sets isChecked to what the list holds; that
        // changes nothing.
        buyingSwitch.setOnCheckedChangeListener { compoundButton, value ->
            if (value != eutSession.isInBuyingList(recipeItem.id)) onBuyingListToggle(value)
        }
    }

    override fun onResume() {
        super.onResume()

        // listPosition is 0 or -1 when there was no position extra or the screen came from a link.
        // In that case only the title is tracked, and onResume runs before the fetch in onStart
        // can fill it in.
        if (listPosition > 0) {
            eutTracker.trackScreen_RecipeDetails(listPosition)
            eutTracker.trackNavActionRecipe(listPosition)
        } else {
            eutTracker.trackScreen_RecipeDetails()
            eutTracker.trackNavActionRecipe(recipeItem.title)
        }
    }

    override fun onStart() {
        super.onStart()
        isActive = true
        // Looks the recipe up in the session cache by id. A miss keeps the previous item, so a
        // restart never blanks the screen.
        recipeItem = eutSession.recipes[recipeId] ?: recipeItem
        updateViews()
        updateImage()

        // The callback can arrive after onStop, which is why isActive is checked. A null result
        // leaves the cached copy on screen.
        if (hasInternetConnection(this)) {
            eutSession.getRecipe(recipeId) {
                if (it != null && isActive) {
                    recipeItem = it
                    updateViews()
                    updateImage()
                    mainLayout.invalidate()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        isActive = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.share_button) {
            onShareClicked()
            return true
        }
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onBuyingListToggle(value: Boolean) {
        if (value) {
            eutTracker.trackActionOnBuyingList(recipeItem.title)
            eutSession.addToBuyingList(recipeItem.id)
        } else {
            eutSession.removeFromBuyingList(recipeItem.id)
        }
    }

    fun updateViews() {
        toolBar.title = recipeItem.title
        collapsingToolBar.title = recipeItem.title

        // The description line shows the readable cooking time, not a free-text description.
        descriptionText.setTextAndDisplay(recipeItem.readableCookingTime)
        authorText.setTextAndDisplay(recipeItem.photoAuthor)
        quantityText.setTextAndDisplay(recipeItem.quantityText)
        tipText.setTextAndDisplay(recipeItem.tips)
        // The whole tip section follows tipText, so blank tips hide the container too.
        tipContainer.visibility = tipText.visibility

        updateIngredients()
        updateNutritions()
        updateCookingSteps()
        updateLikeButton()
        updateBuyingListSwitch()
    }

    private fun TextView.setTextAndDisplay(text: String?) {
        this.text = text
        // The literal text "null" is treated as empty as well, so a field that reads "null" is
        // hidden rather than shown.
        this.visibility = if (text.isNullOrBlank() || text == "null") View.GONE else View.VISIBLE
    }

    /**
     * The image view is made visible even when the URL is empty. No load happens then, and the
     * view keeps whatever it already showed.
     */
    private fun updateImage() {
        imageView.visibility = View.VISIBLE
        if (recipeItem.image_url.isEmpty()) return

        loadImage(this, recipeItem.image_url, imageView, PlaceholderTransform)
    }

    private fun updateCookingSteps() {
        // updateViews runs once for the cached copy and again after the fetch. Clearing first
        // stops rows from being added twice.
        cookingStepList.removeAllViews()
        val inflater = layoutInflater
        val steps = recipeItem.instructions
        steps.forEachIndexed { i, step ->
            val view = inflater.inflate(R.layout.recipe_cooking_step_item, cookingStepList, false)
            val numberText = view.findViewById(R.id.number_text) as TextView
            // Steps are numbered from 1, so index 0 shows "1.".
            numberText.text = "${i + 1}."
            val descriptionText = view.findViewById(R.id.description_text) as TextView
            descriptionText.text = step
            cookingStepList.addView(view)
        }

        if (steps.isEmpty()) {
            cookingStepContainer.visibility = View.GONE
        } else {
            cookingStepContainer.visibility = View.VISIBLE
        }
    }

    private fun updateIngredients() {
        ingredientsList.removeAllViews()
        val inflater = layoutInflater
        val ingredientLists = recipeItem.ingredientGroups

        var ingredientCount = 0
        // Groups with no items get neither a header nor a list view.
        ingredientLists.filter { it.items.isNotEmpty() }
                .forEach { currentGroup ->
                    val listView = inflater.inflate(R.layout.recipe_ingredient_list, ingredientsList, false) as ViewGroup
                    val titleText = listView.findViewById(R.id.ingredient_list_title) as TextView
                    titleText.visibility = View.VISIBLE
                    titleText.text = currentGroup.name
                    // Groups with a blank name show their items without a title.
                    if (currentGroup.name.isBlank()) {
                        titleText.visibility = View.GONE
                    }
                    ingredientsList.addView(listView)

                    val container = listView.findViewById(R.id.ingredient_list_container) as ViewGroup

                    currentGroup.items
                            .forEach {
                                val itemView = inflater.inflate(R.layout.recipe_ingredient_list_item, container, false)
                                val quantity = itemView.findViewById(R.id.left_text) as TextView
                                quantity.text = it.quantity
                                val name = itemView.findViewById(R.id.right_text) as TextView
                                name.text = it.name

                                // Only the final item of the final shown group loses its divider.
                                if (currentGroup.items.last() == it && ingredientLists.last { it.items.isNotEmpty() } == currentGroup) {
                                    val divider = itemView.findViewById<View>(R.id.divider)
                                    divider.visibility = View.GONE
                                }
                                container.addView(itemView)
                                ++ingredientCount
                            }
                }

        // ingredientCount counts item rows, not groups. The section is hidden when no row was
        // added.
        ingredientsContainer.setVisibleElseGone(ingredientCount > 0)
    }

    private fun updateNutritions() {
        nutritionsList.removeAllViews()
        val inflater = layoutInflater
        // Reuses the ingredient list layout as a single untitled group for the nutrition rows.
        val view = inflater.inflate(R.layout.recipe_ingredient_list, nutritionsList, false) as ViewGroup

        val titleText = view.findViewById(R.id.ingredient_list_title) as TextView
        titleText.visibility = View.GONE
        nutritionsList.addView(view)

        val container = view.findViewById(R.id.ingredient_list_container) as ViewGroup

        // declare a helper-function to add one line for each nutritional value
        val addNutritionRow = IngredientRowFactory(inflater, container)

        val nutritionalInfo = recipeItem.nutritionalInfo
        with(WeightFormatter(resources)) {
            // Each call gives back the row view or null, and the nulls are dropped. kcal uses
            // SimpleFormatter, while the gram values use this WeightFormatter.
            val lines = listOf(
                    addNutritionRow(getString(R.string.kcal_unit), nutritionalInfo.kcal, IUnitFormatter.SimpleFormatter()),
                    addNutritionRow(getString(R.string.carbohydrates), nutritionalInfo.carbohydratesGrams, this),
                    addNutritionRow(getString(R.string.protein), nutritionalInfo.proteinGrams, this),
                    addNutritionRow(getString(R.string.fat), nutritionalInfo.fatGrams, this)
            ).filterNotNull()

            // The last remaining row drops its divider, the same way the last ingredient does.
            lines.lastOrNull()?.findViewById<View>(R.id.divider)?.visibility = View.GONE

            nutritionsContainer.setVisibleElseGone(lines.isNotEmpty())
        }
    }

    private fun onToggleLikeClicked(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

        val recipeId = recipeItem.id
        // Checks the current favourites state and flips it. Only adding a like is tracked.
        if (eutSession.favourites.list.contains(recipeId)) {
            eutSession.removeFromFavourites(recipeId)
        } else {
            eutTracker.trackActionRecipeLike(recipeItem.title)
            eutSession.addToFavourites(recipeId)
        }

        updateLikeButton()
    }

    private fun updateLikeButton() {
        val recipeId = recipeItem.id
        if (eutSession.favourites.list.contains(recipeId)) {
            likeButton.setImageResource(R.drawable.ic_heart_36dp_red)
        } else {
            likeButton.setImageResource(R.drawable.ic_heart_36dp_light)
        }
    }

    private fun updateBuyingListSwitch() {
        val recipeId = recipeItem.id
        // Setting isChecked fires the listener from onCreate. That listener compares the value
        // with isInBuyingList, so this sync does not write back to the list.
        val isOnList = eutSession.buyingMarks.list.contains(recipeId)
        buyingSwitch.isChecked = isOnList
    }

    private fun onShareClicked() {
        val shareText = recipeItem.recipeShareText(this)
        // The callback gets the chosen service and the ready share intent, and it tracks the
        // service before it starts the intent.
        ShareHelper.share(this, "Rezept teilen", "", shareText) { service, shareIntent ->
            eutTracker.trackShareButtonRecipe(service)
            startActivity(shareIntent)
        }
    }
}
