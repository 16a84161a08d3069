/*
 * Draws a circular metronome gauge as a ViewGroup: a ring with a numbered circle and tick per main
 * beat, thinner subdivision ticks, an arc for progress through the current beat, and text labels,
 * and it hosts a play button, a tap button and a SessionProgress child. onMeasure fixes a square
 * gauge at the bottom and calls calcDrawing, which caches tick, circle and text coordinates from
 * the current bar. onLayout then places the children from the inner radius cached there, so
 * measure must come before layout. setBar and setProgressPercent feed in data, and onDraw reads
 * only cached values.
 */
package uk.co.welvavel.pm_android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import java.text.DecimalFormat
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RoundedButton
import uk.co.welvavel.common.Utils

/**
 * The listener is handed straight to the SessionProgress child created in init; the view itself
 * keeps no reference to it.
 */
class MetronomeGaugeView @JvmOverloads constructor(
    sessionProgressListener: SessionProgress.SessionProgressListener,
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    /**
     * Read by updatePlayButton to pick the tint; assigning it directly does not retint the button,
     * whereas setIsPlaying does both.
     */
    var isPlaying = false

    var playButton: ImageButton
    var tapButton: RoundedButton
    val sessionProgress: SessionProgress
    /**
     * True while the play button is held, which switches its tint to the dimmed variant.
     */
    private var isGaugeButtonPressed: Boolean = false
    /**
     * The four tint colours are filled by updateTheme; the dimmed ones are blended 20% toward the
     * theme's dimTo colour.
     */
    private var playingColor = 0
    private var stoppedColor = 0
    private var dimmedPlayingColor = 0
    private var dimmedStoppedColor = 0

    /**
     * Fraction of the bar already played, clamped to 0..1 by setProgressPercent; onDraw turns it
     * into degrees as 360 times this value.
     */
    private var mProgressThroughBar_normalized: Double = 0.0
    /**
     * Index of the beat being played; onDraw uses it only when it lies inside beatFrames and
     * numBeats is above zero.
     */
    private var mCurrentBeatIndex: Int = 0

    private var tickColor = 0
    private var beatLabelColor = 0

    /**
     * Changing the session text also refits its font, because setSessionFontSize sizes the font
     * for the new string; the other text setters only redraw.
     */
    var sessionText: String = ""
        set(value) {
            // Equal values are ignored, so repeated updates with the same text cause no refit or
            // redraw.
            if (value != field) {
                field = value
                setSessionFontSize()
                this.invalidate()
            }
        }

    var tuneText: String = ""
        set(value) {
            if (value != field) {
                field = value
                this.invalidate()
            }
        }

    var partText: String = ""
        set(value) {
            if (value != field) {
                field = value
                this.invalidate()
            }
        }

    var barText: String = ""
        set(value) {
            if (value != field) {
                field = value
                this.invalidate()
            }
        }

    /**
     * Cached drawing data for one main beat, in view pixels. textSize is a multiplier of
     * circleRadius, not a pixel size; the animator drives it from 2.5 down to 1, so a newly hit
     * beat's label starts at two and a half times the circle radius and shrinks back.
     */
    data class MainBeatItem(
        var tickStart: Pair<Float, Float> = Pair(0f, 0f),
        var tickEnd: Pair<Float, Float> = Pair(0f, 0f),
        var circleCenter: Pair<Float, Float> = Pair(0f, 0f),
        var circleRadius: Float = 0f,
        var beatLabel: String = "",
        var textSize: Float = 1f,
        val animator: ValueAnimator = ValueAnimator.ofFloat(2.5f, 1f)
    )

    /**
     * Start and end of one subdivision tick, running across the band from the inner to the outer
     * radius.
     */
    data class SubdivisionItem(
        var tickStart: Pair<Float, Float> = Pair(0f, 0f),
        var tickEnd: Pair<Float, Float> = Pair(0f, 0f)
    )

    /**
     * Exactly MAX_BEATS items are made once, labelled "1" to "5". Each animator's listener writes
     * its value into textSize but does not invalidate, so the animation shows only while
     * setProgressPercent keeps being called and requests redraws because an animator is started.
     */
    private val mainBeatItems = Array<MainBeatItem>(MAX_BEATS) {
        MainBeatItem().apply {
            beatLabel = (it + 1).toString()
            animator.addUpdateListener { animation -> textSize = animation.animatedValue as Float }
        }
    }
    /**
     * Grows on demand in calcDrawing and is never shrunk; drawTicks limits itself to the bar's
     * numSubdivisions, so extra cached entries are kept but not drawn.
     */
    private val subdivisionItems = ArrayList<SubdivisionItem>()

    /**
     * 22dp converted to pixels and rounded; caps every text size derived from the band width. At
     * density 2 this is 44px.
     */
    private val maximumTextSize: Float =
        round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics))
    private var partBarTextSize: Float = 0f
    private var tuneTextSize: Float = 0f
    private var sessionTextSize: Float = 0f

    private val generalPaint = Paint()
    private val mTwoDForm: DecimalFormat = DecimalFormat("#.#")

    private var layoutRect: Rect = Rect()

    private val gaugeCenter = PointF()
    private var gaugeBandWidth = 0f
    private var gaugeInnerRadius = 0f
    /**
     * Share of the dimTo colour mixed into the pressed-state tints.
     */
    private val dimPercent_normalized = 0.2f

    /**
     * Holds a default Bar until setBar is called; calcDrawing and onDraw both read its frame
     * arrays.
     */
    private var mCurrentBar = SessionNotes.Bar()
    /**
     * Number of beats actually drawn: the bar's numBeats clamped to 0..MAX_BEATS, so beats past
     * the fifth are not shown.
     */
    private var numBeats: Int = 0
    /**
     * gaugeRect is the square holding the whole gauge; gaugeBandRect is inset by half the band
     * width so that a stroke of gaugeBandWidth along it fills the ring exactly.
     */
    private val gaugeRect = RectF()
    private val gaugeBandRect = RectF()

    private var tuneTextPos: PointF = PointF()
    private var partTextPos: PointF = PointF()
    private var barTextPos: PointF = PointF()
    private var sessionTextPos: PointF = PointF()


    /**
     * setWillNotDraw(false) is needed because a ViewGroup skips its own onDraw by default.
     * Children are drawn after onDraw in the order they are added, so SessionProgress is drawn
     * above the buttons and all three above the gauge text.
     */
    init {
        this.setWillNotDraw(false)
        playButton = ImageButton(context)
        playButton.id = Utils.generateViewId()
        playButton.scaleType = ImageView.ScaleType.FIT_CENTER
        playButton.setImageResource(R.drawable.ic_braw_asset_play)
        playButton.setBackgroundColor(Color.TRANSPARENT)
        playButton.setPadding(0, 0, 0, 0)
        addView(playButton)

        tapButton = RoundedButton(BrawTheme.getInstance(), context).apply {
            setHideImage(true)
            title = "TAP"
        }
        addView(tapButton)

        sessionProgress = SessionProgress(sessionProgressListener, context)
        sessionProgress.id = Utils.generateViewId()
        addView(sessionProgress)

        generalPaint.isAntiAlias = true
        mTwoDForm.minimumFractionDigits = 1

        // Must follow child creation, since updateTheme retints playButton and forwards the theme
        // to tapButton and sessionProgress.
        updateTheme()
    }

    /**
     * Takes the given size for EXACTLY, the smaller of the suggested minimum and the limit for
     * AT_MOST, and the suggested minimum otherwise. The gauge is a square of side min(width,
     * height minus 10%), pinned to the bottom and centred horizontally. Example: 500x600 exact
     * gives side min(500, 540)=500, gaugeRect (0,100,500,600), band width 50 and gaugeBandRect
     * (25,125,475,575).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var desiredWidth = suggestedMinimumWidth
        var desiredHeight = suggestedMinimumHeight

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        when (heightMode) {
            MeasureSpec.EXACTLY -> desiredHeight = heightSize
            MeasureSpec.AT_MOST -> desiredHeight = kotlin.math.min(desiredHeight, heightSize)
            MeasureSpec.UNSPECIFIED -> {
            }
            else -> {
            }
        }

        when (widthMode) {
            MeasureSpec.EXACTLY -> desiredWidth = widthSize
            MeasureSpec.AT_MOST -> desiredWidth = kotlin.math.min(desiredWidth, widthSize)
            MeasureSpec.UNSPECIFIED -> {
            }
            else -> {
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight)

        val playEdge = kotlin.math.min(
            desiredWidth,
            desiredHeight - (desiredHeight * minimumTopSpaceProportion).toInt()
        )
        val left =
            (desiredWidth - playEdge) / 2f //to centre horizontally
        val top = desiredHeight - playEdge
        gaugeBandWidth = playEdge / 10f
        val inset = gaugeBandWidth / 2f
        gaugeRect.set(left, top.toFloat(), left + playEdge, top.toFloat() + playEdge)
        gaugeBandRect.set(
            gaugeRect.left + inset,
            gaugeRect.top + inset,
            gaugeRect.right - inset,
            gaugeRect.bottom - inset
        )

        // Geometry depends on gaugeRect, so it is recomputed on every measure; onLayout relies on
        // the gaugeInnerRadius set here.
        calcDrawing()
    }

    /**
     * Places the three children relative to the gauge centre, recomputed here from the laid-out
     * size; it matches gaugeRect because onMeasure pinned the square to the bottom.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        layoutRect.set(0, 0, width, height)

        val gaugeTop = height - gaugeRect.height()
        val radius = gaugeRect.height() / 2f

        gaugeCenter.x = kotlin.math.round(width / 2f)
        gaugeCenter.y = gaugeTop + radius

        // SessionProgress fills the square around the inner disk, side 2*gaugeInnerRadius; a 500px
        // gauge with band 50 gives 400px.
        val sessionProgressLeft = (gaugeCenter.x - gaugeInnerRadius).toInt()
        val sessionProgressTop = (gaugeCenter.y - gaugeInnerRadius).toInt()
        val sessionProgressRight = (gaugeCenter.x + gaugeInnerRadius).toInt()
        val sessionProgressBottom = (gaugeCenter.y + gaugeInnerRadius).toInt()

        sessionProgress.measure(
            MeasureSpec.makeMeasureSpec(sessionProgressRight - sessionProgressLeft, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(sessionProgressBottom - sessionProgressTop, MeasureSpec.EXACTLY)
        )
        sessionProgress.layout(sessionProgressLeft, sessionProgressTop, sessionProgressRight, sessionProgressBottom)

        // The play button is a square 30% of the radius, centred on the gauge: 75px for a 500px
        // gauge.
        val playButtonEdge =
            round((radius * 0.3f).toDouble()).toFloat().toInt()

        playButton.measure(
            MeasureSpec.makeMeasureSpec(playButtonEdge, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(playButtonEdge, MeasureSpec.EXACTLY)
        )
        val playButtonWidth = playButton.measuredWidth
        val playButtonHeight = playButton.measuredHeight

        val playButtonCentreAdjustX = playButtonWidth / 2f
        // Uses the width for the vertical offset too; the button was measured as an exact square,
        // so both are equal.
        val playButtonCentreAdjustY = playButtonWidth / 2f

        val playButtonAdjustedLeft =
            round((gaugeCenter.x - playButtonCentreAdjustX).toDouble()).toFloat().toInt()
        val playButtonAdjustedTop =
            round((gaugeCenter.y - playButtonCentreAdjustY).toDouble()).toFloat().toInt()
        val playButtonAdjustedRight = playButtonAdjustedLeft + playButtonWidth
        val playButtonAdjustedBottom = playButtonAdjustedTop + playButtonHeight

        playButton.layout(
            playButtonAdjustedLeft,
            playButtonAdjustedTop,
            playButtonAdjustedRight,
            playButtonAdjustedBottom
        )

        // The tap button is twice as wide as it is tall, its height 10% of the gauge. It is
        // centred horizontally with its middle half a radius below the centre, so a 500px gauge
        // gives a 100x50 button centred 125px below the centre.
        val buttonEdge = (gaugeRect.height() * 0.1).toInt()
        tapButton.measure(
            MeasureSpec.makeMeasureSpec(buttonEdge * 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(buttonEdge, MeasureSpec.EXACTLY)
        )
        val tapButtonMeasuredWidth = tapButton.measuredWidth
        val tapButtonMeasuredHeight = tapButton.measuredHeight
        val tapButtonCentreAdjustX = tapButtonMeasuredWidth / 2f
        val tapButtonCentreAdjustY = tapButtonMeasuredHeight / 2

        val tapButtonAdjustedLeft =
            round((gaugeCenter.x - tapButtonCentreAdjustX).toDouble()).toFloat().toInt()
        val tapButtonAdjustedTop =
            round((gaugeCenter.y + radius / 2 - tapButtonCentreAdjustY).toDouble()).toFloat()
                .toInt()
        val tapButtonAdjustedRight = tapButtonAdjustedLeft + tapButtonMeasuredWidth
        val tapButtonAdjustedBottom = tapButtonAdjustedTop + tapButtonMeasuredHeight

        tapButton.layout(
            tapButtonAdjustedLeft,
            tapButtonAdjustedTop,
            tapButtonAdjustedRight,
            tapButtonAdjustedBottom
        )
    }

    /**
     * Turns each beat's and subdivision's frame offset from the first beat into an angle. It
     * starts at -π/2, which is straight up since y grows downward, and goes clockwise one full
     * turn per numFrames. Example: numFrames 4000 with beats at frames 0, 1000, 2000 and 3000
     * gives -90°, 0°, 90° and 180°, placing beats at top, right, bottom and left. Ticks span the
     * inner to outer radius; circles sit on the band's centre line.
     */
    private fun calcDrawing() {
        val mainBeatAngles = mutableListOf<Double>()
        // The clamp also keeps the mainBeatItems indexing below in range.
        numBeats = max(0, min(MAX_BEATS, mCurrentBar.numBeats))
        for (index in 0 until numBeats) {
            mainBeatAngles.add(
                Math.PI * -0.5 +
                        (mCurrentBar.beatFrames[index] - mCurrentBar.beatFrames[0]) / mCurrentBar.numFrames * 2 * Math.PI
            )
        }

        val bandWidth = gaugeBandWidth
        val outerRadius = gaugeRect.width() / 2f
        gaugeInnerRadius = outerRadius - bandWidth

        val cX = gaugeRect.centerX()
        val cY = gaugeRect.centerY()

        for ((index, a) in mainBeatAngles.withIndex()) {
            val x1 = (cX + gaugeInnerRadius *
                    cos(a)).toFloat()
            val y1 = (cY + gaugeInnerRadius *
                    sin(a)).toFloat()
            mainBeatItems[index].tickStart = Pair(x1, y1)

            val x2 = (cX + outerRadius *
                    cos(a)).toFloat()
            val y2 = (cY + outerRadius *
                    sin(a)).toFloat()
            mainBeatItems[index].tickEnd = Pair(x2, y2)

            val x3 = (cX + gaugeBandRect.width() / 2f *
                    cos(a)).toFloat()
            val y3 = (cY + gaugeBandRect.width() / 2f *
                    sin(a)).toFloat()
            mainBeatItems[index].circleCenter = Pair(x3, y3)

            // With band width 50 the circle radius is 20, leaving 5px of band on each side.
            mainBeatItems[index].circleRadius = (bandWidth / 2.5).toFloat()
        }

        // Subdivision angles are also measured from the first main beat, so they line up with the
        // beat ticks.
        val subdivisionAngles = mutableListOf<Double>()
        val numSubdivisions = mCurrentBar.numSubdivisions
        for (index in 0 until numSubdivisions) {
            subdivisionAngles.add(
                Math.PI * -0.5 +
                        (mCurrentBar.subdivisionFrames[index] - mCurrentBar.beatFrames[0]) / mCurrentBar.numFrames * 2 * Math.PI
            )
        }

        // Items are reused across calls and added only when the bar needs more than already exist.
        for ((index, a ) in subdivisionAngles.withIndex()) {
            if (index >= subdivisionItems.size)
                subdivisionItems.add(SubdivisionItem())
            val subDivisionItem = subdivisionItems[index]

            val x1 = (cX + gaugeInnerRadius * cos(a)).toFloat()
            val y1 = (cY + gaugeInnerRadius * sin(a)).toFloat()
            subDivisionItem.tickStart = Pair(x1, y1)

            val x2 = (cX + outerRadius * cos(a)).toFloat()
            val y2 = (cY + outerRadius * sin(a)).toFloat()
            subDivisionItem.tickEnd = Pair(x2, y2)
        }

        // Tune text uses half the band width and part and bar text use a third, each capped by
        // maximumTextSize. At density 1 with band 50 that gives 22px and about 16.7px.
        partBarTextSize = min(maximumTextSize, gaugeBandWidth / 2f)

        tuneTextSize = partBarTextSize
        generalPaint.textSize = tuneTextSize
        // ascent is negative and descent positive, so this is the offset from the baseline to the
        // glyphs' vertical middle; subtracting it centres the text on a y value.
        val textCenter = (generalPaint.descent() + generalPaint.ascent()) / 2f

        tuneTextPos.x = gaugeRect.centerX()
        // Centres the tune text in the free strip above the gauge, at half of gaugeRect.top.
        tuneTextPos.y = gaugeRect.top / 2f - textCenter

        partBarTextSize =
            min(maximumTextSize, gaugeBandWidth / 3)
        // Part text is left-aligned at the gauge's left edge and bar text right-aligned at its
        // right edge, both with baselines one text size below the gauge top.
        partTextPos.x = gaugeRect.left
        partTextPos.y = gaugeRect.top + partBarTextSize
        barTextPos.x = gaugeRect.right
        barTextPos.y = gaugeRect.top + partBarTextSize

        // Session text depends on gaugeInnerRadius, so it is refitted after the radius changes.
        setSessionFontSize()
    }

    /**
     * Starts from the same capped size as the tune text and lets Utils.sizeFontToFit adjust the
     * paint for sessionText against gaugeInnerRadius. The size is then read back from the paint,
     * so whatever that call leaves there is what onDraw uses. The text is centred one third of the
     * way down from the gauge top.
     */
    private fun setSessionFontSize() {
        sessionTextSize = min(maximumTextSize, gaugeBandWidth / 2f)
        generalPaint.textSize = sessionTextSize
        Utils.sizeFontToFit(
            generalPaint,
            sessionText,
            gaugeInnerRadius,
            sessionTextSize
        )
        sessionTextSize = generalPaint.textSize
        val textCenter = (generalPaint.descent() + generalPaint.ascent()) / 2f

        sessionTextPos.x = gaugeRect.centerX()
        sessionTextPos.y = gaugeRect.bottom - gaugeRect.height() * 2 / 3 - textCenter
    }

    // draw
    override fun onDraw(canvas: Canvas) {
        // The background ring and the progress arc are both strokes of full band width along
        // gaugeBandRect, so each covers the ring exactly.
        generalPaint.strokeWidth = gaugeBandWidth
        generalPaint.style = Paint.Style.STROKE
        generalPaint.shader = null

        // draw background of gauge
        generalPaint.color = BrawTheme.getInstance().color(AppTheme.Element.darkText)
        canvas.drawArc(
            gaugeBandRect,
            0f,
            360f,
            false,
            generalPaint
        )

        // Angle in degrees from the bar start to the current beat. It falls back to 0 when the
        // index is out of range or no beats are drawn, and an index past the last drawn beat is
        // clamped to that beat.
        val activeBeatStartAngle =
            if (mCurrentBeatIndex > -1 && mCurrentBeatIndex < mCurrentBar.beatFrames.size && numBeats > 0) {
                val beatIndex = min(mCurrentBeatIndex, numBeats - 1)
                360 * (mCurrentBar.beatFrames[beatIndex] - mCurrentBar.barStartFrame()) / mCurrentBar.numFrames
            } else 0.0

        // The arc covers only the current beat's share, from the beat's start angle to the overall
        // progress. Example: four even beats, index 2 and progress 0.6 give start 180 and sweep
        // 216, so the arc runs from 90° for 36°. If the start lies ahead of the progress, as with
        // progress 0.1 still on index 2, the arc starts at the top and sweeps 36°.
        var activeBeatSweepAngle =
            360 * mProgressThroughBar_normalized
        val sweepInformedAngle =
            if (activeBeatStartAngle > activeBeatSweepAngle) 0.0 else activeBeatStartAngle
        activeBeatSweepAngle -= sweepInformedAngle

        //draw sofar progress
        generalPaint.color = BrawTheme.getInstance().color(AppTheme.Element.medText)
        // Android arc angles run clockwise from 3 o'clock, so -90 puts zero at the top to match
        // calcDrawing.
        canvas.drawArc(
            gaugeBandRect,
            (-90 + sweepInformedAngle).toFloat(),
            activeBeatSweepAngle.toFloat(),
            false,
            generalPaint
        )

        //draw main beat ticks
        drawTicks(canvas)

        // start to draw elements with text

        generalPaint.color = BrawTheme.getInstance().color(AppTheme.Element.lightText)

        // Text is drawn after the ring so it lies on top; the style must switch back to FILL after
        // the strokes used for the arc and ticks.
        generalPaint.style = Paint.Style.FILL

        generalPaint.textSize = tuneTextSize
        generalPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(tuneText, tuneTextPos.x, tuneTextPos.y, generalPaint)

        generalPaint.textSize = partBarTextSize
        generalPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(partText, partTextPos.x, partTextPos.y, generalPaint)

        generalPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(barText, barTextPos.x, barTextPos.y, generalPaint)

        generalPaint.textAlign = Paint.Align.CENTER
        generalPaint.textSize = sessionTextSize
        canvas.drawText(sessionText, sessionTextPos.x, sessionTextPos.y, generalPaint)
    }

    /**
     * Leaves the paint with changed style, colour, width and size, so onDraw sets each attribute
     * it needs again after calling this.
     */
    private fun drawTicks(canvas: Canvas) {
        generalPaint.style = Paint.Style.STROKE
        generalPaint.shader = null
        generalPaint.textAlign = Paint.Align.CENTER

        for (i in 0 until numBeats) {
            val toDraw = mainBeatItems[i]
            // Stroke width 0 draws a one-pixel hairline regardless of scale.
            generalPaint.strokeWidth = 0f
            generalPaint.color = tickColor
            canvas.drawLine(
                toDraw.tickStart.first,
                toDraw.tickStart.second,
                toDraw.tickEnd.first,
                toDraw.tickEnd.second,
                generalPaint
            )

            // The circle uses the tick colour and covers the tick's middle; the style stays FILL
            // for the label text.
            generalPaint.style = Paint.Style.FILL
            canvas.drawCircle(
                toDraw.circleCenter.first,
                toDraw.circleCenter.second,
                toDraw.circleRadius,
                generalPaint
            )

            // Label size is the circle radius times the animated factor, so it equals the radius
            // once the animation ends; the text is centred on the circle using the ascent/descent
            // offset.
            generalPaint.textSize = toDraw.circleRadius * toDraw.textSize
            generalPaint.color = beatLabelColor
            val textCenter = (generalPaint.descent() + generalPaint.ascent()) / 2f
            canvas.drawText(toDraw.beatLabel, toDraw.circleCenter.first, toDraw.circleCenter.second - textCenter, generalPaint)
        }

        // draw subdivision ticks
        generalPaint.strokeWidth = 3f
        // Subdivision ticks are fixed 3px lines in the tick colour, with no circle or label.
        generalPaint.style = Paint.Style.STROKE
        generalPaint.color = tickColor

        // Bounded by both the cached items and the current bar, so a bar with fewer subdivisions
        // than are cached draws only its own.
        for (i in 0 until max(0, min(subdivisionItems.size, mCurrentBar.numSubdivisions))) {
            val toDraw = subdivisionItems[i]

            canvas.drawLine(
                toDraw.tickStart.first,
                toDraw.tickStart.second,
                toDraw.tickEnd.first,
                toDraw.tickEnd.second,
                generalPaint
            )
        }
    }


    /**
     * Reads all colours from the theme singleton. For the Standard theme ticks are light and
     * labels dark; otherwise ticks use the gauge's dark background colour and labels are light. It
     * then pushes the theme to the children and redraws.
     */
    fun updateTheme() {
        val theme = BrawTheme.getInstance()
        playingColor = theme.color(AppTheme.Element.medText)
        stoppedColor = theme.color(AppTheme.Element.darkText)
        dimmedPlayingColor = ColorUtils.blendARGB(
            playingColor,
            theme.color(AppTheme.Element.dimTo),
            dimPercent_normalized
        )
        dimmedStoppedColor = ColorUtils.blendARGB(
            stoppedColor,
            theme.color(AppTheme.Element.dimTo),
            dimPercent_normalized
        )
        tickColor = theme.color(if (theme.name == AppTheme.Name.Standard) AppTheme.Element.lightText else AppTheme.Element.gaugeDarkBackground)
        beatLabelColor = theme.color(if (theme.name == AppTheme.Name.Standard) AppTheme.Element.darkText else AppTheme.Element.lightText)

        updatePlayButton()
        tapButton.updateTheme()
        sessionProgress.updateTheme()

        this.invalidate()
    }

    fun restoreInstanceState(savedInstanceState: Bundle) {
        this.invalidate()
    }

    fun setIsGaugeButtonPressed(pressed: Boolean) {
        isGaugeButtonPressed = pressed
        updatePlayButton()
    }

    fun setIsPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        updatePlayButton()
    }

    /**
     * Picks one of four tints from isPlaying and isGaugeButtonPressed; SRC_ATOP recolours only the
     * icon's drawn pixels, keeping its shape.
     */
    private fun updatePlayButton() {
        val color =
            if (isPlaying)
                if (isGaugeButtonPressed)
                    dimmedPlayingColor
                else
                    playingColor
            else if (isGaugeButtonPressed)
                dimmedStoppedColor
            else
                stoppedColor
        playButton.also {
            it.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            it.invalidate()
        }
    }

    companion object {
        private const val TAG = "MGV"

        /**
         * Share of the height kept free above the gauge for the tune text.
         */
        private const val minimumTopSpaceProportion = 0.1

        private const val MAX_BEATS = 5

        /**
         * Returns the width plus 10%, truncated: 500 gives 550.
         */
        fun heightForWidth(width: Int): Int =
            (width + width * minimumTopSpaceProportion).toInt()
    }

    fun saveInstanceState(savedInstanceState: Bundle) {

    }

    /**
     * A negative currentBeatIndex means no new beat, so the previous index is kept and no
     * animation starts. Progress is clamped to 0..1. A redraw is requested when any beat animator
     * is started, so the label animation's frames get drawn, when a beat index is given, or when
     * progress moved beyond the 0.002 tolerance passed to Utils.closeTo.
     */
    fun setProgressPercent(
        progressThroughBar_normalized: Double,
        currentBeatIndex: Int
    ) {
        val hasBeatIndex = currentBeatIndex > -1
        var beatIndex = currentBeatIndex
        if (!hasBeatIndex) {
            beatIndex = mCurrentBeatIndex
        }
        val isBeatAnimating = mainBeatItems.any { it.animator.isStarted }
        val theProgress_normalized =
            max(0.0, min(1.0, progressThroughBar_normalized))

        if (isBeatAnimating || hasBeatIndex
            || beatIndex != mCurrentBeatIndex
            || !Utils.closeTo(mProgressThroughBar_normalized, theProgress_normalized, 0.002)
        ) {
            mProgressThroughBar_normalized = theProgress_normalized
            mCurrentBeatIndex = beatIndex
            if (hasBeatIndex) {
                // Each call with an index restarts that beat's animation; indices past MAX_BEATS-1
                // animate the last item, so 7 animates item 4.
                val clampedIndex = max(0, min(MAX_BEATS - 1, beatIndex))
                mainBeatItems[clampedIndex].animator.start()
            }
            this.invalidate()
        }
    }

    /**
     * Swing is compared within a 0.01 tolerance and the other fields exactly.
     */
    fun setBar(bar: SessionNotes.Bar) {
        // recalculate the drawing only when the bar's layout changes
        if (bar.numBeats != mCurrentBar.numBeats || !Utils.closeTo(
                bar.swing,
                mCurrentBar.swing,
                0.01
            ) ||
            bar.numSubdivisions != mCurrentBar.numSubdivisions ||
            bar.numFrames != mCurrentBar.numFrames ||
            bar.rhythm != mCurrentBar.rhythm
        ) {
            mCurrentBar = bar
            calcDrawing()
            this.invalidate()
        } else {
            // The bar is stored even when the geometry is unchanged, so the beat start angles in
            // onDraw follow the latest frame values without running calcDrawing.
            mCurrentBar = bar
        }
    }
}
