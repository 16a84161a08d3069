/*
 * Draws a dimmed full-screen overlay with a rounded dialog box on it: a title strip, a central
 * child view, and one to three buttons along the bottom. Everything except the centre view is
 * painted on the canvas. preCalcSize runs during measurement and caches every rectangle and text
 * position; onLayout places the centre view inside them, and onDraw paints from them using the
 * colours cached by updateForState. Touches set pressed flags, and updateForState turns those
 * flags into dimmed colours. A release on the pressed button removes the dialog and hands the
 * choice to the stored completion functor, once. showMe attaches the view to the activity's decor
 * root and removeMe detaches it.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils

/**
 * theTheme only seeds the theme property, which updateForState reads. The activity is used only to
 * reach its window's decor root when attaching and detaching. Subclasses can override showMe,
 * removeMe, updateForState, the rhs and middle click handlers, and getCustomContentHeight.
 */
open class BrawDialog(theTheme: AppTheme, context: Context, val activity: Activity): ViewGroup(context) {

    // ========
    // Constants

    enum class Buttons { rhs, lhsAndRhs, lhsMiddleRhs }

    /**
     * The value passed to CompletionFunctor.onComplete names the button whose release closed the
     * dialog.
     */
    enum class ButtonChoice { lhs, middle, rhs }

    // callback functor
    fun interface CompletionFunctor { fun onComplete(button: ButtonChoice) }

    // ========
    // Pixel based constants

