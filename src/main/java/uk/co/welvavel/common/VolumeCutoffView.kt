package uk.co.welvavel.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Draws a 300° ring gauge with a gap at the bottom. The live volume fills the ring, and a
 * draggable handle marks the cutoff.
 */
class VolumeCutoffView(theme: AppTheme, context: Context) : View(context) {

    private var isUserPressed = false
    private var mVolumeCutoffChangedListener: OnVolumeCutoffChangedListener? = null
    private var gaugeCutoff = 0.3f
    private var gaugeValue = 1f
    /**
     * Angles use Canvas.drawArc's frame, which is degrees clockwise from 3 o'clock. The arc runs
     * from 120° to 420°, leaving a 60° gap centred at the bottom.
     */
    private val arcStartAngle_degrees = 120f
    private val arcSweepAngle_degrees = 300f
    private val gaugeRect = RectF()
    private val circleRect = RectF()
    private val generalPaint = Paint()
    private var gaugeWidth = 5f
    // The live value acts as a fill over the range to highlight how far above the cutoff it is.
    private var liveValueAngle_degrees = arcStartAngle_degrees
    /**
     * Kept in the same frame as drawArc, from 120 up to 420. The initial 0.3 cutoff maps to 120 +
     * 0.3 × 300 = 210.
     */
    private var cutoffAngle_degrees = arcStartAngle_degrees
    private var circleColor: Int = 0
    private var liveVolumeColor: Int = 0

    init {
        generalPaint.isAntiAlias = true
        circleColor = theme.color(AppTheme.Element.menu)
        liveVolumeColor = theme.color(AppTheme.Element.liveVolume)
    }

