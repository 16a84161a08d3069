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

class RoundedButton(private var theme:AppTheme, context:Context) : PressableViewGroup(context, null, 0) {
    /**
     * Only a real change triggers layout, because the title's measured width decides whether it is
     * shown and where it sits.
     */
    var title:String = ""; set(value) { if (value!=field) { field = value; requestLayout() } }
    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, resources.displayMetrics)
    var imageToTextPadding = padding * 3     // Extra padding between the right edge of the icon and the left edge of the text
    var textPaint = Paint()
    var textPos = PointF()
    var borderRect = RectF()
    var leftAlignedImage = false

    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, resources.displayMetrics)
    private var generalPaint = Paint()
    /**
     * Left at 0, width never hides the title. The check is ignored when the image is hidden.
     */
    var minWidthToShowText = 0             // Below this width the title is hidden unless the image is hidden
    private var showText = true
    private var hideImage = false
    private val textBounds = Rect()
    private var drawColor = 0
    private var dimToColor = 0
    var imageView: ImageView

    init {
        setWillNotDraw(false)

        imageView = ImageView(context)
        addView(imageView)

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT

        generalPaint.isAntiAlias = true
        generalPaint.style = Paint.Style.STROKE
        generalPaint.strokeWidth = lineWidth

        onPressedStateChanged()
    }

    /**
     * Non-exact specs fall back to 100 raw pixels, not dp. For example, AT_MOST 60 gives 60, and
     * AT_MOST 300 or UNSPECIFIED gives 100.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        var width: Int
        var height: Int

        //Measure Height
        if (heightMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(100, heightSize)
        } else {
            //Be whatever you want
            height = 100
        }

        //Measure Width
        if (widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(100, widthSize)
        } else {
            //Be whatever you want
            width = 100
        }

        setMeasuredDimension(width, height)
    }

    /**
     * The image is half the height and the text size is half the image. For example, height 80
     * gives an image of 40, text size 20 and imageTop 20.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, r: Int, b: Int) {
        val width = r - left
        val height = b - top

        // Work out the proposed size of the image
        // Ideally we want it to be half the height of the button
        val imageSize = height.toFloat() / 2F

        // Work out if everything fits with a text size also based on the same proposed image size
        // If it can't fit then hide the title and center the image instead; a shown image takes
        // its own width beside the text
        val availableSpaceForText = width.toFloat() - (padding * 2F) - imageToTextPadding - (if (hideImage) 0F else imageSize)
        textPaint.textSize = imageSize / 2F         // Not convinced I should be drawing the text this big but unable to get any other formula to fit properly
        textPaint.getTextBounds(title, 0, title.length, textBounds)

        val center = width.toFloat() / 2F
        var imageTop = Math.rint(((height.toFloat() - imageSize) / 2F).toDouble()).toFloat().toInt()

        // The title is hidden if it is too wide even when hideImage is set. In that case the
        // invisible image is centred and nothing is drawn inside the border.
        if (textBounds.width() > availableSpaceForText || (width < minWidthToShowText && !hideImage) ) {
            // Title text isn't going to fit into the available space so hide it
            // and work out the dimensions for a centered icon
            showText = false
            var imageLeft = Math.rint((center - (imageSize / 2F)).toDouble()).toFloat().toInt()
            var imageRight = Math.rint((imageLeft+imageSize).toDouble()).toFloat().toInt()
            imageView.layout(imageLeft, imageTop, imageRight, Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())
        } else {
            showText = true
            if (hideImage) {
                // We're to hide the image so just centre the text again
                textPos.x = center - (textBounds.width().toFloat() / 2F)
                // imageSize equals height / 2. textBounds.top is negative, so subtracting it
                // lowers the baseline until the text's vertical centre sits on the button's
                // middle.
                textPos.y = imageSize - textBounds.top.toFloat() - (textBounds.height().toFloat() / 2F)
            } else if (leftAlignedImage) {
                // Image should be aligned to the left hand side of the button
                // And the title should be centred in the remaining space to the right
                var imageLeft: Int = height / 4
                var imageRight = imageLeft+imageSize
                imageView.layout(imageLeft, imageTop, Math.rint(imageRight.toDouble()).toFloat().toInt(), Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())

                val textLeft = imageRight + imageToTextPadding
                var textWidth = width - textLeft - (padding * 2F)
                textPos.x = textLeft + (textWidth / 2F) - (textBounds.width().toFloat() / 2F)
                textPos.y = (height.toFloat() / 2F) - textBounds.top.toFloat() - (textBounds.height().toFloat() / 2F)
            } else {
                // Centre the image and text together within the button
                // Also set the position of the text so that it matches the imageview dimensions
                val imageLeftF = center - ((imageToTextPadding + imageSize + textBounds.width().toFloat()) / 2f)
                val imageLeft = Math.rint(imageLeftF.toDouble()).toFloat().toInt()
                imageView.layout(imageLeft, imageTop, Math.rint((imageLeft+imageSize).toDouble()).toFloat().toInt(), Math.rint((imageTop+imageSize).toDouble()).toFloat().toInt())
                textPos.x = (imageLeftF + imageToTextPadding) + imageSize
                textPos.y = imageSize - textBounds.top.toFloat() - (textBounds.height().toFloat() / 2F)
            }
        }

        // The border is inset by half the stroke width so the stroke is not clipped at any edge.
        var offset = lineWidth / 2f
        borderRect.set(offset, offset, width.toFloat() - offset, height.toFloat() - offset)
    }

    override fun onDraw(canvas: Canvas) {
        if (showText) canvas.drawText(title, textPos.x, textPos.y, textPaint)

        // A radius of half the height gives fully rounded ends.
        var corner = borderRect.height() / 2
        canvas.drawRoundRect(borderRect, corner, corner, generalPaint)
    }

    /**
     * Colours are re-read from the theme on every call, so a theme change shows on the next press
     * change. Pressed and disabled both blend 30% toward dimTo.
     */
    override fun onPressedStateChanged() {
        drawColor = theme.color(AppTheme.Element.medText)
        dimToColor = theme.color(AppTheme.Element.dimTo)
        if (isUserPressed || buttonDisabled) {
            drawColor = ColorUtils.blendARGB(drawColor, dimToColor, 0.3f)
        }
        textPaint.color = drawColor
        generalPaint.color = drawColor
        // SRC_IN keeps only the icon's alpha shape, filled with the draw colour.
        imageView.setColorFilter(drawColor, PorterDuff.Mode.SRC_IN)
        invalidate()
    }

    fun updateTheme() {
        onPressedStateChanged()
    }

    fun setHideImage(hide:Boolean) {
        hideImage = hide
        if (hide) {
            // INVISIBLE keeps the view laid out. onLayout still positions it but switches the text
            // to centred.
            imageView.visibility = View.INVISIBLE
        } else {
            imageView.visibility = View.VISIBLE
        }
        requestLayout()
    }

    fun setImageResource(resourceId : Int) {
        imageView.setImageResource(resourceId)
        requestLayout()
    }
}
