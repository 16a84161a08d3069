/*
 * Places a ThemedSwitch at the right end of a tick-and-label row. The parent's first onMeasure
 * calls initialize, which attaches the switch. onLayout runs the parent's layout for the tick and
 * text, then measures the switch up to 48dp wide and the cell height. It right-aligns the switch
 * inside the horizontal padding and centres it vertically. resetToDefaults removes the checked
 * listener, so a toggle after a reset calls no earlier listener.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.util.TypedValue
import android.view.View
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.ThemedSwitch
import uk.co.welvavel.common.Utils

@Suppress("unused")
open class LabelAndSwitchCell(theme: AppTheme, context: Context) : LabelAndTickCell(theme, context) {

    var switch: ThemedSwitch
    /**
     * 48dp converted to pixels and rounded, used as an upper bound, so the switch may measure
     * narrower.
     */
    private val switchWidth = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toDouble()).toInt()

    init {
        switch = ThemedSwitch(theme, context)
        switch.id = Utils.generateViewId()
    }

    override fun initialize() {
        super.initialize()

        addView(switch)

        setThemeColors()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val h = b - t

        // Switch position
        switch.measure(
                View.MeasureSpec.makeMeasureSpec(switchWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
        val sw = switch.measuredWidth
        val sh = switch.measuredHeight

        // position within cell
        val switchStartLeft = Math.rint((r-l - horizPadding - sw).toDouble()).toInt()
        // Centres the switch vertically: with h=150 and sh=90, the top is at 30.
        val switchStartTop = Math.rint((h - sh)/2f.toDouble()).toInt()

        switch.layout(switchStartLeft, switchStartTop, switchStartLeft+sw, switchStartTop+sh)
    }

    override fun resetToDefaults() {
        super.resetToDefaults()
        switch.setOnCheckedChangeListener(null)
    }

    companion object {
        const val adapterViewTypeId = 200
    }
}