    override fun onDraw(canvas: Canvas) {
        // Draw the background arc
        generalPaint.style = Paint.Style.STROKE
        // The paint is shared and the handle leaves it in FILL at the end, so style and width must
        // be reset on every draw.
        generalPaint.strokeWidth = gaugeWidth
        generalPaint.color = Color.GRAY
        canvas.drawArc(
            gaugeRect, arcStartAngle_degrees, arcSweepAngle_degrees, false, generalPaint
        )
        // Draw the live volume arc

        // First draw below the cutoff in a different colour
        val arc1Angle = min(liveValueAngle_degrees, cutoffAngle_degrees)
        // Sweeps from the arc start to the lower of live value and cutoff. The sweep is zero when
        // both sit at the start.
        generalPaint.color = circleColor
        canvas.drawArc(
            gaugeRect, arcStartAngle_degrees, arc1Angle - arcStartAngle_degrees,
            false, generalPaint
        )
        // Now draw the rest of the live arc in a different colour
        if (liveValueAngle_degrees > cutoffAngle_degrees) {
            // Only the part of the live value above the cutoff gets the live colour.
            generalPaint.color = liveVolumeColor
            canvas.drawArc(
                gaugeRect, cutoffAngle_degrees, liveValueAngle_degrees - cutoffAngle_degrees,
                false,
                generalPaint
            )
        }
        // Draw the circle for the handle
        generalPaint.style = Paint.Style.FILL
        generalPaint.strokeWidth = 0f
        generalPaint.color = circleColor
        canvas.drawCircle(
            circleRect.centerX(), circleRect.centerY(),
            circleRect.width() / 2, generalPaint
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val mWidth = r - l
        val mHeight = b - t

        // The gaugeRect is a square centered in the container, sized at 80% of the
        // smaller dimension.
        val squareWidth = min(mWidth, mHeight) * 0.8f
        // For example, a 500×400 view gives a 320 square with a 90 left and 40 top margin. The
        // handle is then 64 across and the ring about 21.3 wide.
        val topMargin = (mHeight - squareWidth) / 2
        val leftMargin = (mWidth - squareWidth) / 2
        gaugeRect.set(
            leftMargin, topMargin, leftMargin + squareWidth,
            topMargin + squareWidth
        )
        val bulbSize = squareWidth / 5
        circleRect.set(0f, 0f, bulbSize, bulbSize)
        gaugeWidth = bulbSize / 3
        // gaugeRect has just changed, so the handle must be placed again on the new ring.
        setCutoffValue(gaugeCutoff)
    }

    fun setCutoffValue(val_normalized: Float) {
        gaugeCutoff = Utils.boundF(val_normalized, 0f, 1f)
        cutoffAngle_degrees = arcStartAngle_degrees + gaugeCutoff * arcSweepAngle_degrees
        // Adding 90° before sin and -cos yields r·cos(a), r·sin(a) in the y-down drawArc frame, so
        // the handle lands on the arc end. A cutoff of 0 puts it at 120°, below and left of
        // centre.
        val cutoffAngle_rad = Math.toRadians(cutoffAngle_degrees.toDouble() + 90).toFloat()
        val delta_x =
            (sin(cutoffAngle_rad.toDouble()) * (gaugeRect.height() / 2)).toFloat()
        val delta_y =
            (-1.0 * (gaugeRect.height() / 2) * cos(cutoffAngle_rad.toDouble())).toFloat()
        val new_x = gaugeRect.centerX() + delta_x
        val new_y = gaugeRect.centerY() + delta_y
        val newRad = circleRect.width() / 2
        circleRect.offsetTo(new_x - newRad, new_y - newRad)
        invalidate()
    }

    fun setGaugeValue(val_normalized: Float) {
        gaugeValue = Utils.boundF(val_normalized, 0f, 1f)
        // For example, 0.5 maps to 270°, straight up at the top of the ring.
        liveValueAngle_degrees = arcStartAngle_degrees + gaugeValue * arcSweepAngle_degrees
        invalidate()
    }

    // Detect touch and align with the view
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val angle = pressAngle(event.x, event.y)
        var p = 0f
        if (angle > -1000) {
            // -1000 marks a press off the ring; only presses on the ring give a value
            p = angle / arcSweepAngle_degrees
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (angle > -1000) {
                    isUserPressed = true
                    setCutoffValue(p)
                }
                // Returning true on ACTION_DOWN, even off the ring, keeps the rest of the gesture
                // coming to this view.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (angle > -1000 && isUserPressed) {
                    setCutoffValue(p)
                } else {
                    // Dragging off the ring ends the press, and a gesture that did not begin on
                    // the ring moves nothing. The flag is cleared before notifying,
                    // so only the first move off the ring reports to the listener. The handle
                    // keeps its last place on the ring (p is 0 off the ring).
                    val isDirtySave = isUserPressed
                    isUserPressed = false
                    if (isDirtySave) {
                        updatePersistedCutoff()
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (angle > -1000) {
                    // The listener hears once per gesture, on release or on leaving the ring, and
                    // only if the press began on the ring. Moves only redraw.
                    val isDirtySave = isUserPressed
                    isUserPressed = false
                    if (isDirtySave) {
                        setCutoffValue(p)
                        updatePersistedCutoff()
                    }
                } else {
                    isUserPressed = false
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel drops the press without notifying; the handle stays where the last move
                // left it.
                isUserPressed = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * @param x, X pressed
     * @param y, Y pressed
     * @return degree of the circle from the start of the arc, or -1000 when the press is off the ring
     * or in the bottom gap
     */
    internal fun pressAngle(x: Float, y: Float): Float {
        val delta_x = (x - gaugeRect.centerX()).toDouble()
        // y is negated so that up is positive.
        val delta_y = (-1 * (y - gaugeRect.centerY())).toDouble()
        val distance = sqrt(
            (delta_x).pow(2.0) + (delta_y).pow(2.0)
        )
        val gaugeRadius = gaugeRect.width() / 2
        // Presses count within one handle diameter either side of the ring. A radius of 160 with a
        // 64 handle accepts 96 to 224 from centre.
        if (distance > gaugeRadius + circleRect.width()
            || distance < gaugeRadius - circleRect.width()
        ) {
            return -1000f
        }
        // The swapped arguments give the angle clockwise from 12 o'clock, in (-π, π], which is
        // then moved to [0, 2π).
        var angle = atan2(delta_x, delta_y)
        if (angle < 0) {
            angle += 2.0 * PI
        }
        // Subtracting 90° moves to drawArc's frame, then removing the 120° arc start makes 0 the
        // arc start.
        angle -= PI / 2
        angle -= arcStartAngle_degrees * PI / 180.0
        // A press straight down gives 180 − 90 − 120 = −30, wrapped to 330.
        if (angle > 2.0 * PI) {
            angle -= 2.0 * PI
        } else if (angle < 0) {
            angle += 2.0 * PI
        }
        val angle_degrees = (angle * 180 / PI).toFloat()
        return if (angle_degrees < 0 || angle_degrees > arcSweepAngle_degrees) -1000f else angle_degrees
    }


    /**
     * Does nothing until a listener has been set.
     */
    private fun updatePersistedCutoff() {
        mVolumeCutoffChangedListener?.onVolumeCutoffChanged(gaugeCutoff)
    }

    fun setVolumeCutoffChangedListener(mListener: OnVolumeCutoffChangedListener) {
        mVolumeCutoffChangedListener = mListener
    }

    /**
     * Listener for changes to the [VolumeCutoffView] control.
     */
    interface OnVolumeCutoffChangedListener {

        /**
         * Called whenever the user changes the cutoff value.
         *
         * @param val_normalized the new value, normalized from 0 to 1.
         */
        fun onVolumeCutoffChanged(val_normalized: Float)
    }
}
