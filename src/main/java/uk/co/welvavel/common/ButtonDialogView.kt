/*
 * Draws a vertical stack of equal-height tappable rows, each holding a centred title, with lines
 * between them. onLayout splits the height among the titles, sizes one font from the longest
 * title, and stores each row's bounds and text position, which onDraw and onTouchEvent then read.
 * A touch highlights the row it lands on, and lifting on that still-highlighted row stores the
 * row's index in pressedIndex and calls performClick, which reaches the listener set on the view.
 * applyTheme sets the colours and reset clears the touch state between uses.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

class ButtonDialogView : View {

    internal var bounds: Rect = Rect()
    var buttons = ArrayList<Button>()

    /**
     * One row; onLayout fills bounds and textPos, and onTouchEvent drives isPressed.
     */
    inner class Button(title: String) {
        var title: String = ""
        internal var bounds: Rect = Rect()
        internal var textPos: PointF = PointF()
        internal var isPressed = false

        init {
            this@Button.title = title
        }
    }

    internal val padding: Float
    private val textPaint: Paint = Paint()
    private val generalPaint = Paint()
    private var textBounds = Rect()
    /**
     * This is the longest title by character count, not by measured width, and a tie keeps the
     * earlier title; the font size for every row is chosen to fit it.
     */
    private var longestString = ""
    @ColorInt private var drawColor: Int = 0
    @ColorInt private var dimToColor: Int = 0
    @ColorInt private var pressedColor: Int = 0
    /**
     * -1 means no choice; only an ACTION_UP on a highlighted row sets it.
     */
    var pressedIndex: Int  = -1

    private var appTheme: AppTheme

    constructor(theme: AppTheme, context: Context, buttonTitles: ArrayList<String>) : super(context) {
        appTheme = theme
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
        init(buttonTitles)
    }

    protected fun init(buttonTitles: ArrayList<String>) {
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER

        generalPaint.isAntiAlias = true

        // Colours are set here so the paints are ready before the first draw.
        applyTheme()

        var title: String
        val numButtons = buttonTitles.size
        for (i in 0 until numButtons) {
            title = buttonTitles[i]
            buttons.add(Button(title))
            if (title.length > longestString.length)
                longestString = title
        }
    }


    override fun onDraw(canvas: Canvas)
    {
        var button: Button
        for (i in buttons.indices)
        {
            button = buttons[i]

            if (button.isPressed)
            {
                generalPaint.style = Paint.Style.FILL
                generalPaint.color = pressedColor
                canvas.drawRect(button.bounds, generalPaint)
            }
            canvas.drawText(button.title, button.textPos.x, button.textPos.y, textPaint)
            generalPaint.style = Paint.Style.STROKE
            generalPaint.color = drawColor
            // The last row gets no divider because its bottom is the view's bottom edge.
            if (i != buttons.size - 1)
                canvas.drawLine(0f, button.bounds.bottom.toFloat(), bounds.width().toFloat(),
                                button.bounds.bottom.toFloat(), generalPaint)

        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        bounds.set(0, 0, width, height)

        // Integer division happens before the conversion, so a height of 301 with 3 titles gives
        // 100 per row and a text size of about 33.3.
        val buttonHeight = (height / buttons.size).toFloat()
        textPaint.textSize = buttonHeight / 3f
        textPaint.getTextBounds(longestString, 0, longestString.length, textBounds)
        // When the longest title is wider than the width minus the padding on both sides,
        // Utils.sizeFontToFit receives that width and a third of the row height, and the Rect it
        // returns is used for centring.
        if (textBounds.width() > width - padding * 2) {
            textBounds = Utils.sizeFontToFit(textPaint, longestString, width - padding * 2, buttonHeight / 3)
        }

        // button boundaries
        var buttonTop = 0f

        for (i in buttons.indices) {

            val button = buttons[i]
            // Inner edges are rounded from the running float top, and the last row always ends at
            // height, so no pixels are lost; with 301 and 3 rows the bottoms are 100, 200 and 301.
            val intButtonBottom = if (i < buttons.size - 1) Math.rint((buttonTop + buttonHeight).toDouble()).toInt() else height
            button.bounds.set(0, Math.rint(buttonTop.toDouble()).toInt(), width, intButtonBottom)

            button.textPos.x = button.bounds.centerX().toFloat()
            // textBounds.top is negative, so the glyph box is centred on the row; for centerY 50,
            // top -20 and height 24, the baseline is 50 + 20 - 12 = 58.
            button.textPos.y = (button.bounds.centerY() - textBounds.top - textBounds.height() / 2).toFloat()

            buttonTop += buttonHeight
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        val touchX = Math.rint(event.x.toDouble()).toInt()
        val touchY = Math.rint(event.y.toDouble()).toInt()

        // lets see which button the touch is in
        var i = 0
            // This stays at -1 when the touch falls outside every row.
            var touchedButton = -1
        for (button in buttons) {
                if (button.bounds.contains(touchX, touchY)) {
                    touchedButton = i
                    break
                }
                i++
            }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                i = 0
                for (button in buttons) {
                    button.isPressed = i == touchedButton
                    i++
                }
                invalidate()
                return true
            }
            // A move only removes highlights, so sliding off a row cancels it, and sliding back
            // does not restore it.
            MotionEvent.ACTION_MOVE -> {
                i = 0
                for (button in buttons) {
                    if (i != touchedButton) {
                        button.isPressed = false
                    }
                    i++
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                i = 0
                for (button in buttons) {
                    val wasHighlighted = button.isPressed
                    button.isPressed = false
                    // A click needs the finger to lift on the same row that was highlighted at the
                    // down event and kept through any moves.
                    if (i == touchedButton && wasHighlighted) {
                        pressedIndex = touchedButton
                        performClick()
                    }
                    i++
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                for (button in buttons) {
                    button.isPressed = false
                }
                invalidate()
                return true
            }
        }

        // Any other action goes to the default View handling.
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        // The super call sends the click to the listener, and the method reports it as handled
        // whatever that call returns.
        super.performClick()
        return true
    }

    fun applyTheme() {
        textPaint.color = appTheme.color(AppTheme.Element.dialogText)
        drawColor = appTheme.color(AppTheme.Element.menu)
        dimToColor = appTheme.color(AppTheme.Element.dimTo)
        // The pressed fill is the dialog background blended 30% toward the dim colour.
        pressedColor = ColorUtils.blendARGB(appTheme.color(AppTheme.Element.dialogBackground), dimToColor, 0.3f)
    }

    fun reset() {
        for (button in buttons) {
            button.isPressed = false
        }
        pressedIndex = -1
    }
}
