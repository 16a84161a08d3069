/*
 * Abstract base for custom-drawn list cells: it gives each cell the theme's selectable background,
 * a highlight colour switched by the HighlightableCell callbacks, and a translucent overlay that
 * covers the cell while it is disabled. Subclasses provide theming and reset through the abstract
 * hooks.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import uk.co.welvavel.common.AppTheme

abstract class BaseCell(
    protected var theme: AppTheme,
    protected var mContext: Context
) : ViewGroup(mContext, null, 0), HighlightableCell {

    /**
     * The hex literal is a Long in Kotlin because it exceeds Int.MAX_VALUE, so toInt() keeps the
     * full ARGB value, alpha byte included.
     */
    var highlightColor = 0xffcccccc.toInt()
    private var isCellEnabled: Boolean = true
    val overlayView: View = View(mContext)

    abstract fun updateTheme()
    abstract fun setThemeColors()
    abstract fun resetToDefaults()

    init {
        setChangeColorOnClick()
        overlayView.setBackgroundColor(0xffffffff.toInt())
        overlayView.alpha = 0.7f
        // Swallow clicks on the overlay so a disabled cell does not react
        overlayView.setOnClickListener { }
    }

    private fun setChangeColorOnClick() {
        val outValue = TypedValue()
        mContext.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        // A non-zero resourceId means the attribute resolved to a drawable; otherwise its raw data
        // is used as a colour.
        if (outValue.resourceId != 0) {
            setBackgroundResource(outValue.resourceId)
        } else {
            setBackgroundColor(outValue.data)
        }
    }

    open fun layoutOverlay(w: Int, h: Int) {
        // Removing the overlay first stops repeated layouts from adding it twice; it is re-added
        // and sized to exactly w by h only while the cell is disabled.
        removeView(overlayView)
        if (!isCellEnabled) {
            addView(overlayView)
            overlayView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
            )
            overlayView.layout(0, 0, w, h)
            if (isCellEnabled)
                overlayView.visibility = View.INVISIBLE
            else
                overlayView.visibility = View.VISIBLE
        }
    }

    override fun onItemClear() {
        // Colour 0 is fully transparent and replaces the selectable background set at
        // construction.
        setBackgroundColor(0)
    }

    override fun onItemHighlighted() {
        setBackgroundColor(highlightColor)
    }

    fun setCellEnabled(isCellEnabled: Boolean) {
        // Only the flag is stored here; the overlay itself changes on the next layoutOverlay call.
        this.isCellEnabled = isCellEnabled
        cellEnabledUpdated()
    }

    open fun cellEnabledUpdated() {}

    fun isCellEnabled(): Boolean {
        return isCellEnabled
    }
}
