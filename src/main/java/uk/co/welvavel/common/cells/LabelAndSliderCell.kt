/*
 * Adds a SeekBar to the right end of a tick-and-label row and tints it with the theme's menu text
 * colour. The parent's first onMeasure calls initialize, which attaches the slider and reapplies
 * the colours. onLayout lets the parent place the tick and text first. It then sizes the slider to
 * 40% of the cell width, right-aligns it inside the horizontal padding and centres it vertically.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.SeekBar
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

@Suppress("unused")
open class LabelAndSliderCell(theme: AppTheme, context: Context) : LabelAndTickCell(theme, context) {

    var slider = SeekBar(context)
    private var sliderColor: Int = 0

    init {
        slider.id =  Utils.generateViewId()
    }

    override fun setThemeColors() {
        super.setThemeColors()

        sliderColor = theme.color(AppTheme.Element.menuText)
        slider.progressDrawable.setColorFilter(theme.color(AppTheme.Element.menuText), PorterDuff.Mode.SRC_ATOP)
        slider.thumb.setColorFilter(theme.color(AppTheme.Element.menuText), PorterDuff.Mode.SRC_ATOP)
    }

    override fun initialize() {
        super.initialize()

        addView(slider)

        setThemeColors()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val h = b - t
        val w = r - l

        // Slider position
        val sliderWidth = (0.4f * w).toInt()
        slider.measure(
                View.MeasureSpec.makeMeasureSpec(sliderWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
        val sw = slider.measuredWidth
        val sh = slider.measuredHeight

        // position within cell
        val sliderStartLeft = Math.rint((w - horizPadding - sw).toDouble()).toInt()
        val sliderStartTop = Math.rint((h - sh)/2f.toDouble()).toInt()

        slider.layout(sliderStartLeft, sliderStartTop, sliderStartLeft+sw, sliderStartTop+sh)
    }

    companion object {
        const val adapterViewTypeId = 400
    }
}
