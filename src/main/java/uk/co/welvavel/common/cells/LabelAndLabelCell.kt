/*
 * A cell that draws a title on the left and a right-aligned value text, optionally followed by a
 * larger ">" indicator. positionText measures both strings and stores their positions, and onDraw
 * draws them at those positions with the same paint, resizing it for each string.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import uk.co.welvavel.common.AppTheme

open class LabelAndLabelCell(theme: AppTheme, context: Context) : LabelAndTickCell(theme, context) {
    private val comboIndicatorBounds: Rect = Rect()
    private val valueTextBounds: Rect = Rect()
    private var comboIndicatorTextPos = PointF()
    private var valueTextPos = PointF()

    var valueText: String = ""
    var showComboIndicator = true

    override fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {
        super.positionText(l, t, r, b, selectionLeft)

        // Position item value
        val w = r - l
        // The indicator is measured at 1.5 times the title size, matching how onDraw draws it. The
        // size is then restored before the value text is measured.
        textPaint.textSize = titleTextSize * 1.5f
        textPaint.getTextBounds(comboIndicator, 0, 1, comboIndicatorBounds)
        textPaint.textSize = titleTextSize
        textPaint.getTextBounds(valueText, 0, valueText.length, valueTextBounds)

        if (showComboIndicator) {
            // With w 400, horizPadding 16, an indicator 12 wide and a value 60 wide, the indicator
            // starts at x 372 and the value at x 296.
            comboIndicatorTextPos.x =
                w - horizPadding - comboIndicatorBounds.width()
            valueTextPos.x =
                comboIndicatorTextPos.x - horizPadding - valueTextBounds.width()
        } else {
            valueTextPos.x =
                w - horizPadding - valueTextBounds.width()
        }

        comboIndicatorTextPos.y =
            height / 2.0f - comboIndicatorBounds.top - comboIndicatorBounds.height() / 2
        valueTextPos.y = height / 2.0f - valueTextBounds.top - valueTextBounds.height() / 2
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        textPaint.textSize = titleTextSize
        // A manualTitleColor of -1 selects the theme content colour instead.
        textPaint.color = if (manualTitleColor == -1) contentColor else manualTitleColor
        canvas.drawText(valueText, valueTextPos.x, valueTextPos.y, textPaint)

        if (showComboIndicator) {
            textPaint.textSize = titleTextSize * 1.5f
            // The indicator is drawn in the subtitle colour, at the same enlarged size used when
            // it was measured.
            textPaint.color = subTitleColor
            canvas.drawText(
                comboIndicator,
                comboIndicatorTextPos.x,
                comboIndicatorTextPos.y,
                textPaint
            )
        }
    }

    companion object {
        @JvmField
        val adapterViewTypeId = 500
        const val comboIndicator = ">"
    }
}
