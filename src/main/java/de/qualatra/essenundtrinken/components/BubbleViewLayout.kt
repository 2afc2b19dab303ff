/*
 * Shows a set of filter items as bubble views, each backed by a body in a physics simulation; the
 * user can drag the bubbles and tap them to toggle selection. updateFilter matches the bubble list
 * to a new filter collection. It shrinks away bubbles whose names are gone, one after another,
 * creates or resizes views for the rest, and rebuilds the selection. Attaching to a window, or
 * becoming visible, starts the sensor listener and the simulation; detaching or hiding stops them.
 * World coordinates map to pixels through width / simulation.worldWidth. A bubble being removed
 * sits in bubblesLeaving until destroyBubble releases its body and view.
 */
package de.qualatra.essenundtrinken.components

import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import com.squareup.picasso.Picasso
import de.qualatra.essenundtrinken.structures.ApiFilter
import org.jbox2d.common.Vec2

class BubbleViewLayout constructor(
    context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    companion object {
        /**
         * Below this SDK level, removed bubbles are destroyed at once and resizes jump straight to
         * the target size without animating.
         */
        val MIN_SDK_FOR_ANIMATION = Build.VERSION_CODES.KITKAT
        /**
         * Only start() checks this level; stop() always calls stopListening.
         */
        val MIN_SDK_FOR_SENSOR = Build.VERSION_CODES.KITKAT
        val TAG = "BubbleViewLayout"
    }

    /**
     * Called only from BubbleClickListener. Exactly one of added and removed holds the tapped
     * identifier; the other is empty.
     */
    interface OnSelectionChangedListener {
        fun onSelectionChanged(selection: Collection<String>,
                               added: Collection<String>,
                               removed: Collection<String>)
    }

    /**
     * Returning false vetoes a tap-toggle. With no listener set, the toggle goes ahead.
     */
    interface OnSelectionWillChangeListener {
        fun onSelectionWillChange(): Boolean
    }

    // region lifecycle methods

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attach and a visibility change can both reach start(), so it may run several times in a
        // row.
        start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            start()
        } else {
            stop()
        }
    }

    private fun start() {
        if (Build.VERSION.SDK_INT >= MIN_SDK_FOR_SENSOR) sensorListener.startListening()
        simulation.startSimulation()
    }

    private fun stop() {
        sensorListener.stopListening()
        simulation.stopSimulation()
    }

    // endregion lifecycle methods

    // region layout

    //
    //   Layouting, measuring and related methods
    //

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measured size is the bounding box of the children's translated right and bottom
        // edges. For example, translationX 120.5 plus measuredWidth 80 gives 200.5, which is
        // truncated to 200.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        var maxWidth = 0
        var maxHeight = 0

        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                val childRight: Float = child.translationX + child.measuredWidth
                val childBottom: Float = child.translationY + child.measuredHeight

                maxWidth = Math.max(maxWidth, childRight.toInt())
                maxHeight = Math.max(maxHeight, childBottom.toInt())
            }
        }

        maxWidth = Math.max(maxWidth, suggestedMinimumWidth)
        maxHeight = Math.max(maxHeight, suggestedMinimumHeight)

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0..count - 1) {
            with(getChildAt(i)) {
                val params: ViewGroup.LayoutParams = layoutParams

                // Every child is laid out at the origin at its LayoutParams size. On-screen
                // position therefore comes only from translationX/Y, which onMeasure also reads.
                layout(0, 0, params.width, params.height)
            }
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        // Defaults to 1x1. Both generateLayoutParams overloads discard their source, so the real
        // size comes from addView(view, w, h).
        return LayoutParams(1, 1)
    }

    override fun generateLayoutParams(source: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return generateDefaultLayoutParams()
    }

    override fun generateLayoutParams(source: AttributeSet): ViewGroup.LayoutParams {
        return generateDefaultLayoutParams()
    }

    override fun checkLayoutParams(params: ViewGroup.LayoutParams): Boolean {
        // Any other LayoutParams type is rejected, so ViewGroup replaces it through
        // generateLayoutParams.
        return params is LayoutParams
    }

    class LayoutParams(w: Int, h: Int) : ViewGroup.LayoutParams(w, h)

    // endregion layout

    // region simulation management

    val bubbles: ArrayList<Bubble> = arrayListOf()
    /**
     * Holds bubbles that are already out of bubbles and are running their shrink animation.
     */
    val bubblesLeaving: ArrayList<Bubble> = arrayListOf()
    private val sensorListener: BubbleSensorListener = BubbleSensorListener(this)
    private val viewRecycler = BubbleViewRecycler(this)
    private val simulation = BubbleSimulation(this)
    var selectionChangedListener: OnSelectionChangedListener? = null
    var selectionWillChangeListener: OnSelectionWillChangeListener? = null

    fun currentScaleFactor(): Float {
        // Pixels per world unit. A width of 1080 with worldWidth 10 gives 108.
        return width / simulation.worldWidth
    }

    fun synchronizeBubbles() {
        val scaleFactor = currentScaleFactor()
        for (bubble in bubbles) {
            // Inactive bubbles are skipped, so a running resize animation controls their size
            // instead.
            bubble.takeIf { bubble.active }?.updateViewBounds(scaleFactor)
        }
    }

    internal fun destroyBubble(bubble: Bubble) {
        // The bubble is deactivated first so that synchronizeBubbles stops updating it. Then its
        // body and view are released, and only after that is it dropped from both lists.
        bubble.active = false
        forgetBubbleBody(bubble)
        forgetBubbleView(bubble)
        synchronized(bubbles) {
            bubbles.remove(bubble)
        }
        synchronized(bubblesLeaving) {
            bubblesLeaving.remove(bubble)
        }
    }

    private fun forgetBubbleBody(bubble: Bubble) {
        val body = bubble.body
        // The field is nulled before the body is destroyed, so a repeated call finds null and
        // destroys nothing twice.
        bubble.body = null
        if (body != null) simulation.destroyBody(body)
    }

    private fun forgetBubbleView(bubble: Bubble) {
        val view = bubble.view
        bubble.view = null
        if (view != null) {
            removeView(view)
            // The detached view goes back to the recycler, and updateBubbleView can later reuse it
            // through getView.
            viewRecycler.recycleView(view)
        }
    }

    inner class DestroyAnimationListener(val bubble: Bubble) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            // Posted to the main looper so the view is removed after the animation callback
            // returns, on the UI thread.
            Handler(context.mainLooper).post { -> destroyBubble(bubble) }
        }

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationStart(animation: Animation?) {}
    }

    private fun destroyBubbleAnimated(bubble: Bubble, delay: Long) {
        bubble.active = false
        // The bubble leaves bubbles right away, so updateFilter's lookups and second pass no
        // longer see it while it shrinks.
        synchronized(bubbles) {
            bubbles.remove(bubble)
        }
        synchronized(bubblesLeaving) {
            if (!bubblesLeaving.contains(bubble))
                bubblesLeaving.add(bubble)
        }
        var view: BubbleView? = bubble.view
        // With no view, a view that is not visible, or an old SDK, the bubble is destroyed
        // immediately without animating.
        if (view == null || view.visibility != View.VISIBLE || Build.VERSION.SDK_INT < MIN_SDK_FOR_ANIMATION) {
            destroyBubble(bubble)
            return
        }
        val anim = BubbleResizeAnimation(this, bubble, view.width, 0)
        anim.interpolator = DecelerateInterpolator()
        anim.duration = 200
        // The delay becomes the start offset, which staggers several removals.
        anim.startOffset = delay
        anim.setAnimationListener(DestroyAnimationListener(bubble))
        view.startAnimation(anim)
    }

    // endregion simulation management

    // region datasource management

    fun updateFilter(filter: Collection<ApiFilter>, selection: Collection<String>?) {
        // The selection is rebuilt from scratch, and any shrink animations left from an earlier
        // update end at once.
        this.selection.clear()
        this.clearLeavingBubbles()

        bubbles.forEach { it.view?.isSelected = false }

        val removedBubbles = bubbles.filter {
            // Names are matched to identifiers case-insensitively.
            !filter.any { f -> f.name.equals(it.identifier, true) }
        }
        // Each removal waits 50 ms per position; the third removed bubble starts shrinking after
        // 100 ms.
        removedBubbles.forEach { destroyBubbleAnimated(it, (removedBubbles.indexOf(it) * 50).toLong()) }
        for (item in filter) {
            // A null selection means no item is selected.
            val isSelected = selection?.any { it.equals(item.name, true) } ?: false
            val bubble = findOrCreateBubble(item.name)
            updateBubbleWithFilter(bubble, item, isSelected)
            if (isSelected) this.selection.add(bubble)
        }
        if (selection == null) return
        // Marks every remaining bubble whose identifier appears in selection. The HashSet ignores
        // bubbles already added in the loop above.
        for (bubble in bubbles) {
            if (selection.any { it.equals(bubble.identifier, true) }) {
                bubble.view?.isSelected = true
                this.selection.add(bubble)
            }
        }
    }

    private fun findOrCreateBubble(name: String): Bubble {
        // A new Bubble gets its identifier later, in updateBubbleWithFilter.
        val bubble = getBubbleWithText(name) ?: Bubble()
        if (!bubbles.contains(bubble))
            bubbles.add(bubble)
        return bubble
    }

    private fun getBubbleWithText(text: String) : Bubble? {
        return bubbles.firstOrNull { text.equals(it.identifier, true) }
    }

    private fun updateBubbleWithFilter(bubble: Bubble, item: ApiFilter, selected: Boolean) : Bubble {
        // A selected bubble keeps its previous score instead of taking the filter's score.
        if (!selected) {
            bubble.score = item.score
        }
        bubble.identifier = item.name
        bubble.text = item.displayName
        bubble.image = item.image
        updateBubbleView(bubble, selected)
        return bubble
    }

    private fun updateBubbleView(bubble: Bubble, selected: Boolean) {
        val view: BubbleView? = bubble.view

        if (view != null) { // update a shown bubble
            view.isSelected = selected
            simulation.createOrUpdateBubbleBody(bubble, selected)
            var startWidth = view.width
            val viewWidth = bubble.viewWidth(currentScaleFactor())
            // Removing and re-adding the view applies the new size as fresh LayoutParams. The
            // animation then grows or shrinks the view from its old width.
            removeView(view)
            addView(view, viewWidth, viewWidth)
            startResizeAnimation(bubble, view, startWidth, viewWidth)
        } else if (!bubble.transparent) { // create a bubble
            val newView = viewRecycler.getView()
            newView.tag = bubble
            newView.mainLayout.setOnTouchListener(BubbleTouchListener(bubble))
            newView.mainLayout.setOnClickListener(BubbleClickListener(bubble))
            newView.textView.text = bubble.text
            newView.isSelected = selected

            bubble.view = newView
            simulation.createOrUpdateBubbleBody(bubble, selected)
            val viewWidth = bubble.viewWidth(currentScaleFactor())
            // A recycled view may still have this layout as its parent, and addView throws
            // IllegalStateException for a view that already has a parent.
            if (indexOfChild(newView) >= 0) {
                removeView(newView)
            }
            addView(newView, viewWidth, viewWidth)
            bubble.updateViewBounds(currentScaleFactor())
            startResizeAnimation(bubble, newView, 0, viewWidth)
        }
    }

    inner class ResizeAnimationListener(val bubble: Bubble) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            Handler(context.mainLooper).post { ->
                bubble.active = true
            }
        }

        override fun onAnimationRepeat(animation: Animation?) {

        }

        override fun onAnimationStart(animation: Animation?) {

        }
    }

    private fun startResizeAnimation(bubble: Bubble, view: BubbleView, startSize: Int, targetSize: Int) {
        // The bubble stays active when no animation runs (old SDK or unchanged size). Otherwise it
        // is deactivated until ResizeAnimationListener re-enables it.
        bubble.active = true
        view.textView.apply {
            this.textSize = bubble.fontSize

        }
        // A non-blank image hides the text. INVISIBLE keeps the text's layout space, unlike GONE.
        if (!bubble.image.isBlank()) {
            view.textView.visibility = View.INVISIBLE
            view.imageView.visibility = View.VISIBLE
            loadImageForBubble(bubble)
        } else {
            view.textView.visibility = View.VISIBLE
            view.imageView.visibility = View.INVISIBLE
        }

        if (Build.VERSION.SDK_INT < MIN_SDK_FOR_ANIMATION) return
        // For example, a shown bubble whose width is unchanged gets no animation.
        if (startSize == targetSize) return
        bubble.active = false
        val anim = BubbleResizeAnimation(this, bubble, startSize, targetSize)
        anim.duration = 200
        anim.setAnimationListener(ResizeAnimationListener(bubble))
        view.startAnimation(anim)
    }

    private fun loadImageForBubble(bubble: Bubble) {
        Picasso.with(context)
                .load(bubble.image)
                .into(bubble.view!!.imageView)
    }

    private fun getTouchPositionInWorld(event: MotionEvent): Vec2 {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        val factor: Float = currentScaleFactor()
        // Converts a raw screen touch into world units. With rawX 540, the view's left edge at 0
        // and a factor of 108, posX is 5.0.
        val posX: Float = (event.rawX - loc[0]) / factor
        val posY: Float = (event.rawY - loc[1]) / factor
        return Vec2(posX, posY)
    }

    // endregion datasource managements

    // region lists management

    fun clearLeavingBubbles() {
        // Iterates over a copy because destroyBubble removes items from this same list.
        bubblesLeaving.toList().forEach { destroyBubble(it) }
    }

    fun clear() {
        clearLeavingBubbles()
        // Iterates over a copy for the same reason: destroyBubble removes from bubbles.
        bubbles.toTypedArray().asList().forEach { destroyBubble(it) }
    }

    // endregion lists management

    // region selection management
    private val selection: HashSet<Bubble> = HashSet()

    inner class BubbleClickListener(val bubble: Bubble) : OnClickListener {
        override fun onClick(v: View) {
            // With no listener set, the toggle proceeds.
            if (selectionWillChangeListener?.onSelectionWillChange() ?: true) {
                var added: List<String> = emptyList()
                var removed: List<String> = emptyList()
                if (selection.contains(bubble)) {
                    selection.remove(bubble)
                    bubble.view?.isSelected = false
                    removed = arrayListOf(bubble.identifier)
                } else {
                    selection.add(bubble)
                    bubble.view?.isSelected = true
                    added = arrayListOf(bubble.identifier)
                }
                val listener = selectionChangedListener
                // Passes a snapshot list of the identifiers in the whole selection after the
                // toggle.
                listener?.onSelectionChanged(selection = selection.map { bubble -> bubble.identifier },
                        added = added,
                        removed = removed)
            }
        }
    }

    // endregion selection management

    // region touch events
    inner class BubbleTouchListener(val bubble: Bubble) : OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            // A bubble without a body ignores touches.
            if (bubble.body == null) return false

            val touch = getTouchPositionInWorld(event)

            val joint = simulation.getMouseJoint()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The offset between the finger and the body's position is stored, so the drag
                    // target is touch minus offset and the body does not jump to the finger.
                    bubble.touchOffset = touch.sub(bubble.body!!.position)
                    // At most one mouse joint is in use; any earlier joint is destroyed before a
                    // new one is created.
                    if (joint != null) simulation.destroyJoint(joint)
                    simulation.createMouseJoint(bubble.body!!).setTarget(touch.sub(bubble.touchOffset))
                }
                MotionEvent.ACTION_MOVE -> {
                    // A MOVE without a joint, for example after a CANCEL, is ignored.
                    if (joint != null) joint.setTarget(touch.sub(bubble.touchOffset))
                }
                MotionEvent.ACTION_UP -> {
                    // UP and CANCEL both release the joint, which lets the simulation move the
                    // bubble freely again.
                    if (joint != null) simulation.destroyJoint(joint)
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (joint != null) simulation.destroyJoint(joint)
                }
            }

            // not consumed, so the click listener still receives the event
            return false
        }
    }

    // endregion touch events
}
