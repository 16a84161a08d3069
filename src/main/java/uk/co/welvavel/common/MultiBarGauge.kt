/*
 * Draws a column of seven rounded bars as a level meter, lighting bars from the bottom up in
 * proportion to a normalized value. setValue and setCutoff_normalized store bounded inputs and
 * call updateLitBars, which works out the first lit bar and whether the value is above the cutoff,
 * then invalidates. onLayout sizes one shared bar rectangle, and onDraw moves it down bar by bar
 * and picks a colour for each. updateForState takes the colours from the theme; it runs at
 * construction, on updateTheme and on every press-state change.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.graphics.ColorUtils

internal class MultiBarGauge(
    theme: AppTheme, context: Context
) : PressableViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Support wrapping, exact and undefined modes for completeness.
        val desiredWidth = 100
        val desiredHeight = 100
        val width: Int
        val height: Int
        width = when (widthMode) {
            MeasureSpec.AT_MOST -> Math.min(desiredWidth, widthSize)
            MeasureSpec.EXACTLY -> widthSize
            else -> desiredWidth
        }
        height = when (heightMode) {
            MeasureSpec.AT_MOST -> Math.min(desiredHeight, heightSize)
            MeasureSpec.EXACTLY -> heightSize
            else -> desiredHeight
        }
        heightSize = height
        widthSize = width
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(
        changed: Boolean, l: Int, t: Int, r: Int,
        b: Int
    ) {
        val barHeight = Utils.elementHeightForNumElementsAndPaddingProportion(
            numBars, b - t, paddingProportion
        )
        // Each bar top sits barSpacing below the previous one, so barHeight 10 gives spacing 13
        // and a 3 px gap.
        barSpacing = barHeight + paddingProportion * barHeight
        // Kotlin indexed assignment calls RectF.set(left, top, right, bottom), making one
        // full-width rectangle that onDraw reuses for every bar.
        barRect[0f, 0f, (r - l).toFloat()] = barHeight
    }

    override fun onDraw(canvas: Canvas) {
        // Half the bar height rounds the ends into semicircles.
        val cornerRadius = barRect.height() / 2f
        var nextTopRect = 0f
        for (i in 0 until numBars) {
            barRect.offsetTo(0f, nextTopRect)
            // Bars at or after firstLitBar are lit, using activeColor when live and litColor
            // otherwise.
            if (i >= this.firstLitBar) {
                if (this.isLive) {
                    generalPaint.color = this.activeColor
                } else {
                    generalPaint.color = this.litColor
                }
            } else {
                generalPaint.color = this.emptyColor
            }
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, generalPaint)
            nextTopRect += barSpacing
        }
    }

    override fun onPressedStateChanged() {
        updateForState()
    }

    private fun updateForState() {
        activeColor = theme.color(AppTheme.Element.liveVolume)
        litColor = theme.color(AppTheme.Element.medText)
        // Alpha 102 of 255 makes unlit bars a 40% opacity version of litColor.
        emptyColor = ColorUtils.setAlphaComponent(
            litColor!!, Math.rint(102.0f.toDouble()).toInt()
        )
        dimToColor = theme.color(AppTheme.Element.dimTo)
        // While pressed, every colour is blended 30% toward dimTo.
        if (isUserPressed) {
            // try just fading bars
            activeColor = ColorUtils.blendARGB(activeColor, dimToColor, .3f)
            litColor = ColorUtils.blendARGB(litColor, dimToColor, .3f)
            emptyColor = ColorUtils.blendARGB(emptyColor, dimToColor, .3f)
        }
        invalidate()
    }

    fun setValue(_value_normalized: Float) {
        val vn = Utils.boundF(_value_normalized, 0.0f, 1.0f)
        // Changes within .05 of the stored value, as judged by Utils.closeTo, skip the update and
        // redraw; the stored value starts at -1, below any bounded input.
        if (!Utils.closeTo(val_normalized.toDouble(), vn.toDouble(), .05)) {
            val_normalized = vn
            updateLitBars()
        }
    }

    fun setCutoff_normalized(value_normalized: Float) {
        cutoff_normalized = Utils.boundF(value_normalized, 0.0f, 1.0f)
        updateLitBars()
    }

    internal fun updateLitBars() {
        val numLitBars =
            Math.rint((val_normalized * numBars).toDouble()).toInt()
        firstLitBar = numBars - numLitBars
        isLive = val_normalized > cutoff_normalized
        invalidate()
    }

    fun updateTheme() {
        updateForState()
    }

    private val numBars = 7
    private val paddingProportion = 0.3f
    private val generalPaint: Paint = Paint()
    private val barRect: RectF = RectF()
    private var barSpacing = 0f
    /**
     * 1000 is above any bar index, so nothing is lit until updateLitBars runs.
     */
    private var firstLitBar = 1000
    private var cutoff_normalized = 0.15f
    private var val_normalized = -1.0f
    /**
     * Declared above init, so updateForState can read it during construction.
     */
    private var theme = theme

    private var isLive = false

    private var activeColor = 0
    private var litColor = 0
    private var emptyColor = 0
    private var dimToColor = 0

    init {
        setWillNotDraw(false)
        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.FILL

        updateForState()
    }
}
