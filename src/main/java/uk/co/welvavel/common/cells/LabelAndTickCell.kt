/*
 * Draws a list row with a title, an optional subtitle and an optional tick image at the left
 * marking a selected state. The text is painted directly in onDraw with one shared Paint, while
 * the tick is a child ImageView. The first onMeasure calls initialize, which subclasses extend to
 * add their own child views. onLayout sets the text sizes, places the tick, measures the text
 * bounds and passes them to positionText, whose positions onDraw reads, so text only lands
 * correctly after a layout pass. Subclasses override getTextSize, getSubTitleTextSize and
 * positionText to change the type and its placement.
 */
package uk.co.welvavel.common.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

open class LabelAndTickCell(theme: AppTheme, context: Context) : BaseCell(theme, context) {

    companion object {
        const val adapterViewTypeId = 1
    }

    var title: String = ""
    var subTitle: String = ""

    private var mCenterTitle = false
    /**
     * -1 means no override, and onDraw then uses contentColor.
     */
    internal var manualTitleColor: Int = -1
    internal var isMarkedSelected = false
    internal var contentColor: Int = 0
    internal var subTitleColor: Int = 0

    /**
     * Only onLayout reads this, so a change takes effect at the next layout pass.
     */
    internal var selectionEnabled = false

    /**
     * Kept as a Float pixel value, while the other dimensions are rounded to Int.
     */
    internal val horizPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)
    internal val desiredCellHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toDouble()).toInt()
    internal val desiredCellHeightWithSubtitle = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toDouble()).toInt()
    internal val standardTextHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toDouble()).toInt()
    internal val titleVerticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    internal val tickSize = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toDouble()).toInt()

    internal var tickImageView = ImageView(context)

    internal var titleTextSize: Float = 0.toFloat()
    internal var subTitleTextSize: Float = 0.toFloat()

    internal var textPaint = Paint()

    internal var titleTextPos = PointF()
    internal val titleTextBounds = Rect()
    internal var subTitleTextPos = PointF()
    internal val subTitleTextBounds = Rect()
    /**
     * Makes onMeasure run initialize only once, so child views are not added twice.
     */
    internal var initDone = false


    init {
        tickImageView.id = Utils.generateViewId()

        tickImageView.setImageResource(theme.imageRes(AppTheme.ImageRes.listItemSelected))

        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * The tick tint is applied in onLayout, so requesting layout is what carries the new content
     * colour to the tick.
     */
    override fun updateTheme() {
        setThemeColors()

        requestLayout()
    }

    override fun setThemeColors() {

        contentColor = theme.color(AppTheme.Element.menuText)

        subTitleColor = theme.color(AppTheme.Element.settingsDescText)
    }

    /**
     * Runs on the first onMeasure. Overrides call super first and then add their own views, so the
     * tick is always the first child. setWillNotDraw(false) is needed for onDraw to be called on
     * this view group.
     */
    internal open fun initialize() {
        setWillNotDraw(false)

        addView(tickImageView)

        setThemeColors()

        initDone = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!initDone) {
            initialize()
        }

        // In practice the cell is as wide as allowed: under AT_MOST the parent's size wins unless
        // it exceeds 10000px.
        val desiredWidth = 10000
        // Whether a subtitle is present picks the height: 50dp without one, 60dp with one.
        val desiredHeight = if (subTitle.isBlank()) desiredCellHeight else desiredCellHeightWithSubtitle

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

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
            //Be whatever you want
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

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val w = r - l
        val h = b - t

        // Tick image position
        val tickStartTop = Math.rint((h - tickSize)/2f.toDouble()).toInt()
        titleTextSize = getTextSize(w, h)
        subTitleTextSize = getSubTitleTextSize(w, h)

        val selectionLeft: Int
        // With selection enabled, the tick sits half a padding in from the left and the text
        // starts half a padding after it: with padding 60 and tick 75, the tick spans 30..105 and
        // the text starts at 135.
        if (selectionEnabled) {
            val tickStartLeft = 0 + Math.rint((horizPadding / 2f).toDouble()).toInt()
            tickImageView.layout(tickStartLeft, tickStartTop, Math.rint((tickStartLeft + tickSize).toDouble()).toInt(), Math.rint((tickStartTop + tickSize).toDouble()).toInt())
            // The tint is reapplied on every layout, so theme changes reach the tick.
            tickImageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN)
            selectionLeft = tickStartLeft + ((tickSize + horizPadding / 2f).toInt())

            if (isMarkedSelected) {
                tickImageView.visibility = View.VISIBLE
            } else {
                // The text offset is the same whether or not the row is marked, so selectable rows
                // line up either way.
                tickImageView.visibility = View.INVISIBLE
            }
        } else {
            selectionLeft = Math.rint(horizPadding.toDouble()).toInt()
            tickImageView.visibility = View.INVISIBLE
        }

        // Bounds are measured at each text's own size because positionText uses them. The subtitle
        // bounds are refreshed only when there is a subtitle.
        textPaint.textSize = titleTextSize
        textPaint.getTextBounds(title, 0, title.length, titleTextBounds)

        if (!subTitle.isBlank()) {
            textPaint.textSize = subTitleTextSize
            textPaint.getTextBounds(subTitle, 0, subTitle.length, subTitleTextBounds)
        }
        positionText(l, t, r, b, selectionLeft)

        layoutOverlay(w, h)
    }

    override fun onDraw(canvas: Canvas) {

        textPaint.textSize = titleTextSize
        // -1 falls back to the themed content colour.
        textPaint.color = if (manualTitleColor == -1) contentColor else manualTitleColor
        canvas.drawText(title, titleTextPos.x, titleTextPos.y, textPaint)

        // Uses the same blank check as onLayout, so the subtitle size and position set there
        // apply.
        if (!subTitle.isBlank()) {
            textPaint.textSize = subTitleTextSize
            textPaint.color = subTitleColor
            canvas.drawText(subTitle, subTitleTextPos.x, subTitleTextPos.y, textPaint)
        }
    }

    /**
     * Requests no layout, so the change shows only after the next layout pass.
     */
    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    /**
     * Tick visibility is set in onLayout, hence requestLayout as well as invalidate.
     */
    fun setIsMarkedSelected(value: Boolean) {
        isMarkedSelected = value
        requestLayout()
        invalidate()
    }

    open fun getTextSize(width: Int, height: Int): Float {
        return standardTextHeight.toFloat()
    }

    open fun getSubTitleTextSize(width: Int, height: Int): Float {
        // Depends on titleTextSize, which onLayout sets just before this call: a 60px title gives
        // a 36px subtitle.
        return titleTextSize * 0.6f
    }

    open fun positionText(l: Int, t: Int, r: Int, b: Int, selectionLeft: Int) {

        val h = b - t

        // center title
        if (mCenterTitle) {
            // Centring uses the full cell width and ignores the tick offset.
            titleTextPos.x = ((r - l).toFloat() - titleTextBounds.width()) / 2
        } else {
            titleTextPos.x = selectionLeft.toFloat()
        }
        subTitleTextPos.x = selectionLeft.toFloat()

        if (subTitle.isBlank()) {

            // Centres the title's bounding box: with h=150, bounds top -45 and height 50, the
            // baseline is 75+45-25=95, so the box spans 50..100.
            titleTextPos.y = (h / 2f) - titleTextBounds.top - titleTextBounds.height() / 2
        } else {
            // With a subtitle, the title's top sits at 20% of the height and the subtitle baseline
            // at 80%: with h=180, these are 36 and 144.
            val oneFifth = h.toFloat() * 0.2f
            titleTextPos.y = oneFifth - titleTextBounds.top
            subTitleTextPos.y = h.toFloat() - oneFifth
        }
    }

    fun setCenterTitle(value: Boolean) {
        mCenterTitle = value
        requestLayout()
    }

    fun setManualTitleColor(value: Int) {
        manualTitleColor = value
        invalidate()
    }

    /**
     * isMarkedSelected, the text sizes and the positions keep their values, and no layout is
     * requested.
     */
    override fun resetToDefaults() {
        mCenterTitle = false
        manualTitleColor = -1
        selectionEnabled = false
        title = ""
        subTitle = ""
    }
}
