/*
 * A section header cell with header theme colours and a title placed lower than centre, in text
 * sized to a quarter of the cell height.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import uk.co.welvavel.common.AppTheme

class HeaderCell(theme: AppTheme, context: Context) : LabelAndImageCell(theme, context) {
    override fun setThemeColors() {
        super.setThemeColors()
        contentColor = theme.color(AppTheme.Element.headerCellText)
        setBackgroundColor(theme.color(AppTheme.Element.headerCellBackground))
    }

    override fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {
        titleTextPos.x = selectionLeft.toFloat()
        // Centres the title at two thirds of the height. For height 120, the centre falls at y 80,
        // and subtracting bounds.top (negative above the baseline) plus half the text height turns
        // that into a baseline.
        titleTextPos.y =
            (b - t) * 2 / 3.0f - titleTextBounds.top - titleTextBounds.height() / 2
    }

    override fun getTextSize(width: Int, height: Int): Float {
        // For a 120-pixel cell this gives a text size of 30.
        return height / 2.0f * 0.5f
    }

    companion object {
        const val adapterViewTypeId = 300
    }
}
