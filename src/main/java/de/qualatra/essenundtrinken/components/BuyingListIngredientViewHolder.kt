/*
 * Binds one ingredient row of a buying list to the session's buying-list state. setViewModel shows
 * the ingredient, reads whether it is already on the list, then installs a checkbox listener that
 * adds or removes it and restyles the row. updateState mutes both texts and strikes them through
 * when checked. Tapping either text toggles the checkbox, which goes through the same listener.
 * clear detaches the listener before resetting, so the reset removes nothing from the list.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import de.qualatra.essenundtrinken.EutApplication
import de.qualatra.essenundtrinken.R
import de.qualatra.essenundtrinken.services.EutSessionService
import de.qualatra.essenundtrinken.structures.ApiRecipe

class BuyingListIngredientViewHolder(val itemView: ViewGroup) {
	val context: Context by lazy { itemView.context }
	val checkBox: CheckBox by lazy { itemView.findViewById(R.id.check_box) as CheckBox }
	val nameText: TextView by lazy { itemView.findViewById(R.id.name_text) as TextView }
	val quantityText: TextView by lazy { itemView.findViewById(R.id.quantity_text) as TextView }

	/**
	 * Fetched lazily from the application's service map; the cast fails if the application context
	 * is not an EutApplication.
	 */
	val eutSession: EutSessionService
		by lazy { (itemView.context.applicationContext as EutApplication).services[EutSessionService.SERVICE_NAME] as EutSessionService }

	init {
		nameText.setOnClickListener {
			checkBox.toggle()
		}
		quantityText.setOnClickListener {
			checkBox.toggle()
		}
	}

	fun setViewModel(recipe: ApiRecipe, item: ApiRecipe.Ingredient) {
		nameText.text = item.name
		quantityText.text = item.quantity
		// Detaching first keeps the programmatic isChecked update from writing back to the
		// session.
		checkBox.setOnCheckedChangeListener(null)
		checkBox.isChecked = eutSession.buyingLists.containsIngredient(recipe, item)
		updateState()
		checkBox.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				eutSession.buyingLists.addIngredient(recipe, item)
			} else {
				eutSession.buyingLists.removeIngredient(recipe, item)
			}
			updateState()
		}

	}

	fun updateState() {
		if (checkBox.isChecked) {
			nameText.setTextColor(ContextCompat.getColor(context, R.color.text_color_muted))
			quantityText.setTextColor(ContextCompat.getColor(context, R.color.text_color_muted))
			setStrikeStyle(nameText)
			setStrikeStyle(quantityText)
		} else {
			nameText.setTextColor(ContextCompat.getColor(context, R.color.text_color_title))
			quantityText.setTextColor(ContextCompat.getColor(context, R.color.text_color_alternate))
			unsetStrikeStyle(nameText)
			unsetStrikeStyle(quantityText)
		}
	}


	fun setStrikeStyle(view: TextView) {
		val text = view.text.toString()
		val spannable = SpannableStringBuilder()
		spannable.append(view.text.toString())
		// The span covers the whole plain text, from 0 to its length; converting to a string drops
		// any earlier spans.
		spannable.setSpan(StrikethroughSpan(), 0, text.length, 0);
		view.text = spannable
	}

	fun unsetStrikeStyle(view: TextView) {
		// A plain string replaces the spanned text, which removes the strikethrough.
		view.text = view.text.toString()

	}

	fun clear() {
		checkBox.setOnCheckedChangeListener(null)
		checkBox.isChecked = false
		nameText.text = ""
		quantityText.text = ""
	}
}
