/*
 * Draws a pill-shaped two-segment BASIC/ADVANCED selector and turns touches on its halves into
 * clicks. Measuring and layout both go through calculateForHeight, which sizes the font and corner
 * radius from the height, while onLayout splits the width into one bounds rectangle per segment.
 * updateForState reads theme colours into fields and dims them while a segment is held, and both
 * draw paths only read those fields. Touch handling keeps each segment's pressed flag, records the
 * released segment in pressedState and then fires performClick; it does not change state itself.
 */
package uk.co.welvavel.pm_android

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

/**
 * View to display a BASIC/ADVANCED mode button pair
 * Panel mode button
 */
class ModeButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(
    context, attrs, defStyleAttr
) {
    // Padding between segments
    internal val padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics))
    /**
     * One density-independent pixel rounded to whole pixels; used as the stroke width, as the
     * inset that keeps strokes inside the view, and as the gap between the two segments.
     */
    internal val lineWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics))

    /// What are our different states?
    @Suppress("unused")
    enum class StateSetting {
        basic,
        advanced;

        // Gives the upper-case text that drawLabels paints and that fromString matches, which
        // differs from the lower-case enum constant names.
        override fun toString() : String {
            return when (this) {
                basic -> "BASIC"
                advanced -> "ADVANCED"
            }
        }

        companion object {
            /**
             * Parses by constant name, so it expects "basic" or "advanced"; any name valueOf
             * rejects, such as "BASIC", falls back to basic.
             */
            fun toTuningMode(s : String) : StateSetting {
                return try {
                    valueOf(s)
                } catch (e : Exception) {
                    basic
                }
            }

            /**
             * Matches the upper-case display text from toString, such as "ADVANCED"; anything
             * unmatched, including an empty string, gives basic.
             */
            fun fromString(txt : String) : StateSetting {
                for (iMode in values()) {
                    if (iMode.toString().contentEquals(txt)) {
                        return iMode
                    }
                }
                return basic
            }
        }
    }

    // Per state structure
    inner class StateItem(internal var state : StateSetting) {
        /**
         * Set and cleared by onTouchEvent; while any item has it set, updateForState dims every
         * colour.
         */
        internal var isPressed = false
        /**
         * Filled by updateForState; in the high-contrast theme it differs between the selected and
         * unselected item.
         */
        internal var labelColor : Int = 0
        /**
         * Set by onLayout to this segment's half of the view; used for drawing and for touch
         * hit-testing.
         */
        internal var bounds = RectF()
        internal var textX : Float = 0f
    }
    // Map of states
    private val stateItems = HashMap<StateSetting, StateItem>()

    /**
     * Colour fields are derived from the theme and pressed state in updateForState and only read
     * by the draw methods.
     */
    internal var mainColor : Int = 0
    internal var selectedColor : Int = 0
    internal var hcMainColor: Int = 0
    internal var labelColor : Int = 0
    internal var dimToColor : Int = 0

    internal var imageSize = 0f
    internal var cornerRadius = 0f
    internal var textY : Float = 0f
    internal var radiusPadding : Float = 0f
    internal var effectiveWidth: Float = 0f

    internal var generalPaint = Paint()
    internal var textPaint = Paint()

    /**
     * Outline of the whole control, inset by half a line width so a stroke drawn on it stays
     * inside the view.
     */
    internal var layoutBounds: RectF = RectF()

    // Current state
    var state : StateSetting = StateSetting.basic
        set(value) {
            // Recomputes only on a real change; colours depend on state because the high-contrast
            // label colour follows the selection.
            if (state != value) {
                field = value
                updateForState()
            }
        }

    // Pressed state
    internal var pressedState : StateSetting = StateSetting.basic

    // Items
    internal var basicItem : StateItem
    internal var advancedItem : StateItem
    init {
        // A ViewGroup does not call onDraw by default, so drawing has to be turned on for this
        // view to paint itself.
        setWillNotDraw(false)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER

        generalPaint.isAntiAlias = true
        // Create items
        basicItem = StateItem(StateSetting.basic)
        // Both items must be in the map before updateForState runs, because its loops and
        // stateItems[state] read from it.
        stateItems[StateSetting.basic] = basicItem
        advancedItem = StateItem(StateSetting.advanced)
        stateItems[StateSetting.advanced] = advancedItem

        updateForState()
    }

    // Our preferred size. Default to as small as possible
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec : Int) {
        var result : Int
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Height is either explicit or defaults to quite small
        val defaultHeight = 100
        // The height is settled first because the optimal width comes from it; for example AT_MOST
        // 60 gives 60, and UNSPECIFIED gives 100.
        result = when (heightMode) {
            MeasureSpec.AT_MOST -> Math.min(defaultHeight, heightSize)
            MeasureSpec.EXACTLY -> heightSize
            else -> defaultHeight
        }
        // Sort height
        val height = result

        // Work out calculations for this height
        calculateForHeight(height, widthSize)

        // There's a default optimal width
        val optimal = Math.ceil(effectiveWidth.toDouble()).toInt()
        // AT_MOST caps the optimal width at the offered size, and EXACTLY takes the offered size
        // even when it is narrower than the text needs.
        result = when (widthMode) {
            MeasureSpec.AT_MOST -> Math.min(optimal, widthSize)
            MeasureSpec.EXACTLY -> widthSize
            else -> optimal
        }
        setMeasuredDimension(result, height)
    }

    override fun onLayout(changed : Boolean, left : Int, top : Int, right : Int, bottom : Int) {
        // We're only interested in height
        val width = right - left
        val height = bottom - top
        // Recomputed from the final size, since the measured height may not be the height actually
        // given.
        calculateForHeight(height, width)
        val lOffset = lineWidth / 2.0f

        // Single outline rect
        layoutBounds.set(lOffset, lOffset, width.toFloat() - lOffset, height - lineWidth + lOffset)

        // Then blocks for each item
        val middleX = width / 2.0f
        var smallerWidth = middleX - lineWidth
        // Example with width 200 and lineWidth 3: lOffset is 1.5, middleX is 100, so the basic
        // segment spans 1.5 to 98.5.
        stateItems[StateSetting.basic]!!.bounds.set(lOffset, lOffset, smallerWidth + lOffset, height.toFloat() - lineWidth + lOffset)

        smallerWidth = middleX + lOffset
        // With the same numbers the advanced segment spans 101.5 to 198.5, leaving a 3-pixel gap
        // between the segments where a touch hits neither.
        stateItems[StateSetting.advanced]!!.bounds.set(smallerWidth, lOffset, smallerWidth + middleX - lineWidth, height.toFloat() - lineWidth + lOffset)

        for (iItem in stateItems.values) {
            // Labels are centred horizontally because textPaint uses CENTER alignment, so the x
            // position is the middle of each segment.
            iItem.textX = iItem.bounds.centerX()
        }
    }

    // Calculate layout parameters and offsets for the given height
    internal fun calculateForHeight(height: Int, width : Int) {
        imageSize = height.toFloat() / 2.0f
        // A radius of half the height makes the ends of each rounded rectangle fully semicircular.
        cornerRadius  = (height / 2).toFloat()
        radiusPadding = cornerRadius / 2

        // Fit the font to a third of the height
        val textBounds: Rect = Utils.sizeFontToFit(textPaint, "ADVANCED", 10000.0f, height.toFloat() / 3.0f)
        // Places the baseline so the text box is centred vertically. textBounds.top is negative
        // above the baseline. Example: height 90, top -20, text height 22 gives 45 + 20 - 11 = 54.
        textY = ((height / 2) - textBounds.top - textBounds.height() / 2).toFloat()

        // Two corner radii, three widths of the "ADVANCED" text and four paddings; for example
        // radius 50, text width 120 and padding 13 give 50+120+26+120+26+120+50 = 512.
        effectiveWidth = cornerRadius + textBounds.width() + padding * 2 + textBounds.width() + padding * 2 + textBounds.width() + cornerRadius
    }

    override fun onDraw(canvas: Canvas) {
        // Only the Standard theme name selects the filled style; every other value, null included,
        // takes the outline style.
        if (with(BrawTheme.getInstance()) { name } == AppTheme.Name.Standard) {
            drawStandard(canvas)
        } else {
            drawHc(canvas)
        }
    }

    // Draw for the standard theme
    private fun drawStandard(canvas : Canvas) {
        generalPaint.strokeWidth = 0.0f
        generalPaint.style = Paint.Style.FILL
        generalPaint.shader = null
        generalPaint.color = mainColor
        // Fills the whole pill, then draws the selected segment filled and outlined on top of it.
        canvas.drawRoundRect(layoutBounds, cornerRadius, cornerRadius, generalPaint)

        generalPaint.strokeWidth = 0.0f
        generalPaint.style = Paint.Style.FILL
        generalPaint.shader = null
        generalPaint.color = selectedColor
        // Every StateSetting value is a key in stateItems, so this lookup finds an item for both
        // states.
        val selected = stateItems[state]
        if (selected != null) {
            canvas.drawRoundRect(selected.bounds, cornerRadius, cornerRadius, generalPaint)
            generalPaint.strokeWidth = lineWidth.toFloat()
            generalPaint.style = Paint.Style.STROKE
            generalPaint.shader = null
            generalPaint.color = labelColor
            canvas.drawRoundRect(selected.bounds, cornerRadius, cornerRadius, generalPaint)
        }

        //All the labels
        drawLabels(canvas)
    }

    private fun drawLabels(canvas: Canvas) {
        textPaint.color = basicItem.labelColor
        canvas.drawText(basicItem.state.toString(), basicItem.textX, textY, textPaint)
        textPaint.color = advancedItem.labelColor
        canvas.drawText(advancedItem.state.toString(), advancedItem.textX, textY, textPaint)
    }

    // Draw for high contrast theme
    private fun drawHc(canvas : Canvas) {
        // The high-contrast style uses outlines only, with no fills, and the same colour for the
        // pill and the selection.
        generalPaint.strokeWidth = lineWidth.toFloat()
        generalPaint.style = Paint.Style.STROKE
        generalPaint.shader = null
        generalPaint.color = hcMainColor
        canvas.drawRoundRect(layoutBounds, cornerRadius, cornerRadius, generalPaint)

        // Then outline the selection
        val selected = stateItems[state]
        if (selected != null) {
            generalPaint.strokeWidth = lineWidth.toFloat()
            generalPaint.style = Paint.Style.STROKE
            generalPaint.shader = null
            generalPaint.color = hcMainColor
            canvas.drawRoundRect(selected.bounds, cornerRadius, cornerRadius, generalPaint)
        }
        //All the labels
        drawLabels(canvas)
    }


    // Update for state
    private fun updateForState() {
        // dimTo is the colour every other colour is blended toward while a segment is held.
        dimToColor = BrawTheme.getInstance().color(AppTheme.Element.dimTo)

        // A null theme name is treated as Standard here.
        when (with(BrawTheme.getInstance()) { name } ?: AppTheme.Name.Standard) {
            AppTheme.Name.Standard -> {
                mainColor = BrawTheme.getInstance().color(AppTheme.Element.menu)
                selectedColor = BrawTheme.getInstance().color(AppTheme.Element.modeButtonSelected)
                labelColor = BrawTheme.getInstance().color(AppTheme.Element.medText)
                for (iItem in stateItems.values) {
                    iItem.labelColor = labelColor
                }
                hcMainColor = BrawTheme.getInstance().color(AppTheme.Element.medText)
            }
            AppTheme.Name.HighContrast -> {
                val selectedItem = stateItems[state]
                labelColor = BrawTheme.getInstance().color(AppTheme.Element.darkText)
                for (iItem in stateItems.values) {
                    if (iItem == selectedItem) {
                        // The selected segment's label gets the medium text colour and the other
                        // gets the dark text colour, so the label alone marks the selection in
                        // this theme.
                        iItem.labelColor = BrawTheme.getInstance().color(AppTheme.Element.medText)
                    } else {
                        iItem.labelColor = BrawTheme.getInstance().color(AppTheme.Element.darkText)
                    }
                }
                mainColor = BrawTheme.getInstance().color(AppTheme.Element.menu)
                selectedColor = BrawTheme.getInstance().color(AppTheme.Element.gaugeDarkBackground)
                hcMainColor = BrawTheme.getInstance().color(AppTheme.Element.medText)
            }
        }

        // Any pressed?
        if (stateItems.values.any { it.isPressed }) {
            // Blends 30% of the way toward dimTo; a blend factor of 0 would leave the colour
            // unchanged and 1 would give dimTo.
            mainColor = ColorUtils.blendARGB(mainColor, dimToColor, 0.3f)
            selectedColor = ColorUtils.blendARGB(selectedColor, dimToColor, 0.3f)
            for (iItem in stateItems.values) {
                iItem.labelColor = ColorUtils.blendARGB(iItem.labelColor, dimToColor, 0.3f)
            }
            hcMainColor = ColorUtils.blendARGB(hcMainColor, dimToColor, 0.3f)
        }
        invalidate()
    }

    // Update for theme change
    internal fun updateTheme() {
        updateForState()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Position
        val x = Math.round(event.x)
        // Coordinates are rounded to whole pixels before hit-testing against the float bounds.
        val y = Math.round(event.y)

        // Force to one it's in
        var intersector: StateItem? = null
        // The first item whose bounds contain the point wins; in the gap between segments or
        // outside both, intersector stays null.
        for (iItem in stateItems.values) {
            if (iItem.bounds.contains(x.toFloat(), y.toFloat())) {
                intersector = iItem
                break
            }
        }

        // Deal with press state
        when (event.action) {
            // A press marks only the segment under the finger, so a press in the gap marks none.
            MotionEvent.ACTION_DOWN -> {
                for (iItem in stateItems.values) {
                    if (iItem == intersector) {
                        iItem.isPressed = true
                    } else {
                        iItem.isPressed = false
                    }
                }
                invalidate()
                updateForState()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                for (iItem in stateItems.values) {
                    iItem.isPressed = false
                }
                invalidate()
                updateForState()
                return true
            }
            // Moving can only release a segment, never press a new one; sliding from basic onto
            // advanced clears basic and leaves both unpressed.
            MotionEvent.ACTION_MOVE -> {
                for (iItem in stateItems.values) {
                    if (iItem != intersector) {
                        iItem.isPressed = false
                    }
                }
                invalidate()
                updateForState()
                return true
            }
            // A click fires only when the finger lifts over the same segment it pressed, so after
            // that slide nothing fires; pressedState holds the segment released on.
            MotionEvent.ACTION_UP -> {
                for (iItem in stateItems.values) {
                    val wasPressed = iItem.isPressed
                    iItem.isPressed = false
                    if ((iItem == intersector) && wasPressed) {
                        pressedState = iItem.state
                        performClick()
                    }
                }
                invalidate()
                updateForState()
                return true
            }
        }

        // Actions other than these four, such as secondary-pointer events, go to the default
        // handler.
        return super.onTouchEvent(event)
    }

    // Fire the click listeners
    override fun performClick(): Boolean {
        // Lets the base class run the click listeners and accessibility event, then reports the
        // click as handled whatever the base returned.
        super.performClick()
        return true
    }
}
