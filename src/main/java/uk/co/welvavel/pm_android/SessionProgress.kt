/*
 * Draws a half-circle session gauge and lets the user seek by dragging a thumb around it. The
 * gauge runs from the left end (progress 0) over the top to the right end (progress 1).
 * updateSessionNotes stores bars and requests layout. onLayout then calls calcDrawing, which
 * caches the band outline, the boundary tick paths and the drag area. onDraw draws the progress
 * arc, band, ticks and thumb from the shared normalized progress, and records the thumb centre
 * that onTouchEvent hit-tests against. While dragging, and for 100 ms after release, setProgress
 * is ignored so external updates cannot move the thumb.
 */
package uk.co.welvavel.pm_android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import uk.co.welvavel.common.AppTheme
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class SessionProgress(private var mSessionProgressListener: SessionProgressListener, context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {
    interface SessionProgressListener {
        /**
         * progress_normalized is always within 0..1, and eventType is the MotionEvent action
         * (DOWN, MOVE or UP) that produced it.
         */
        fun onThumbMoved(progress_normalized: Double, eventType: Int)
    }

    private var thumbCircleRadius = 0f
    /**
     * Distance from the gauge centre to the thumb circle's centre, which sits inside the band,
     * nearer the centre.
     */
    private var thumbCircleCenterRadius = 0f
    /**
     * Written by onDraw and read by the ACTION_DOWN hit test, so hit testing uses the thumb
     * position from the last draw.
     */
    private var thumbCircleCenterX = 0.0
    private var thumbCircleCenterY = 0.0
    private var barWidth = 0f

    /**
     * Side of the square touch target around the thumb, and the margin that dragBounds adds around
     * the gauge.
     */
    private val grabSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66f, resources.displayMetrics)
    private var gaugeCenterX = 0f
    private var gaugeCenterY = 0f
    private val generalPaint = Paint()
    private var layoutRect = Rect()
    private var middleRadius = 0f
    private var draggingThumb = false
    private var mProgressThroughSession_normalized = 0.0
    private val barPath = Path()
    private val tuneLinesPath = Path()
    private val partLinesPath = Path()
    private val partRepeatLinesPath = Path()
    private val thumbTrianglePath = Path()
    private var mNotes = SessionNotes.Notes()
    private var mainColor = 0
    private var progressColor = 0
    private var thumbColor = 0
    private var dragBounds = RectF()
    private val progressRect = RectF()
    private val thumbBounds = RectF()
    private val thumbGrabRect: RectF
    /**
     * True for 100 ms after a drag ends, so setProgress calls in that window are dropped.
     */
    private var seekGracePeriod = false

    private val barStrokeWidth = 3f
    private val tuneLineStrokeWidth = 5f
    private val partLineStrokeWidth = 3f
    private val partRepeatLineStrokeWidth = 3f

    init {
        // ViewGroup skips onDraw by default, so nothing would be drawn without this.
        setWillNotDraw(false)
        generalPaint.isAntiAlias = true
        thumbGrabRect = RectF(0f, 0f, grabSize, grabSize)
        updateTheme()
    }

    /**
     * Both desired dimensions start from suggestedMinimumHeight. EXACTLY takes the given size,
     * AT_MOST caps the desired size at it, and UNSPECIFIED keeps the desired size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredSize = suggestedMinimumHeight
        var desiredWidth = desiredSize
        var desiredHeight = desiredSize

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        desiredHeight = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> Math.min(desiredHeight, heightSize)
            else -> {
                desiredHeight
            }
        }

        desiredWidth = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> Math.min(desiredWidth, widthSize)
            else -> {
                desiredWidth
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    /**
     * No children are placed; layout only recomputes geometry in local coordinates.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        layoutRect.set(0, 0, right - left, bottom - top)
        calcDrawing()
    }

    /**
     * Geometry scales with width only. For a width of 400, the radius is 200 and the stroke width
     * is 20. The band's outer and inner radii are 190 and 170, the middle is 180, and tick lengths
     * are 40, 30 and 20. The thumb radius is 10, and its centre sits at 190 - 40 - 5 = 145.
     */
    private fun calcDrawing() {
        val radius = layoutRect.width() / 2f
        val strokeWidth = radius * 0.1f
        val outerRadius = radius - radius * 0.05f
        val innerRadius = outerRadius - strokeWidth
        middleRadius = outerRadius - strokeWidth / 2f
        val partLineLength = strokeWidth + strokeWidth / 2
        val tuneLineLength = strokeWidth * 2
        barWidth = strokeWidth
        gaugeCenterX = layoutRect.width() / 2f
        gaugeCenterY = layoutRect.height() / 2f
        thumbCircleRadius = barWidth / 2f
        thumbCircleCenterRadius = outerRadius - tuneLineLength - thumbCircleRadius / 2f
        val outerRect = RectF(
            gaugeCenterX - outerRadius,
            gaugeCenterY - outerRadius,
            gaugeCenterX + outerRadius,
            gaugeCenterY + outerRadius
        )
        val innerRect = RectF(
            gaugeCenterX - innerRadius,
            gaugeCenterY - innerRadius,
            gaugeCenterX + innerRadius,
            gaugeCenterY + innerRadius
        )
        // The progress arc is stroked at barWidth on the middle radius, so it fills the band
        // between the inner and outer edges.
        progressRect[gaugeCenterX - middleRadius, gaugeCenterY - middleRadius, gaugeCenterX + middleRadius] =
            gaugeCenterY + middleRadius
        barPath.reset()
        // Outer arc from left to right, then inner arc back from right to left, closed into a band
        // outline.
        barPath.arcTo(outerRect, startAngle_degrees, angleRange_degrees)
        barPath.arcTo(innerRect, endAngle_degrees, -angleRange_degrees)
        barPath.close()
        tuneLinesPath.reset()
        partLinesPath.reset()
        partRepeatLinesPath.reset()
        // Returning here also skips the dragBounds update below, so with no bars updateSlider
        // rejects every move unless an earlier layout set the bounds.
        if (mNotes.bars.size < 1) return
        // The session length is where the last bar ends: its start frame plus its frame count.
        val totalFrames = (mNotes.bars[mNotes.bars.size - 1].barStartFrame() + mNotes.bars[mNotes.bars.size - 1].numFrames).toDouble()

        var lastTI = mNotes.bars[0].tuneIndex
        var lastRI = mNotes.bars[0].tuneRepeatIndex
        var lastPI = mNotes.bars[0].partIndex
        var lastPRI = mNotes.bars[0].partRepeatIndex
        // Each bar is compared with the one before it; the first bar matches itself, so no tick is
        // drawn at the start. A change of tune or tune repeat gives the longest tick. Otherwise, a
        // change of part gives the middle length, and a change of part repeat alone gives
        // barWidth.
        for (bar in mNotes.bars) {
            var length = -1f
            if (bar.tuneIndex != lastTI || bar.tuneRepeatIndex != lastRI) {
                length = tuneLineLength
            } else if (bar.partIndex != lastPI || bar.partRepeatIndex != lastPRI) {
                length = if (bar.partIndex == lastPI) {
                    barWidth
                } else {
                    partLineLength
                }
            }
            if (length > -1) {
                // The path is chosen by comparing lengths. These are 2, 1.5 and 1 times the stroke
                // width, so they differ unless the width is zero.
                val path = when (length) {
                    tuneLineLength -> tuneLinesPath
                    partLineLength -> partLinesPath
                    barWidth -> partRepeatLinesPath
                    else -> partRepeatLinesPath
                }
                val startFrame = bar.barStartFrame()
                // radiansPerPercent is π/100, so percent maps onto the half-circle. A bar starting
                // at frame 250 of 1000 is 25%, giving -π + π/4 = -3π/4, up and to the left.
                val angle = radiansPerPercent * (startFrame * 100 / totalFrames) + startAngle_radians
                val startX = gaugeCenterX + outerRadius * cos(angle)
                val startY = gaugeCenterY + outerRadius * sin(angle)
                // The tick starts at the outer edge and runs inward toward the centre by length.
                val endX = startX - length * cos(angle)
                val endY = startY - length * sin(angle)

                path.moveTo(startX.toFloat(), startY.toFloat())
                path.lineTo(endX.toFloat(), endY.toFloat())
            }
            lastTI = bar.tuneIndex
            lastRI = bar.tuneRepeatIndex
            lastPI = bar.partIndex
            lastPRI = bar.partRepeatIndex
        }
        // The area extends grabSize past the circle on the left, top and right, but only grabSize
        // below the centre line.
        dragBounds.set(
            gaugeCenterX - radius - grabSize,
            gaugeCenterY - radius - grabSize,
            gaugeCenterX + radius + grabSize,
            gaugeCenterY + grabSize
        )
    }


    override fun onDraw(canvas: Canvas) {
        // paint progress
        generalPaint.strokeWidth = barWidth
        generalPaint.style = Paint.Style.STROKE
        generalPaint.color = progressColor
        val progressAsAngle = startAngle_degrees + angleRange_degrees * mProgressThroughSession_normalized
        // The sweep is 180° times progress, so 0.5 draws the quarter up to the top.
        canvas.drawArc(progressRect, startAngle_degrees, (progressAsAngle - startAngle_degrees).toFloat(), false, generalPaint)

        // paint background
        generalPaint.strokeWidth = barStrokeWidth
        generalPaint.style = Paint.Style.STROKE
        generalPaint.shader = null
        generalPaint.color = mainColor
        canvas.drawPath(barPath, generalPaint)

        // paint lines on main bar
        generalPaint.strokeWidth = tuneLineStrokeWidth
        canvas.drawPath(tuneLinesPath, generalPaint)
        generalPaint.strokeWidth = partLineStrokeWidth
        canvas.drawPath(partLinesPath, generalPaint)
        generalPaint.strokeWidth = partRepeatLineStrokeWidth
        canvas.drawPath(partRepeatLinesPath, generalPaint)

        // paint slider bar
        val sliderAngle = startAngle_radians + mProgressThroughSession_normalized * angleRange_radians
        val startTri_X = gaugeCenterX + middleRadius * cos(sliderAngle)
        val startTri_Y = gaugeCenterY + middleRadius * sin(sliderAngle)
        thumbCircleCenterX = gaugeCenterX + thumbCircleCenterRadius * cos(sliderAngle)
        thumbCircleCenterY = gaugeCenterY + thumbCircleCenterRadius * sin(sliderAngle)

        // thumb
        val adjacent = middleRadius - thumbCircleCenterRadius
        // The apex lies at middleRadius, which is 1.75 stroke widths from the thumb centre against
        // a radius of 0.5. The cosine is therefore fixed at 2/7, about 1.28 rad. That is the angle
        // at which lines from the apex touch the circle.
        val thumbAngle = Math.acos((thumbCircleRadius / adjacent).toDouble()).toFloat()
        val x = thumbCircleRadius * cos(thumbAngle)
        val y = thumbCircleRadius * sin(thumbAngle)

        // (x, y) is rotated by sliderAngle into the two tangent points on either side of the
        // radial line. The triangle from the apex to them blends into the circle.
        val lineStartX = thumbCircleCenterX + x * cos(sliderAngle) + y * sin(sliderAngle)
        val lineStartY = thumbCircleCenterY + x * sin(sliderAngle) - y * cos(sliderAngle)
        val lineEndX = thumbCircleCenterX + x * cos(sliderAngle) - y * sin(sliderAngle)
        val lineEndY = thumbCircleCenterY + x * sin(sliderAngle) + y * cos(sliderAngle)

        generalPaint.strokeWidth = 0f
        generalPaint.style = Paint.Style.FILL

        generalPaint.shader = null
        generalPaint.color = thumbColor
        canvas.drawCircle(thumbCircleCenterX.toFloat(), thumbCircleCenterY.toFloat(), thumbCircleRadius, generalPaint)
        thumbTrianglePath.reset()
        thumbTrianglePath.moveTo(startTri_X.toFloat(), startTri_Y.toFloat())
        thumbTrianglePath.lineTo(lineEndX.toFloat(), lineEndY.toFloat())
        thumbTrianglePath.lineTo(lineStartX.toFloat(), lineStartY.toFloat())
        thumbTrianglePath.close()
        canvas.drawPath(thumbTrianglePath, generalPaint)
    }

    fun updateTheme() {
        // Reads three colours from the theme singleton; called from init as well, so colours are
        // set before the first draw.
        val theme = BrawTheme.getInstance()
        mainColor = theme.color(AppTheme.Element.lightText)
        progressColor = theme.color(AppTheme.Element.active)
        thumbColor = theme.color(AppTheme.Element.medText)
        invalidate()
    }

    fun updateSessionNotes(notes: SessionNotes.Notes) {
        // Empty note sets are ignored, keeping the previous ticks. requestLayout makes the next
        // layout pass rebuild the paths through calcDrawing.
        if (notes.bars.size > 0) {
            mNotes = notes
            requestLayout()
        }
    }

    fun setProgress(progress_normalized: Double) {
        if (!draggingThumb && !seekGracePeriod) {
            // Out-of-range input is clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0. Redraw
            // happens only when the value actually changes.
            val updatedProgress = max(0.0, min(1.0, progress_normalized))
            if (mProgressThroughSession_normalized != updatedProgress) {
                mProgressThroughSession_normalized = updatedProgress
                invalidate()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A grabSize square centred on the thumb circle centre from the last onDraw.
                thumbBounds.set(thumbGrabRect)
                thumbBounds.offset((thumbCircleCenterX - thumbGrabRect.width() / 2).toFloat(), (thumbCircleCenterY - thumbGrabRect.height() / 2).toFloat())
                if (thumbBounds.contains(x, y)) {
                    draggingThumb = true
                    updateSlider(x, y)
                    mSessionProgressListener.onThumbMoved(mProgressThroughSession_normalized, event.action)
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                // Only a release that ends a drag notifies the listener and starts the grace
                // period. Handler() posts to the looper of the thread delivering touches.
                val needUpdate = draggingThumb
                draggingThumb = false
                if (needUpdate) {
                    mSessionProgressListener.onThumbMoved(mProgressThroughSession_normalized, event.action)
                    seekGracePeriod = true
                    performClick()
                    Handler().postDelayed({ seekGracePeriod = false }, 100)
                    return true
                }
            }

            // updateSlider returns true only while dragging inside dragBounds. Other moves fall
            // through to the base handling.
            MotionEvent.ACTION_MOVE -> if (updateSlider(x, y)) {
                if (draggingThumb) {
                    mSessionProgressListener.onThumbMoved(mProgressThroughSession_normalized, event.action)
                }
                return true
            }

            // A cancelled drag is not reported to the listener; progress stays wherever the last
            // move left it.
            MotionEvent.ACTION_CANCEL -> if (draggingThumb) {
                draggingThumb = false
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateSlider(x: Float, y: Float): Boolean {
        if (draggingThumb && dragBounds.contains(x, y)) {
            val xDelta = x - gaugeCenterX
            val yDelta = y - gaugeCenterY
            // atan2(-yDelta, xDelta) is the angle with y pointing up, and 3π minus it makes
            // left-to-right over the top run 0..π. Straight up gives atan2 = π/2, so 3π - π/2 =
            // 2.5π, which normalizes to 0.5π, giving progress 0.5.
            val angle = 2 * PI - atan2(-yDelta, xDelta) + PI
            var clampedAngle = angle
            //normalize angle
            while (clampedAngle > 2 * PI) clampedAngle -= 2 * PI
            // Touches below the centre line snap to the nearer end. Angles from 1.5π to 2π come
            // from the lower left and give 0. Angles between π and 1.5π come from the lower right
            // and give π, that is, progress 1.
            if (clampedAngle >= PI / 2 + PI ) {
                clampedAngle = 0.0
            } else if (clampedAngle > PI) {
                clampedAngle = PI
            }
            clampedAngle = max(0.0, min(clampedAngle, PI))
            mProgressThroughSession_normalized = max(0.0, min(clampedAngle / PI, 1.0))
            invalidate()
            return true
        }
        return false
    }

    /**
     * Runs the base click handling, including its listener and accessibility event, and reports
     * the click as handled whatever it returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    companion object {
        private const val TAG = "SP"

        // math constants
        private const val startAngle_radians = -PI
        private const val endAngle_radians = 0.0
        private const val angleRange_radians = PI
        private const val startAngle_degrees = -180f
        private const val endAngle_degrees = 0f
        private const val angleRange_degrees = 180f
        private const val radiansPerPercent = 2 * PI / 200
    }
}
