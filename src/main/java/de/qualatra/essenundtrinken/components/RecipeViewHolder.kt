/*
 * Binds one ApiRecipe to a recycled list row: title, a time and energy line, an optional date
 * preface, the image and a like toggle. Views and services are looked up lazily on first use and
 * then kept for the life of the holder. The row shows either the full or the small teaser
 * container, chosen by smallVariant. Both the smallVariant setter and setViewModel reapply that
 * choice, so the flag may be set before or after binding. Favourite state lives in the session
 * service, which is read to draw the heart and written when it is tapped.
 */
package de.qualatra.essenundtrinken.components

import android.support.v7.widget.RecyclerView
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fenronia.extensions.map
import com.squareup.picasso.Picasso

import de.qualatra.essenundtrinken.EutApplication
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.extensions.loadImage
import de.qualatra.essenundtrinken.extensions.setVisibleElseGone
import de.qualatra.essenundtrinken.formatters.EnergyFormatter
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.services.EutTrackerService
import de.qualatra.essenundtrinken.structures.ApiRecipe

import java.text.SimpleDateFormat

/**
 * A view controller binding data to an RecipeViewComponent.
 *
 * By default, the full layout is used (see teaserContainer), there is an optional smallTeaserContainer layout
 *  variant.
 */
class RecipeViewHolder(itemView: ViewGroup) :
    RecyclerView.ViewHolder(itemView) {

    // Services
    val eutSession by lazy {
        // The cast throws if the application is not an EutApplication, or if the service map entry
        // is missing or of another type.
        val app = itemView.context.applicationContext as EutApplication
        app.services[EutSessionService.SERVICE_NAME] as EutSessionService
    }


    // View Components

    val mainLayout by lazy { itemView.findViewById(R.id.main_layout) as ViewGroup }

    /** Show the recipe's image. */
    val imageView by lazy { itemView.findViewById(R.id.image_view) as ImageView }

    /** Call to action. */
    val showDetailsButton by lazy { itemView.findViewById(R.id.show_details_button) as TextView }

    val likeButton by lazy { itemView.findViewById(R.id.like_button) as ImageView }

    /** Recipe title. */
    val titleText: TextView by lazy(RecipeViewHolderTitleTextInitializer(itemView))

    /** Recipe description. */
    val descriptionText by lazy { itemView.findViewById(R.id.description_text) as TextView }

    // Layout containers

    val teaserContainer by lazy { itemView.findViewById(R.id.teaser_container) as ViewGroup }

    val smallTeaserContainer by lazy { itemView.findViewById(R.id.small_teaser_container) as ViewGroup }

    // Optional labels

    val prefaceTextView by lazy { itemView.findViewById(R.id.preface_text_view) as TextView }

    val smallTitleTextView by lazy { itemView.findViewById(R.id.small_title_text_view) as TextView }


    /**
     * Setting the flag swaps the containers at once, even before any recipe has been bound.
     */
    var smallVariant: Boolean = false
        set(value) {
            field = value
            updateContainersToMatchVariant()
        }


    fun setViewModel(recipe: ApiRecipe?) {
        // A null recipe leaves every view showing the previously bound recipe.
        if (recipe == null) return

        imageView.visibility = View.VISIBLE

        titleText.text = recipe.title
        smallTitleTextView.text = recipe.title

        // show preparation time and energy in description.

        val time = recipe.readableCookingTime
        val energy = recipe.nutritionalInfo.kcal.map {
            EnergyFormatter(itemView.context.resources).format(it)
        }
        // Missing parts are dropped before joining: time T with energy E gives "T / E", T alone
        // gives "T", and neither gives empty text.
        descriptionText.text = arrayOf(time, energy).filterNotNull().joinToString(" / ")

        // show preface if there's a date.
        val date = recipe.recipeOfDayDate
        if (date != null) {
            // Formats with the default locale's default date style, using a new formatter on each
            // bind.
            val dateFormat = SimpleDateFormat.getDateInstance()
            prefaceTextView.text = dateFormat.format(date)
        }
        // Without a date the old preface text is not cleared, only hidden.
        prefaceTextView.setVisibleElseGone(date != null)

        if (recipe.image_url.isNotEmpty()) {
            setImageByUrl(recipe.image_url)
        } else {
            // A recycled row drops the picture of the recipe bound before, and its pending load.
            Picasso.with(itemView.context).cancelRequest(imageView)
            imageView.setImageDrawable(null)
        }

        // favourite button
        updateLikeButton(recipe)
        // The listener is replaced on every bind, so a recycled row toggles the recipe it now
        // shows.
        likeButton.setOnClickListener {
            onToggleLikeClicked(likeButton, recipe)
            updateLikeButton(recipe)
        }

        updateContainersToMatchVariant()
    }

    /**
     * Exactly one of the two containers is visible at a time, and the button label follows the
     * same flag.
     */
    private fun updateContainersToMatchVariant() {
        teaserContainer.setVisibleElseGone(!smallVariant)
        smallTeaserContainer.setVisibleElseGone(smallVariant)

        if (smallVariant) {
            showDetailsButton.text = itemView.context.getString(R.string.recipe_button_text_show_details_short)
        }
        else {
            showDetailsButton.text = itemView.context.getString(R.string.recipe_button_text_show_details)
        }
    }


    private fun updateLikeButton(recipe: ApiRecipe) {
        val recipeId = recipe.id
        when {
            eutSession.isFavouriteRecipe(recipeId) ->
                likeButton.setImageResource(R.drawable.ic_heart_24dp_red)
            else ->
                likeButton.setImageResource(R.drawable.ic_heart_24dp_light)

        }
    }

    /**
     * setViewModel only ever passes a non-null recipe here.
     */
    private fun onToggleLikeClicked(view: View, recipe: ApiRecipe?) {
        if (recipe == null) return

        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        val recipeId = recipe.id
        when {
            // Tapping a favourite removes it. Otherwise the like is tracked by title and then
            // added, so removals are never tracked.
            eutSession.isFavouriteRecipe(recipeId) -> eutSession.removeFromFavourites(recipeId)
            else -> {
                // The !! throws if the application instance has not been set.
                val tracker = EutApplication.instance!!.services
                        .get(EutTrackerService.SERVICE_NAME)
                        as EutTrackerService

                // FIXME should be tracked elsewhere. components should be as simple
                // as possible...
                tracker.trackActionRecipeLike(recipe.title)

                eutSession.addToFavourites(recipeId)
            }
        }
        // Redraws the heart from the session state that was just changed.
        updateLikeButton(recipe)
    }

    /**
     * Public, so callers can also swap the image directly. The callback adds the placeholder
     * drawable to the load request.
     */
    fun setImageByUrl(url: String) {
        imageView.visibility = View.VISIBLE
        loadImage(itemView.context, url, imageView, { request, _ ->
            request.placeholder(R.drawable.placeholder)
        })
    }
}