    private val cornerRadius = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f /*CORNER_RADIUS_dp*/, resources.displayMetrics).toDouble()).toInt()
    /**
     * The title strip height is also used for the button row: preCalcSize adds it twice to a
     * custom centre height and puts the button row titleHeight above the dialog's bottom.
     */
    private val titleHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f /*TITLE_HEIGHT_dp*/, resources.displayMetrics).toDouble()).toInt()
    /**
     * Kept as an unrounded float, because half of it is used to shift lines so their centreline
     * sits on the edges being drawn.
     */
    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f /*LINE_WIDTH*/, resources.displayMetrics)
    /**
     * Copied into maxDimension by init. It caps both width and height when no custom size is set.
     */
    private val defaultMaxDimension = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400.0f /*MAX_DIMENSION*/, resources.displayMetrics).toDouble()).toInt()

    // ========
    // Styling
    protected var theme = theTheme

    // ========
    // State

    // calc for resolved rect
    private var dialogRect = RectF()
    /**
     * titleRect reaches cornerRadius below the title strip. titleClipRect stops at the strip's
     * bottom, so after clipping only the rounded top corners of titleRect remain.
     */
    private var titleRect = RectF()
    private var titleClipRect = RectF()

    /**
     * Each button has two rects. The round rect runs cornerRadius past the edges it shares with
     * neighbours, so those corners get clipped away. The clip rect is the visible cell, and
     * onTouchEvent also uses it as the hit area.
     */
    private var lhsButtonRect = RectF()
    private var lhsButtonClipRect = RectF()

    private var rhsButtonRect = RectF()
    private var rhsButtonClipRect = RectF()

    private var middleButtonRect = RectF()
    private var middleButtonClipRect = RectF()

    /**
     * The area given to the centre view, running from the title's bottom to half a line above the
     * button row. It is recomputed on every measure pass.
     */
    var centerRect = RectF()

    /**
     * Dialog-wide x positions that split the button row in half or in thirds. They are also used
     * for the divider lines in onDraw.
     */
    private var dialogCenterX = 0.0f
    private var dialogFirstThirdX = 0.0f
    private var dialogSecondThirdX = 0.0f

    /**
     * Baseline points for the four labels, set at the end of preCalcSize.
     */
    private var titleTextPos = PointF()
    private var lhsButtonTextPos = PointF()
    private var rhsButtonTextPos = PointF()
    private var middleButtonTextPos = PointF()

    // flag for state
    var singleButton: Boolean = true
        set(value) {
            // Setting true selects one rhs button and setting false selects lhs and rhs.
            // lhsMiddleRhs can only be reached by assigning buttons directly, and such an
            // assignment leaves this flag unchanged.
            field = value
            buttons = if (value) Buttons.rhs else Buttons.lhsAndRhs
        }

    /**
     * Read by preCalcSize and onDraw, so a change only affects the button rects after the next
     * measure pass.
     */
    var buttons: Buttons = Buttons.rhs

    /**
     * This single paint is shared by every drawing step, so each step sets its own style, colour
     * and stroke width before drawing.
     */
    private var generalPaint = Paint()

    /**
     * Written by onTouchEvent and read by updateForState, which dims the colours of any button
     * whose flag is true.
     */
    var isPressedLhs: Boolean = false
    var isPressedRhs: Boolean = false
    var isPressedMiddle: Boolean = false

    var lhsButtonText: String = "CANCEL"
    var rhsButtonText: String = "OKAY"
    var middleButtonText: String = "OTHER"

    var titleText: String = "BRAW"

    /**
     * Set by showMe(CompletionFunctor) and cleared by the perform*Click methods before they invoke
     * it, so each stored functor fires at most once.
     */
    private var mCompletionFunctor: CompletionFunctor? = null

    /**
     * Checked by showMe to detach an existing instance before adding it again.
     */
    var isDialogShown: Boolean = false

    // cache of resolved theme colour
    private var dimToColor: Int = 0
    /**
     * The colour cache below is filled only by updateForState. onDraw never queries the theme, so
     * a theme change shows only after updateForState runs again.
     */
    private var titleBackgroundColor: Int = 0
    private var drawBorder: Boolean = false
    private var titleColor: Int = 0
    private var lhsButtonLabelColor: Int = 0
    private var rhsButtonLabelColor: Int = 0
    private var middleButtonLabelColor: Int = 0
    private var lhsButtonColor: Int = 0
    private var rhsButtonColor: Int = 0
    private var middleButtonColor: Int = 0
    private var dialogBackgroundColor: Int = 0

    /**
     * Assigned in init, and later replaced by setCenterView.
     */
    private lateinit var centerView: View

    // public settings:
    var customTop: Int = 0
    /**
     * customTop is used when non-zero: 0 centres the box vertically, and any other value becomes
     * the box's top pixel. The next three settings choose the centre height in priority order: a
     * positive customCenterHeight, then a positive percentage of the view height, then the
     * getCustomContentHeight hook if customContentHeight is true.
     */
    var customCenterHeight = 0
    var customCenterHeight_percent = 0
    var customContentHeight = false
    /**
     * Called only when the two settings above are not positive and customContentHeight is true. It
     * gets the outer box width and the full view height, and its result is used as a pixel height;
     * 0 or less falls back to the default height.
     */
    open fun getCustomContentHeight(w: Int, h: Int): Int { return 0 }
    /**
     * A positive customWidth replaces maxDimension as the width, capped at 90% of the view width
     * instead of 80%.
     */
    var customWidth: Int = 0
    var maxDimension = 0

    // ========
    // Lifecycle
    init {
        // This block follows every property initialiser in the class, so generalPaint and
        // defaultMaxDimension already exist when init runs.
        init(context)
    }

    // ========
    // Setup
    protected fun init(context: Context) {
        // A ViewGroup skips onDraw unless this is cleared, and without onDraw none of the dialog
        // would be painted.
        setWillNotDraw(false)

        maxDimension = defaultMaxDimension
        // rint(102.0) = 102, so the view's background is black at alpha 102, dimming whatever lies
        // behind the overlay.
        val alpha = Math.rint(255.0 * 0.4).toInt()
        setBackgroundColor(ColorUtils.setAlphaComponent(0xff000000.toInt(), alpha))

        generalPaint.isAntiAlias = true
        // Centred alignment makes the x of each stored text position the label's horizontal
        // middle.
        generalPaint.textAlign = Paint.Align.CENTER

        // create the centre view
        centerView = View(context)
        // An empty placeholder, so onMeasure and onLayout always have a child until setCenterView
        // supplies real content.
        addView(centerView)
    }


    // ========
    // Measurement
    override fun onMeasure(rawWidth: Int, rawHeight: Int) {
        // Size comes only from the spec. For example, AT_MOST 1080 gives min(100, 1080) = 100, and
        // UNSPECIFIED also gives 100, so a full-size dialog needs an EXACTLY spec.
        val wMeasureMode = MeasureSpec.getMode(rawWidth)
        val wMaxWidth = MeasureSpec.getSize(rawWidth)
        val hMeasureMode = MeasureSpec.getMode(rawHeight)
        val hMaxHeight = MeasureSpec.getSize(rawHeight)

        // we have no ideal size, so use 100 unless the spec is exact (capped by an at-most spec):
        val height = if (hMeasureMode == MeasureSpec.AT_MOST) Math.min(100, hMaxHeight) else
            if (hMeasureMode != MeasureSpec.EXACTLY) 100 else hMaxHeight

        val width = if (wMeasureMode == MeasureSpec.AT_MOST) Math.min(100, wMaxWidth) else
            if (wMeasureMode != MeasureSpec.EXACTLY) 100 else wMaxWidth

        // the positioning of the elements is calculated from the measured size:
        preCalcSize(width, height)
        setMeasuredDimension(width, height)
    }

    /** here is all of the sizing calculation, which giving a pre-determined width/height
     * allows the dialogue to size and position itself.
     * The order should be easy to follow if looking at the finished rendered screen.
     */
    private fun preCalcSize(width: Int, height: Int) {
        // These locals shadow the Int fields as floats, so the geometry below stays in float
        // arithmetic.
        val cornerRadius = cornerRadius.toFloat()
        val titleHeight = titleHeight.toFloat()
        // positions are calculated from/to the centreline
        // of the drawn line (rather than the raw inner/outer edges)
        // so we use '_hlw_' to denote a halfLineWidth:
        val _hlw_ = lineWidth / 2.0f

        // choose the box size (not including context like padding)
        // use the custom width or the maxDimension, capped by a percentage of the total space:
        val outerWidth: Float = if (customWidth>0) {
            // For example, customWidth 1000 on a 1080-wide view gives min(1000, 972) = 972.
            minOf(customWidth.toFloat(), 0.9f * width)
        } else {
            // For example, maxDimension 1050 on a 1080-wide view gives min(1050, 864) = 864.
            minOf(maxDimension.toFloat(), 0.8f * width)
        }

        // choose a default height based contents:
        var customH = customCenterHeight
        // without a fixed centre height, use the height percentage, else the custom content height:
        if (customH<=0) {
            if (customCenterHeight_percent >0) {
                // For example, a percentage of 50 on a 2000-high view gives 1000.
                customH = (customCenterHeight_percent * height / 100.0).toInt()
            } else if (customContentHeight) {
                customH = getCustomContentHeight(outerWidth.toInt(), height)
            } else {
                // A customCenterHeight of 0 or below with no other setting resets to 0 here, which
                // selects the default height branch below.
                customH = 0 
            }
        }
        // a custom center height (plus the title and button heights) is capped at 90% of the height,
        // otherwise use the maxDimension capped by a percentage of the smaller side:
        val outerHeight: Float
        if (customH>0) {
            // For example, customH 600 and a titleHeight of 131 give 862, unless 90% of the view
            // height is smaller.
            outerHeight = minOf(
                    height * 0.9f,
                    (customH + 2 * titleHeight).toFloat(),
            )
        } else {
            // For example, maxDimension 1050 on a 1080×2000 view gives min(1050, 0.8 × 1080 = 864)
            // = 864.
            outerHeight = minOf(maxDimension.toFloat(), 0.8f * minOf(width,height))
        }

        // convert the inner/outer to path rects measured from the centreline of the drawn line:
        val dialogWidth = outerWidth+2*_hlw_
        // The width gains half a line on each side, while the height gains only a single half
        // line.
        val dialogHeight = outerHeight+_hlw_

        val dialogLeft = (width - dialogWidth) / 2.0f
        // Horizontal placement is always centred, while the vertical position follows customTop
        // when it is non-zero.
        val dialogTop = if (customTop==0) ((height-dialogHeight) / 2.0f) else customTop.toFloat()

        val dialogRight = dialogLeft + dialogWidth
        val dialogBottom = dialogTop + dialogHeight

        dialogCenterX = dialogLeft + dialogWidth / 2.0f
        dialogFirstThirdX = dialogLeft + dialogWidth / 3.0f
        dialogSecondThirdX = dialogLeft + 2.0f * dialogWidth / 3.0f

        dialogRect.set(
                dialogLeft,
                dialogTop,
                dialogRight,
                dialogBottom
        )

        // ---------------------
        // calculate the positions of all inner elements:
        // these are the rects passed to the `drawRoundRects` methods, which describe the
        // path of the rounded edge, rather than the outer cliping rect.
        titleRect.set(
                dialogLeft,
                dialogTop,
                dialogRight,
                dialogTop + titleHeight + cornerRadius
        )
        // Clipping at exactly titleHeight cuts off titleRect's rounded bottom corners, so the
        // title strip meets the centre area with a square edge.
        titleClipRect.set(
                titleRect.left,
                titleRect.top,
                titleRect.right,
                dialogTop + titleHeight
        )

        val bottomOfTitle = dialogTop + titleHeight
        val topOfCenter = bottomOfTitle
        // This is the boundary between the centre area and the button row, and it sits titleHeight
        // above the dialog's bottom.
        val bottomOfButtons = dialogBottom - titleHeight

        if (buttons == Buttons.rhs) {
            // Unused buttons get empty rects. RectF.contains is false for an empty rect, so
            // onTouchEvent can never hit a hidden button.
            lhsButtonRect.set(0.0f, 0.0f, 0.0f, 0.0f)
            lhsButtonClipRect.set(0.0f, 0.0f, 0.0f, 0.0f)
            middleButtonRect.set(0.0f, 0.0f, 0.0f, 0.0f)
            middleButtonClipRect.set(0.0f, 0.0f, 0.0f, 0.0f)
            // The round rect starts cornerRadius above the boundary, so clipping to the row leaves
            // only its two bottom corners rounded, matching the dialog outline.
            rhsButtonRect.set(
                    dialogLeft,
                    bottomOfButtons - cornerRadius,
                    dialogRight,
                    bottomOfButtons + titleHeight
            )
            rhsButtonClipRect.set(
                    rhsButtonRect.left,
                    bottomOfButtons,
                    rhsButtonRect.right,
                    rhsButtonRect.bottom
            )
        } else if (buttons == Buttons.lhsAndRhs) {
            middleButtonRect.set(0.0f, 0.0f, 0.0f, 0.0f)
            middleButtonClipRect.set(0.0f, 0.0f, 0.0f, 0.0f)
            // The lhs rect runs cornerRadius past the centre, so its right-hand rounding falls
            // outside the clip. Only the bottom-left corner stays round.
            lhsButtonRect.set(
                    dialogLeft,
                    bottomOfButtons - cornerRadius,
                    dialogCenterX + cornerRadius,
                    bottomOfButtons + titleHeight
            )
            lhsButtonClipRect.set(
                    lhsButtonRect.left,
                    bottomOfButtons,
                    dialogCenterX,
                    lhsButtonRect.bottom
            )
            // This mirrors the lhs button: starting cornerRadius left of centre leaves only the
            // bottom-right corner round after clipping.
            rhsButtonRect.set(
                    dialogCenterX - cornerRadius,
                    bottomOfButtons - cornerRadius,
                    dialogRight,
                    bottomOfButtons + titleHeight
            )
            rhsButtonClipRect.set(
                    dialogCenterX,
                    bottomOfButtons,
                    rhsButtonRect.right,
                    rhsButtonRect.bottom
            )
        } else {
            // 3 buttons:
            lhsButtonRect.set(
                    dialogLeft,
                    bottomOfButtons - cornerRadius,
                    dialogFirstThirdX + cornerRadius,
                    bottomOfButtons + titleHeight
            )
            lhsButtonClipRect.set(
                    lhsButtonRect.left,
                    bottomOfButtons,
                    dialogFirstThirdX,
                    lhsButtonRect.bottom
            )
            // The middle rect overhangs both thirds by cornerRadius, so clipping removes all of
            // its rounding and leaves a square cell.
            middleButtonRect.set(
                    dialogFirstThirdX - cornerRadius,
                    bottomOfButtons - cornerRadius,
                    dialogSecondThirdX + cornerRadius,
                    bottomOfButtons + titleHeight
            )
            middleButtonClipRect.set(
                    dialogFirstThirdX,
                    bottomOfButtons,
                    dialogSecondThirdX,
                    middleButtonRect.bottom
            )
            // The rhs third mirrors the lhs third, keeping only the bottom-right corner round.
            rhsButtonRect.set(
                    dialogSecondThirdX - cornerRadius,
                    bottomOfButtons - cornerRadius,
                    dialogRight,
                    bottomOfButtons + titleHeight
            )
            rhsButtonClipRect.set(
                    dialogSecondThirdX,
                    bottomOfButtons,
                    rhsButtonRect.right,
                    rhsButtonRect.bottom
            )
        }

        // The horizontal inset of half a line keeps the child inside the border. onDraw draws the
        // row divider at centerRect.bottom plus half a line, which is exactly on the button
        // boundary.
        centerRect.set(dialogLeft + _hlw_, topOfCenter + 0.0f, dialogRight - _hlw_, bottomOfButtons - _hlw_)

        val cw = centerRect.width().toDouble()
        val ch = centerRect.height().toDouble()
        // The child may be narrower than the area, but it must fill its height. onLayout still
        // places it across the whole centerRect.
        centerView.measure(MeasureSpec.makeMeasureSpec(Math.rint(cw).toInt(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Math.rint(ch).toInt(), MeasureSpec.EXACTLY))

        // perhaps we should do one giant font size calculation for the whole dialog?
        val maxTitleTextHeight = 1000.0f  /*MAX_TITLE_TEXT_DIMENSION*/     // set unreasonably high, since the title height limits this
        // Text is sized to a quarter of the title height. The bounds returned for the title text
        // are reused to place every button label.
        val maxDim = titleHeight/4.0f

        val textBounds = Utils.sizeFontToFit(generalPaint, titleText, maxTitleTextHeight, maxDim)

        // calculate the drawing position of the text by simple offsetting by half the bounds
        titleTextPos.x = dialogRect.centerX()
        // textBounds.top is negative above the baseline, so this centres the text vertically. For
        // example, top −30 and height 40 give a baseline of centreY + 30 − 20 = centreY + 10.
        titleTextPos.y = titleClipRect.centerY() - textBounds.top - textBounds.height() / 2

        lhsButtonTextPos.x = lhsButtonClipRect.centerX()
        lhsButtonTextPos.y = lhsButtonClipRect.centerY() - textBounds.top - textBounds.height() / 2

        middleButtonTextPos.x = middleButtonClipRect.centerX()
        middleButtonTextPos.y = middleButtonClipRect.centerY() - textBounds.top - textBounds.height() / 2

        rhsButtonTextPos.x = rhsButtonClipRect.centerX()
        rhsButtonTextPos.y = rhsButtonClipRect.centerY() - textBounds.top - textBounds.height() / 2
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Lays out the only child at centerRect in whole pixels. The dialog itself is painted in
        // onDraw, so it needs no child layout.
        centerView.layout(Math.rint(centerRect.left.toDouble()).toInt(),Math.rint(centerRect.top.toDouble()).toInt(),
        Math.rint(centerRect.right.toDouble()).toInt(),centerRect.bottom.toInt())
    }


    // ========
    // Rendering
    override fun onDraw(canvas: Canvas) {
        // base fill
        generalPaint.style = Paint.Style.FILL
        // The shared paint may still carry the border's stroke settings from the previous frame,
        // so fill mode and width are reset first.
        generalPaint.strokeWidth = 0.0f
        generalPaint.color = dialogBackgroundColor
        // Fills the whole rounded box in the background colour. The title and buttons are then
        // painted over it.
        canvas.drawRoundRect(dialogRect, cornerRadius.toFloat(), cornerRadius.toFloat(), generalPaint)

        // fill title with different colour, clipping off the bottom of title
        // because it's really part of the exterior of rounded rect drawn over the top
        canvas.save()
        generalPaint.color = titleBackgroundColor
        // The clip keeps only the strip's top part, dropping titleRect's lower rounded corners.
        canvas.clipRect(titleClipRect)
        canvas.drawRoundRect(titleRect, cornerRadius.toFloat(), cornerRadius.toFloat(), generalPaint)
        canvas.restore()

        // title text
        generalPaint.color = titleColor
        canvas.drawText(titleText, titleTextPos.x, titleTextPos.y, generalPaint)

        // buttons
        if (buttons == Buttons.lhsAndRhs || buttons == Buttons.lhsMiddleRhs) {
            // The save/clip/restore pair keeps each button's clip from affecting later drawing.
            canvas.save()
            generalPaint.color = lhsButtonColor
            canvas.clipRect(lhsButtonClipRect)
            canvas.drawRoundRect(lhsButtonRect, cornerRadius.toFloat(), cornerRadius.toFloat(), generalPaint)
            canvas.restore()
            generalPaint.color = lhsButtonLabelColor
            canvas.drawText(lhsButtonText, lhsButtonTextPos.x, lhsButtonTextPos.y, generalPaint)

            if (buttons == Buttons.lhsMiddleRhs) {
                canvas.save()
                generalPaint.color = middleButtonColor
                canvas.clipRect(middleButtonClipRect)
                canvas.drawRoundRect(middleButtonRect, cornerRadius.toFloat(), cornerRadius.toFloat(), generalPaint)
                canvas.restore()
                generalPaint.color = middleButtonLabelColor
                canvas.drawText(middleButtonText, middleButtonTextPos.x, middleButtonTextPos.y, generalPaint)
            }
        }

        canvas.save()
        generalPaint.color = rhsButtonColor
        canvas.clipRect(rhsButtonClipRect)
        canvas.drawRoundRect(rhsButtonRect, cornerRadius.toFloat(), cornerRadius.toFloat(), generalPaint)
        canvas.restore()
        generalPaint.color = rhsButtonLabelColor
        canvas.drawText(rhsButtonText, rhsButtonTextPos.x, rhsButtonTextPos.y, generalPaint)

        // Lines take the title background colour. drawLine uses the stroke width whatever the
        // style is.
        generalPaint.color = titleBackgroundColor
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = lineWidth
        // render dialog internal lines (with offsets to put centre-line at the correct edge):
        canvas.drawLine(
                dialogRect.left + lineWidth / 2,
                centerRect.bottom + lineWidth / 2,
                dialogRect.right - lineWidth / 2,
                centerRect.bottom + lineWidth / 2,
                generalPaint
        )

        // Vertical dividers run from the row divider down to half a line above the box's bottom,
        // matching the splits used in preCalcSize.
        if (buttons == Buttons.lhsAndRhs) {
            canvas.drawLine(
                    dialogCenterX,
                centerRect.bottom + lineWidth / 2,
                    dialogCenterX,
                    dialogRect.bottom - lineWidth / 2,
                    generalPaint
            )
        } else if (buttons == Buttons.lhsMiddleRhs) {
            canvas.drawLine(
                    dialogFirstThirdX,
                    centerRect.bottom + lineWidth / 2,
                    dialogFirstThirdX,
                dialogRect.bottom - lineWidth / 2,
                    generalPaint
            )
            canvas.drawLine(
                    dialogSecondThirdX,
                    centerRect.bottom + lineWidth / 2,
                    dialogSecondThirdX,
                    dialogRect.bottom - lineWidth / 2,
                    generalPaint
            )
        }

        // drawBorder is set by updateForState only for the Standard theme.
        if (drawBorder) {
            // draw a borded around the dialog in some modes
            generalPaint.color = titleBackgroundColor
            generalPaint.style = Paint.Style.STROKE
            generalPaint.strokeWidth = lineWidth
            canvas.drawRoundRect(dialogRect, cornerRadius.toFloat(), cornerRadius.toFloat(), generalPaint)
        }

    }


    // ========
    // Animation and Interaction

    // handle touch locally for button pressing
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Coordinates are relative to this view. showMe lays it out from (0,0), so they share a
        // frame with the cached rects.
        val x = event.x
        val y = event.y

        when (event.action) {
            // A press outside every button leaves the previous flags as they were, but the colours
            // are still refreshed.
            MotionEvent.ACTION_DOWN -> {
                if (lhsButtonClipRect.contains(x, y)) {
                    isPressedLhs = true
                    isPressedRhs = false
                    isPressedMiddle = false
                } else if (rhsButtonClipRect.contains(x, y)) {
                    isPressedLhs = false
                    isPressedRhs = true
                    isPressedMiddle = false
                } else if (middleButtonClipRect.contains(x, y)) {
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = true
                }
                updateForState()
            }
            // A click fires only if the release lands on the same button that was flagged on the
            // down. If the finger slides onto another button, that button's flag is false and
            // nothing fires.
            MotionEvent.ACTION_UP -> {
                if (lhsButtonClipRect.contains(x, y)) {
                    val wasPressed = isPressedLhs
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    // Colours are reset before the click handler removes the dialog, so a reshown
                    // dialog does not start dimmed.
                    updateForState()
                    if (wasPressed) {
                        performLhsClick()
                    }
                } else if (rhsButtonClipRect.contains(x, y)) {
                    val wasPressed = isPressedRhs
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                    if (wasPressed) {
                        performRhsClick()
                    }
                } else if (middleButtonClipRect.contains(x, y)) {
                    val wasPressed = isPressedMiddle
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                    if (wasPressed) {
                        performMiddleClick()
                    }
                }
            }
            // Leaving all buttons clears the press. Sliding directly from one button to another
            // keeps the first flag set.
            MotionEvent.ACTION_MOVE -> {
                if (!lhsButtonClipRect.contains(x, y) && !rhsButtonClipRect.contains(x, y) && !middleButtonClipRect.contains(x, y)) {
                    isPressedLhs = false
                    isPressedRhs = false
                    isPressedMiddle = false
                    updateForState()
                }
            }
            // Clears every press without firing any click.
            MotionEvent.ACTION_CANCEL -> {
                isPressedLhs = false
                isPressedRhs = false
                isPressedMiddle = false
                updateForState()
            }
            else -> return super.onTouchEvent(event)
        }

        // Returning true for the handled actions keeps this view receiving the rest of the gesture
        // after a down, including downs on the dimmed area outside the box.
        return true
    }

    /**
     * Runs the base click handling but always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    // ========
    // Show/Hide

    /**
     * User facing method to show the dialog.
     */
    open fun showMe() {
        // if already shown, completly remove and recreate
        if (isDialogShown) {
            // Adding a view that already has a parent throws IllegalStateException, so a shown
            // dialog is detached first.
            removeMe()
        }

        // Refreshes the cached colours and pressed dimming from the current theme before the first
        // draw.
        updateForState()

        // elevate to the permanent layer
        val window = activity.window
        val browserContent = window.decorView.rootView as ViewGroup

        // The size is read before attaching. If the root has not been laid out yet, both values
        // are 0.
        val height = browserContent.height
        val width = browserContent.width

        browserContent.addView(this)

        // An immediate layout lets the overlay cover the root before the requested layout pass
        // measures it properly.
        this.layout(0,0,width,height)

        browserContent.requestLayout()
        this.requestLayout()
        this.invalidate()

        isDialogShown = true
    }

    /**
     * The plain showMe() keeps whatever functor is already stored, or none.
     */
    fun showMe(completionFunctor: CompletionFunctor) {
        mCompletionFunctor = completionFunctor
        showMe()
    }

    open fun removeMe() {
        val window = activity.window
        val browserContent = window.decorView.rootView as ViewGroup
        // Detaching does not clear mCompletionFunctor. The perform*Click methods clear it
        // themselves.
        browserContent.removeView(this)
        browserContent.requestLayout()

        isDialogShown = false

    }

    // resolves the theme colours for the current pressed state
    protected open fun updateForState() {
        // Every colour is fetched again on each call, so the pressed flags and theme are both
        // applied fresh.
        dimToColor = theme.color(AppTheme.Element.dimTo)
        titleBackgroundColor = theme.color(AppTheme.Element.menu)
        titleColor = theme.color(AppTheme.Element.lightText)
        lhsButtonLabelColor = theme.color(AppTheme.Element.dialogText)
        rhsButtonLabelColor = theme.color(AppTheme.Element.dialogText)
        middleButtonLabelColor = theme.color(AppTheme.Element.dialogText)
        lhsButtonColor = theme.color(AppTheme.Element.dialogBackground)
        rhsButtonColor = theme.color(AppTheme.Element.dialogBackground)
        middleButtonColor = theme.color(AppTheme.Element.dialogBackground)
        dialogBackgroundColor = theme.color(AppTheme.Element.dialogBackground)

        if (isPressedLhs) {
            // Moves 30% of the way toward dimTo. For example, white blended toward black gives
            // each channel 255 × 0.7 ≈ 178.
            lhsButtonColor = ColorUtils.blendARGB(lhsButtonColor, dimToColor, 0.3f)
            lhsButtonLabelColor = ColorUtils.blendARGB(lhsButtonLabelColor, dimToColor, 0.3f)
        }

        if (isPressedRhs) {
            rhsButtonColor = ColorUtils.blendARGB(rhsButtonColor, dimToColor, 0.3f)
            rhsButtonLabelColor = ColorUtils.blendARGB(rhsButtonLabelColor, dimToColor, 0.3f)
        }

        if (isPressedMiddle) {
            middleButtonColor = ColorUtils.blendARGB(middleButtonColor, dimToColor, 0.3f)
            middleButtonLabelColor = ColorUtils.blendARGB(middleButtonLabelColor, dimToColor, 0.3f)
        }

        // onDraw's border step reads this flag, so a theme-name change appears only after this
        // method runs.
        drawBorder = theme.name == AppTheme.Name.Standard

        // Requests a redraw so the new colours take effect.
        invalidate()
    }

    // calls back
    protected fun performLhsClick() {
        // The dialog is removed and the functor cleared before the callback, so the callback can
        // show this dialog again with a functor of its own.
        removeMe()
        // Copying to a local and clearing the field first means a functor set during the callback
        // is kept.
        val completionFunctor = mCompletionFunctor
        mCompletionFunctor = null
        completionFunctor?.onComplete(ButtonChoice.lhs)
    }

    // calls back
    protected open fun performRhsClick() {
        // This follows the same remove, take and clear sequence as performLhsClick, and it can be
        // overridden by subclasses.
        removeMe()
        val completionFunctor = mCompletionFunctor
        mCompletionFunctor = null
        completionFunctor?.onComplete(ButtonChoice.rhs)

    }

    protected open fun performMiddleClick() {
        // Same sequence again, reporting ButtonChoice.middle.
        removeMe()
        val completionFunctor = mCompletionFunctor
        mCompletionFunctor = null
        completionFunctor?.onComplete(ButtonChoice.middle)    }

    /**
     * The new view is measured by the next preCalcSize with an AT_MOST width and an EXACTLY
     * height, then laid out over the whole centerRect.
     */
    fun setCenterView(view: View) {
        removeView(centerView)
        centerView = view
        addView(view)
        requestLayout()
    }
}
