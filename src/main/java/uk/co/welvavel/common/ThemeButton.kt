package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.widget.ImageView

import androidx.core.graphics.ColorUtils

/**
 * Custom view for a nice rounded button.
 */

class ThemeButton(private var theme:AppTheme, context:Context) : PressableViewGroup(context, null, 0) {
    /**
     * Font shrinking only happens when the laid-out width is within 3 px of this. Left at 0, every
     * width qualifies.
     */
    var fullWidth = 0F
    var lhsTitle:String = ""
    var rhsTitle:String = ""
    /**
     * Changing the selection recolours both halves straight away.
     */
    var lhsSelected = true
        set(value) { field = value; onPressedStateChanged() }
    internal val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, resources.displayMetrics)
    private val imageToTextPadding = padding * 2             // Extra padding between the right edge of the icon and the left edge of the text
    private var textPaint = Paint()
    private var lhsTextPos = PointF()
    private var rhsTextPos = PointF()
    private var borderRect = RectF()
    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, resources.displayMetrics)
    private var generalPaint = Paint()
    private var showText = true
    /**
     * 0 means the size is derived from the image size in onLayout.
     */
    var textSize = 0F             // Can be set externally if required
    var cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, resources.displayMetrics)
    private var textBounds = Rect()
    private var lhsColor = 0
    private var rhsColor = 0
    private var drawColor = 0
    private var dimToColor = 0
    private var centerX = 0F          // Gets set in onLayout
    var lhsImageView: ImageView
    var rhsImageView: ImageView

    init {
        setWillNotDraw(false)

        lhsImageView = ImageView(context)
        addView(lhsImageView)
        rhsImageView = ImageView(context)
        addView(rhsImageView)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth = lineWidth

        updateForState()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        val width: Int
        val height: Int

        // Measure Height
        if (heightMode == View.MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSize
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(100, heightSize)
        } else {
            // Be whatever you want
            height = 100
        }

        // Measure Width
        if (widthMode == View.MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(100, widthSize)
        } else {
            // Be whatever you want
            width = 100
        }

        setMeasuredDimension(width, height)
    }

    /**
     * Each half holds an icon and a title. For example, width 400 and height 90 give a half of 200
     * and an image of min(160, 30) = 30, so text size 15. With 5 px padding, the space for text is
     * 200 - 10 - 10 - 30 = 150.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        val widthHalf = widthF / 2F
        var adjustedTextSize:Float

        centerX = widthHalf

        // Work out the proposed size of the image
        var imageSize = 0.8F*widthHalf       // make imagesize the smaller of 80% of the half button width
        imageSize = Math.min(imageSize, heightF / 3F)                  // and a third of the button height

        // Work out if everything fits with a text size also based on the same proposed image size
        // If it can't fit then hide the title and center the image instead
        val availableSpaceForText = widthHalf - (padding * 2F) - imageToTextPadding - imageSize

        // Fixed size calcs assuming the widest text on left or right is 'normal' sized
        adjustedTextSize = imageSize / 2F
        textPaint.textSize = adjustedTextSize
        if (textSize != 0f) adjustedTextSize = textSize
        textPaint.textSize = adjustedTextSize
        // Both titles are measured at one size and the wider one is kept, so both halves use the
        // same offsets and stay aligned.
        textPaint.getTextBounds(lhsTitle, 0, lhsTitle.length, textBounds)
        var widthCheck = textBounds.width()
        var widestTitle = lhsTitle
        textPaint.getTextBounds(rhsTitle, 0, rhsTitle.length, textBounds)
        if (textBounds.width() > widthCheck) {
            widthCheck = textBounds.width()
            widestTitle = rhsTitle
        }

        // Only shrink the font when the button is at full width and the text doesn't fit
        if (widthF > fullWidth-3 && widthCheck > availableSpaceForText) {
            // The returned bounds replace textBounds.
            textBounds = Utils.sizeFontToFit(textPaint, widestTitle, availableSpaceForText, 1000F)
            widthCheck = textBounds.width()
        }

        // Re-measured with textPaint's current size so positioning uses the paint that draws the
        // text.
        textPaint.getTextBounds(widestTitle, 0, widestTitle.length, textBounds)

        // Centres of the left and right halves
        val lhsCenterX = (widthF / 4)
        val rhsCenterX = (width * 3 / 4F)
        val imageTop = Math.rint(((heightF - imageSize) / 2F).toDouble()).toFloat().toInt()

        // If the title still doesn't fit after any shrinking, both titles are hidden and each icon
        // is centred in its half.
        if (widthCheck > availableSpaceForText) {
            // Title text isn't going to fit into the available space so hide it
            // and work out the dimensions for a centered icon on each side
            showText = false
            var imageLeft = Math.rint((lhsCenterX - (imageSize / 2F)).toDouble()).toFloat().toInt()
            var imageRight = Math.rint((imageLeft+imageSize).toDouble()).toFloat().toInt()
            lhsImageView.layout(imageLeft, imageTop, imageRight, Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())

            imageLeft = Math.rint((rhsCenterX - (imageSize / 2F)).toDouble()).toFloat().toInt()
            imageRight = Math.rint((imageLeft+imageSize).toDouble()).toFloat().toInt()
            rhsImageView.layout(imageLeft, imageTop, imageRight, Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())
        } else {
            showText = true

            // Both lhs and rhs use the same left hand aligned padding
            val lhsImageLeft = lhsCenterX - ((imageToTextPadding+imageSize+textBounds.width().toFloat()) / 2f)
            var imageLeft = Math.rint(lhsImageLeft.toDouble()).toFloat().toInt()
            lhsImageView.layout(imageLeft, imageTop, Math.rint((imageLeft+imageSize).toDouble()).toFloat().toInt(), Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())
            lhsTextPos.x = lhsImageLeft+imageToTextPadding+imageSize
            // textBounds.height() / 2 is integer division, so odd heights round down by half a
            // pixel.
            lhsTextPos.y = heightF/2F - textBounds.top.toFloat() - (textBounds.height() / 2)

            val rhsImageLeft = rhsCenterX - ((imageToTextPadding+imageSize+textBounds.width().toFloat()) / 2f)
            imageLeft = Math.rint(rhsImageLeft.toDouble()).toFloat().toInt()
            rhsImageView.layout(imageLeft, imageTop, Math.rint((imageLeft+imageSize).toDouble()).toFloat().toInt(), Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())
            rhsTextPos.x = rhsImageLeft+imageToTextPadding+imageSize
            rhsTextPos.y = lhsTextPos.y
        }

        var offset = lineWidth / 2F
        borderRect.set(offset, offset, widthF - lineWidth, heightF - lineWidth)
    }

    /**
     * Both titles share one paint, so the colour is set before each draw.
     */
    override fun onDraw(canvas: Canvas) {
        // Text is always in the matching color unless its not visible
        if (showText) {
            textPaint.color = lhsColor
            canvas.drawText(lhsTitle, lhsTextPos.x, lhsTextPos.y, textPaint)
            textPaint.color = rhsColor
            canvas.drawText(rhsTitle, rhsTextPos.x, rhsTextPos.y, textPaint)
        }

        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, generalPaint)
        // The divider runs between the two halves, from border top to border bottom.
        canvas.drawLine(centerX, borderRect.top, centerX, borderRect.bottom, generalPaint)
    }

    override fun onPressedStateChanged() {
        updateForState()
    }

    // The disabled state isn't handled right now so buttondisabled isn't relevant for this component
    protected fun updateForState() {
        drawColor = theme.color(AppTheme.Element.medText)
        dimToColor = theme.color(AppTheme.Element.dimTo)
        val pressedColor = ColorUtils.blendARGB(drawColor, dimToColor, 0.5f)
        if (isUserPressed) drawColor = pressedColor
        if (lhsSelected) { lhsColor = drawColor; rhsColor = pressedColor; } else { lhsColor = pressedColor; rhsColor = drawColor }
        generalPaint.color = drawColor
        lhsImageView.setColorFilter(lhsColor, PorterDuff.Mode.SRC_IN)
        rhsImageView.setColorFilter(rhsColor, PorterDuff.Mode.SRC_IN)
        invalidate()
    }

    fun updateTheme() {
        updateForState()
    }
}
