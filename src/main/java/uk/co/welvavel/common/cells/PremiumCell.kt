/*
 * Lays out a promotional row with the title near the top, a wrapping TextView of blurb text below
 * it, and every inherited colour set to the light text colour on a themed background. Unlike the
 * parent, its height comes from its content. onMeasure sizes the title and measures the TextView
 * at the offered width. onLayout then places the TextView under the title baseline that the
 * overriding positionText sets. premiumBlurb is copied into the TextView only during measure, so a
 * change shows only after a new measure pass.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.view.View
import android.widget.TextView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

open class PremiumCell(theme: AppTheme, context: Context) : LabelAndImageCell(theme, context) {

    companion object {
        const val adapterViewTypeId = 800
    }

    var textView = TextView(context)
    var premiumBlurb = ""

    init {
        textView.id = Utils.generateViewId()
    }

    /**
     * Calls super first so these light colours replace the ones it sets.
     */
    override fun setThemeColors() {
        super.setThemeColors()

        contentColor = theme.color(AppTheme.Element.lightText)
        subTitleColor = theme.color(AppTheme.Element.lightText)
        imageColor = theme.color(AppTheme.Element.lightText)

        textView.setTextColor(theme.color(AppTheme.Element.lightText))
        setBackgroundColor(theme.color(AppTheme.Element.premiumBackground))
    }

    override fun initialize() {
        super.initialize()

        addView(textView)

        setThemeColors()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!initDone) {
            initialize()
        }

        val desiredWidth = 10000

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // The desired height depends on the offered width because the blurb wraps.
        val desiredHeight = calcDesiredHeight(widthSize)



        val width: Int
        val height: Int

        //Measure Height
        if (heightMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize)
        } else {
            //UNSPECIFIED -- Be whatever you want
            height = desiredHeight
        }

        //Measure Width
        if (widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize)
        } else {
            //Be whatever you want
            width = desiredWidth
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height)
    }


    private fun calcDesiredHeight(w: Int): Int {

        // default textpaint text size
        textPaint.textSize = standardTextHeight.toFloat()
        textPaint.getTextBounds(title, 0, title.length, titleTextBounds)

        // textview text size
        val textSize = standardTextHeight * .6f
        // TextView.textSize takes sp, so the pixel size is divided by scaledDensity: a 60px title
        // gives 36px, which is 12sp at scaledDensity 3.
        val spScale = resources.displayMetrics.scaledDensity
        val spSize = textSize / spScale
        textView.textSize = spSize

        textView.text = premiumBlurb

        // For example, w=1080, padding 60 and a 150px cell height give 1080-60-75=945, and the
        // spec below then allows 945-120=825.
        val tvWidth = w - horizPadding - desiredCellHeight / 2f
        val wl = Math.rint(tvWidth.toDouble()).toInt() // width allowed

        //  wrap content.... requires all of this!!!
        var widthSpec = View.MeasureSpec.makeMeasureSpec((wl - 2 * horizPadding).toInt(), View.MeasureSpec.AT_MOST)
        var heightSpec = View.MeasureSpec.UNSPECIFIED
        textView.measure(widthSpec, heightSpec)

        // Stacks padding, title height, padding, blurb height and padding: with padding 30, title
        // 45 and blurb 120, this gives 255.
        val desiredHeight = (titleVerticalPadding + titleTextBounds.height() + titleVerticalPadding + textView.measuredHeight + titleVerticalPadding).toInt()

        return desiredHeight
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Text view position, below the title
        val textViewLeft = horizPadding.toInt()
        // positionText puts the baseline at one padding plus the title height, so the blurb starts
        // one more padding below it.
        val textViewTop = (titleTextPos.y + titleVerticalPadding).toInt()

        textView.layout(textViewLeft, textViewTop,
                (textViewLeft + textView.measuredWidth).toInt(),
                (textViewTop + textView.measuredHeight)) // position within cell


    }

    override fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {

        // Ignores centring and the subtitle: the title's baseline goes at one padding plus its
        // bound height from the top.
        titleTextPos.x = selectionLeft.toFloat()

        // Title
        titleTextPos.y = titleVerticalPadding + titleTextBounds.height()

    }
}
