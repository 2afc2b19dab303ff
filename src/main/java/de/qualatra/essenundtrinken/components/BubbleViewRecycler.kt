/*
 * Pools released BubbleViews, handing back the oldest first and creating one only when empty.
 */
package de.qualatra.essenundtrinken.components

class BubbleViewRecycler(val layout: BubbleViewLayout) {

	private val list = ArrayList<BubbleView>()

	fun getView(): BubbleView {
		if (list.size > 0) {
			return list.removeAt(0)
		}
		return BubbleView(layout.context);
	}

	fun recycleView(view: BubbleView) {
		list.add(view)
	}
}
