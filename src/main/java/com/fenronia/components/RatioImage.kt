/*
 * Sizes an ImageView's free side from its fixed side using a width-to-height ratio. The ratio
 * comes from XML at construction, a numeric attribute first and then a text one parsed by
 * Toolkit.ratioFromString, or, when ratioFromImage is set, from the drawable's intrinsic size at
 * each measure. onMeasure lets ImageView measure first, then overrides one dimension depending on
 * which measure spec is exact.
 */
package com.fenronia.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import de.qualatra.essenundtrinken.R

class RatioImage(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    /**
     * Width divided by height; 1 keeps the view square.
     */
    var ratio: Float = 1f
    var ratioFromImage = false

    init {
        attrs?.apply {
            applyAttributes(context, this)
        }
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.Ratio).apply {
            val ratioText = this.getString(R.styleable.Ratio_ratioText)
            val ratioNumber = this.getFloat(R.styleable.Ratio_ratio, 0f)
            this@RatioImage.ratioFromImage = this.getBoolean(R.styleable.Ratio_ratioFromImage, this@RatioImage.ratioFromImage)
            // Every value is read before recycling, since the array must not be used afterwards.
            this.recycle()

            this@RatioImage.ratio = when {
                // A positive number wins over text; text that fails to parse keeps the current
                // ratio.
                ratioNumber > 0 -> ratioNumber
                ratioText != null && ratioText.isNotBlank() -> Toolkit.ratioFromString(ratioText) ?: this@RatioImage.ratio
                else -> this@RatioImage.ratio
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val measuredWidth = this.measuredWidth
        val measuredHeight = this.measuredHeight

        val ratio = when {
            // The positive-height guard avoids dividing by zero or by the -1 a drawable with no
            // intrinsic size reports; otherwise the stored ratio is used.
            this.ratioFromImage && this.drawable != null && this.drawable.intrinsicHeight > 0 -> {
                this.drawable.intrinsicWidth.toFloat() / this.drawable.intrinsicHeight
            }
            else -> {
                this.ratio
            }
        }

        when {
            // When both sides are exact, or neither is (last branch), ImageView's own measurement
            // stands.
            widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY ->
                this.setMeasuredDimension(measuredWidth, measuredHeight)

            // Example: exact width 320 with ratio 16/9 gives height 320 / 1.777 = 180.
            widthMode == View.MeasureSpec.EXACTLY ->
                this.setMeasuredDimension(measuredWidth, (measuredWidth / ratio).toInt())

            // Example: exact height 180 with ratio 16/9 gives width 320.
            heightMode == View.MeasureSpec.EXACTLY ->
                this.setMeasuredDimension((measuredHeight * ratio).toInt(), measuredHeight)

            else ->
                setMeasuredDimension(measuredWidth, measuredHeight)
        }
    }

}
