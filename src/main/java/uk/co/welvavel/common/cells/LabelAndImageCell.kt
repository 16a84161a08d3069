/*
 * Adds a tinted square icon on the right of the tick-cell layout. The icon is placed on every
 * layout, and its tint comes from the theme or from setImageColor.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

open class LabelAndImageCell(theme: AppTheme, context: Context) :
    LabelAndTickCell(theme, context) {

    /**
     * Stays 0 until setThemeColors runs and reads the menu text colour from the theme.
     */
    internal var imageColor = 0
    var imageView: ImageView = ImageView(context)

    init {
        imageView.id = Utils.generateViewId()
    }

    override fun setThemeColors() {
        super.setThemeColors()
        imageColor = theme.color(AppTheme.Element.menuText)
    }

    override fun initialize() {
        super.initialize()
        addView(imageView)
        setThemeColors()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Icon size comes from desiredCellHeight, not the measured height. With desiredCellHeight
        // 100, a 400 by 100 cell and horizPadding 16, the icon spans left 334, top 25, right 384
        // and bottom 75.
        val iconSize = desiredCellHeight / 2.0f
        val top = Math.rint(((b - t) - iconSize) / 2.0f.toDouble()).toFloat().toInt()
        val left = Math.rint(((r - l) - horizPadding - iconSize).toDouble())
            .toFloat().toInt()
        val right = Math.rint((left + iconSize).toDouble()).toFloat().toInt()
        val bottom = Math.rint((top + iconSize).toDouble()).toFloat().toInt()
        imageView.layout(left, top, right, bottom)
        // SRC_IN keeps the image's alpha and replaces its colours with imageColor. The tint is
        // applied again on every layout.
        imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN)
    }

    fun setImageColor(imageColor: Int) {
        this.imageColor = imageColor
        // Applies the tint at once instead of waiting for the next layout.
        imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN)
    }

    companion object {
        @JvmField
        val adapterViewTypeId = 100
    }
}
