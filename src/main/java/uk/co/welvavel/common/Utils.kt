package uk.co.welvavel.common

import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Small helpers shared by the views, dialogs and cells. Static for the Java callers.
 */
object Utils {

    /**
     * A view id that no other generated id uses.
     */
    @JvmStatic
    fun generateViewId(): Int = View.generateViewId()

    /**
     * True when a and b differ by less than tolerance.
     */
    @JvmStatic
    fun closeTo(a: Double, b: Double, tolerance: Double): Boolean = abs(a - b) < tolerance

    @JvmStatic
    fun boundF(value: Float, minValue: Float, maxValue: Float): Float = max(minValue, min(value, maxValue))

    @JvmStatic
    fun boundI(value: Int, minValue: Int, maxValue: Int): Int = max(minValue, min(value, maxValue))

    /**
     * Sets the paint's text size to the largest that keeps the text's bounds within maxWidth by
     * maxHeight, and returns those bounds. A limit far beyond the other (e.g. 1000) leaves the
     * other alone to decide. Empty text leaves the size unchanged.
     */
    @JvmStatic
    fun sizeFontToFit(paint: Paint, text: String, maxWidth: Float, maxHeight: Float): Rect {
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        if (bounds.width() > 0 && bounds.height() > 0) {
            // Bounds grow in proportion to the text size, so one scale brings them to the limit.
            paint.textSize = paint.textSize * min(maxWidth / bounds.width(), maxHeight / bounds.height())
            paint.getTextBounds(text, 0, text.length, bounds)
            // Glyph bounds round to whole pixels, so step down while they still overflow.
            while (paint.textSize > 1f && (bounds.width() > maxWidth || bounds.height() > maxHeight)) {
                paint.textSize = paint.textSize * 0.95f
                paint.getTextBounds(text, 0, text.length, bounds)
            }
        }
        return bounds
    }

    /**
     * Whether the local point (x, y) lies within the view's bounds grown by slop on every side.
     */
    @JvmStatic
    fun pointInView(x: Float, y: Float, slop: Int, left: Int, top: Int, right: Int, bottom: Int): Boolean =
        x >= -slop && y >= -slop && x < (right - left) + slop && y < (bottom - top) + slop

    /**
     * Height of each of numElements elements filling total, with gaps of paddingProportion times
     * the element height between them: 7 elements at 0.3 over 88 px gives 10 px.
     */
    @JvmStatic
    fun elementHeightForNumElementsAndPaddingProportion(numElements: Int, total: Int, paddingProportion: Float): Float =
        total / (numElements + (numElements - 1) * paddingProportion)

    /**
     * Height of each of numElements elements filling total, with fixed gaps between them: 3
     * elements with 20 px gaps over 340 px gives 100 px.
     */
    @JvmStatic
    fun elementHeightForNumElements(numElements: Int, total: Int, gap: Int): Float =
        (total - (numElements - 1) * gap).toFloat() / numElements
}
