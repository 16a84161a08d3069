/*
 * Builds and lays out the metronome screen: a background, logo, menu and mode buttons, a gauge, a
 * BPM slider flanked by minus and plus buttons, and a button panel. The constructor creates and
 * themes the children, and onLayout measures and places them itself from top to bottom. Each
 * onMetronomePoll call reads the AppManager, compares its change ids and bar values with copies
 * cached here, and pushes only the changed values to the child views. Dragging the slider sends
 * the new BPM to the AppManager. Programmatic slider moves are flagged so they are not sent back,
 * and a 1.5 s grace period after a touch stops polling from overwriting the user's choice.
 */
package uk.co.welvavel.pm_android

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView

import com.ramotion.fluidslider.FluidSlider

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.Utils

/**
 * Also acts as the session progress listener, turning thumb moves into metronome seeks.
 */
class MetronomeViewGroup : ViewGroup, SessionProgress.SessionProgressListener {

    /**
     * While this is null, slider drags are not forwarded, the bubble text is not refreshed, and
     * onThumbMoved and updateSessionInfo do nothing.
     */
    var appManagerProvider: AppManager.InstanceProvider? = null
    /**
     * Bar taken from the AppManager. It is replaced only when barChangeId differs from
     * appManagerBarId, and clearBar resets it.
     */
    internal var currentBar: SessionNotes.Bar? = null
    /**
     * Frame count of the current bar, set on each new bar. Zero makes the gauge progress 0 instead
     * of dividing by zero.
     */
    private var barDuration_frames: Double = 0.toDouble()
    /**
     * Fraction of the bar elapsed. For example, a bar whose first beat is at frame 1000 and which
     * lasts 400 frames gives 0.25 at frame 1100.
     */
    private var gaugeProgress_normalized: Double = 0.toDouble()
    /**
     * Last sessionModified value copied into the save button, so the button is only touched when
     * the value flips.
     */
    private var currentSessionModified: Boolean = false

    /**
     * dp converted to whole pixels. At density 2.0, 5 dp becomes 10 px.
     */
    private val padding = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.displayMetrics).toDouble()).toFloat().toInt()
    private val gaugeEdgePadding = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, resources.displayMetrics).toDouble()).toFloat().toInt()
    private val buttonSize = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toDouble()).toFloat().toInt()
    /**
     * FluidSlider's SMALL size value is treated as dp here and used for the slider row height and
     * the square size of the plus and minus buttons.
     */
    private val desiredSliderHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FluidSlider.Size.SMALL.value.toFloat(), resources.displayMetrics).toDouble()).toFloat().toInt()

    private val bpmSliderMax: Int
    private val bpmSliderMin: Int
    private val bpmSliderRange: Int

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {

        // Slider position 0..1 maps linearly onto 20..300 BPM. The range of 280 is used in both
        // directions of the conversion.
        bpmSliderMax = 300
        bpmSliderMin = 20
        bpmSliderRange = bpmSliderMax - bpmSliderMin

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = android.graphics.Point()
        display.getSize(size)
        deviceWidth = size.x

        // Children are drawn in the order they are added, so the background goes first and sits
        // behind everything else.
        backgroundView = View(context)
        backgroundView.id = Utils.generateViewId()
        addView(backgroundView)

        logoView = ImageView(context)
        logoView.setImageResource(R.drawable.pipers_metronome_logo)
        addView(logoView)

        // The gauge is given this group as well as the context.
        gaugeView = MetronomeGaugeView(this, context)
        gaugeView.id = Utils.generateViewId()
        addView(gaugeView)

        menuButton = ImageButton(context)
        menuButton.id = Utils.generateViewId()
        menuButton.scaleType = ImageView.ScaleType.FIT_CENTER
        menuButton.setImageResource(R.drawable.ic_braw_asset_menu)
        // A transparent background and zero padding let the icon fill the whole button square set
        // in onLayout.
        menuButton.setBackgroundColor(0)
        menuButton.setPadding(0, 0, 0, 0)
        // Tints the icon while it is pressed.
        addButtonEffect(menuButton)
        addView(menuButton)

        plusButton = ImageButton(context)
        plusButton.id = Utils.generateViewId()
        plusButton.scaleType = ImageView.ScaleType.FIT_CENTER
        plusButton.setImageResource(R.drawable.braw_asset_plus2)
        plusButton.setBackgroundColor(0)
        plusButton.setPadding(0, 0, 0, 0)
        addButtonEffect(plusButton)
        addView(plusButton)

        minusButton = ImageButton(context)
        minusButton.id = Utils.generateViewId()
        minusButton.scaleType = ImageView.ScaleType.FIT_CENTER
        minusButton.setImageResource(R.drawable.braw_asset_minus2)
        minusButton.setBackgroundColor(0)
        minusButton.setPadding(0, 0, 0, 0)
        addButtonEffect(minusButton)
        addView(minusButton)

        modeButton = ModeButton(context)
        modeButton.id = Utils.generateViewId()
        addView(modeButton)

        slider = FluidSlider(context, FluidSlider.Size.SMALL)
        slider.id = Utils.generateViewId()
        // Empty texts leave no labels at the ends of the track.
        slider.endText = ""
        slider.startText = ""
        // Marks the slider as held so that polling will not move it under the user's finger.
        slider.beginTrackingListener = {
            touchingBpmSlider = true
            lastSliderTouchTime_ns = System.nanoTime()
        }
        // On release the slider stays protected: the grace period starts from this moment, and
        // checkBpmSliderGracePeriod clears the flag once 1.5 s pass without another touch.
        slider.endTrackingListener = {
            touchingBpmSlider = false
            bpmSliderGracePeriod = true
            lastSliderTouchTime_ns = System.nanoTime()
            checkBpmSliderGracePeriod()
        }
        // Fires for user drags and also when sliderBpm assigns a position. nonGuiBpmChange tells
        // these cases apart, so only user drags count as touches and reach setCustomBpm.
        slider.positionListener = listener@{ pos ->
            if (!nonGuiBpmChange) {
                touchingBpmSlider = true
                lastSliderTouchTime_ns = System.nanoTime()
            }
            // For example, position 0.5 gives 20 + 0.5 × 280 = 160 BPM.
            val bpmFloat = bpmSliderMin + pos * bpmSliderRange
            val bpm = bpmFloat.toDouble()
            if (!nonGuiBpmChange) {
                // Without an AppManager this returns before the bubble text below is updated.
                val appManager = appManagerProvider?.getAppManager() ?: return@listener
                appManager.setCustomBpm(bpm, false)
            }
            // The bubble shows the rounded whole BPM, so 159.6 is displayed as "160".
            val value = Math.rint(bpmFloat.toDouble()).toInt().toString()
            slider.bubbleText = value
        }
        addView(slider)

        buttonPanelView = ButtonPanelView(context)
        buttonPanelView.id = Utils.generateViewId()
        addView(buttonPanelView)

        // Runs last because it touches every child created above.
        updateTheme()
    }

    /**
     * Both ids start at -2, so the first poll sees a change unless the AppManager's id is also -2.
     */
    private var appManagerBarId: Long = -2
    private var metronomeChangeId = (-2).toLong()
    /**
     * True from the start of a slider touch until release.
     */
    private var touchingBpmSlider: Boolean = false
    /**
     * True from release until 1.5 s have passed since the last touch.
     */
    private var bpmSliderGracePeriod: Boolean = false
    private var nonGuiBpmChange: Boolean = false
    /**
     * System.nanoTime of the latest slider touch or release, measured by
     * checkBpmSliderGracePeriod.
     */
    private var lastSliderTouchTime_ns: Long = 0

    /**
     * These start as unknown, so the first bar that carries known values updates the button titles
     * and icon.
     */
    private var currentTuneType = MetronomeSession.TuneType.unknown
    private var currentRhythm = MetronomeSession.Rhythm.unknown
    private var currentTimeSig = TimeSignature.unknown
    private var currentSwing = SwingSetting.Unknown
    private var currentBpmLevel = BpmLevel.Unknown

    /**
     * Reads and writes the slider in BPM, e.g. setting 160 moves it to (160 − 20) / 280 = 0.5.
     */
    var sliderBpm: Float
        get() = bpmSliderMin.toFloat() + slider.position * bpmSliderRange
        set(bpm) {
            // The flag is only raised for the assignment below, so it only covers listener calls
            // made during that assignment.
            nonGuiBpmChange = true
            val pos = (bpm - bpmSliderMin) / bpmSliderRange.toFloat()
            slider.position = pos
            nonGuiBpmChange = false
        }
    private var deviceWidth: Int = 0
    lateinit var backgroundView: View
    private lateinit var logoView: ImageView
    lateinit var gaugeView: MetronomeGaugeView
    lateinit var menuButton: ImageButton
    lateinit var plusButton: ImageButton
    lateinit var minusButton: ImageButton
    lateinit var modeButton: ModeButton
    lateinit var slider: FluidSlider
    lateinit var buttonPanelView: ButtonPanelView

    /**
     * Sizes only this group. Under EXACTLY it takes the spec size, under AT_MOST the smaller of
     * the suggested minimum and the spec, and otherwise the suggested minimum. Children are
     * measured in onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var desiredWidth = suggestedMinimumWidth
        var desiredHeight = suggestedMinimumHeight

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        when (heightMode) {
            View.MeasureSpec.AT_MOST -> desiredHeight = Math.min(desiredHeight, heightSize)
            View.MeasureSpec.EXACTLY -> desiredHeight = heightSize
        }

        when (widthMode) {
            View.MeasureSpec.AT_MOST -> desiredWidth = Math.min(desiredWidth, widthSize)
            View.MeasureSpec.EXACTLY -> desiredWidth = widthSize
        }

        setMeasuredDimension(desiredWidth, desiredHeight)

    }

    /**
     * Measures and places every child in turn. Later children depend on the earlier ones' bounds,
     * such as modeButton.bottom and slider.bottom, so the order of the steps matters.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val centreX = Math.rint((l + width / 2.toFloat()).toDouble()).toFloat().toInt()

        // The gradient is rebuilt on every layout, so the requestLayout in updateTheme picks up
        // new theme colours.
        val grad = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(BrawTheme.getInstance().color(AppTheme.Element.gaugeDarkBackground), BrawTheme.getInstance().color(AppTheme.Element.backgroundGradientFrom)))

        backgroundView.background = grad
        backgroundView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        val bgPadding = 0
        var dx = bgPadding
        var dy = bgPadding
        var childWidth = backgroundView.measuredWidth
        var childHeight = backgroundView.measuredHeight
        backgroundView.layout(dx, dy, dx + childWidth, dy + childHeight)

        // The logo is at most three buttons wide and exactly one button high, in the top-left
        // corner.
        logoView.measure(View.MeasureSpec.makeMeasureSpec(buttonSize * 3, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(buttonSize, View.MeasureSpec.EXACTLY))
        childWidth = logoView.measuredWidth
        childHeight = logoView.measuredHeight
        dx = padding
        dy = padding
        logoView.layout(dx, dy, dx + childWidth, dy + childHeight)

        menuButton.measure(View.MeasureSpec.makeMeasureSpec(buttonSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(buttonSize, View.MeasureSpec.EXACTLY))
        childWidth = menuButton.measuredWidth
        childHeight = menuButton.measuredHeight
        // The menu button is right-aligned on the top row.
        dx = r - padding - childWidth
        dy = padding
        menuButton.layout(dx, dy, dx + childWidth, dy + childHeight)

        // The mode button's width is capped so that it clears a logo-width on both sides.
        // logoView.width is read after the logo's layout call above has set it. The button is then
        // centred on centreX.
        modeButton.measure(View.MeasureSpec.makeMeasureSpec(width - logoView.width * 2 - padding * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(buttonSize, View.MeasureSpec.EXACTLY))
        childWidth = modeButton.measuredWidth
        childHeight = modeButton.measuredHeight
        dx = centreX - Math.rint((childWidth / 2.toFloat()).toDouble()).toFloat().toInt()
        dy = padding
        modeButton.layout(dx, dy, dx + childWidth, dy + childHeight)

        // The gauge, slider row and panel all share this width, inset by gaugeEdgePadding on each
        // side.
        val maxGaugeWidth = width - 2 * gaugeEdgePadding

        // The slider leaves room for one button square plus padding at each end. With width 1080,
        // edge padding 30, slider height 80 and padding 10, the slider is 1020 − 180 = 840 wide.
        // The UNSPECIFIED height lets it report more than desiredSliderHeight.
        slider.measure(View.MeasureSpec.makeMeasureSpec(maxGaugeWidth - 2 * (desiredSliderHeight + padding), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(desiredSliderHeight, View.MeasureSpec.UNSPECIFIED))
        val sliderWidth = slider.measuredWidth
        val sliderHeight = slider.measuredHeight

        val minPanelHeight = gaugeEdgePadding + desiredSliderHeight + buttonPanelView.getMinHeight() + padding
        // The panel aims for 30% of the height but never less than its minimum.
        var panelHeight = Math.max(((height * 0.3).toInt()), minPanelHeight)

        val barY = modeButton.bottom
        // The gauge height is capped by the room left below the top row after reserving the
        // minimum panel, and by the gauge's own height for this width.
        val maxGaugeHeight = Math.min(b - barY - minPanelHeight - gaugeEdgePadding, MetronomeGaugeView.heightForWidth(maxGaugeWidth))
        var additionalPanelHeight = height - maxGaugeHeight - barY
        // Only space beyond panelHeight counts as extra, and half of it goes above the gauge. With
        // height 2000, barY 100 and a gauge of 1000, 900 remains. With a panelHeight of 600, the
        // extra is 300 and spaceBefore is 150.
        additionalPanelHeight = if (additionalPanelHeight > panelHeight) additionalPanelHeight - panelHeight else 0
        val spaceBefore = additionalPanelHeight / 2
        var gaugeTop = barY + spaceBefore

        gaugeView.measure(View.MeasureSpec.makeMeasureSpec(maxGaugeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxGaugeHeight, View.MeasureSpec.EXACTLY))
        childWidth = gaugeView.measuredWidth
        childHeight = gaugeView.measuredHeight
        gaugeView.layout(gaugeEdgePadding, gaugeTop, gaugeEdgePadding + childWidth, gaugeTop + childHeight)

        // Shifting up by any height the slider reports beyond desiredSliderHeight puts its bottom
        // where a slider of the desired height would end.
        val yOffset = sliderHeight - desiredSliderHeight
        dy = barY + childHeight + additionalPanelHeight + gaugeEdgePadding - yOffset
        dx = gaugeEdgePadding + desiredSliderHeight + padding
        slider.layout(dx, dy, dx + sliderWidth, dy + sliderHeight)


        // The minus button is a slider-height square on the left, bottom-aligned with the slider.
        minusButton.measure(View.MeasureSpec.makeMeasureSpec(desiredSliderHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(desiredSliderHeight, View.MeasureSpec.EXACTLY))
        childWidth = minusButton.measuredWidth
        childHeight = minusButton.measuredHeight
        dx = gaugeEdgePadding
        dy = slider.bottom - childHeight
        minusButton.layout(dx, dy, dx + childWidth, dy + childHeight)

        plusButton.measure(View.MeasureSpec.makeMeasureSpec(desiredSliderHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(desiredSliderHeight, View.MeasureSpec.EXACTLY))
        childWidth = plusButton.measuredWidth
        childHeight = plusButton.measuredHeight
        // The plus button sits one padding to the right of the slider, bottom-aligned with it.
        dx = slider.right + padding
        dy = slider.bottom - childHeight
        plusButton.layout(dx, dy, dx + childWidth, dy + childHeight)


        val buttonPanelTop = slider.top + sliderHeight + gaugeEdgePadding
        // The panel takes whatever is left down to the bottom padding, which replaces the earlier
        // panelHeight estimate.
        panelHeight = b - buttonPanelTop - padding
        buttonPanelView.measure(View.MeasureSpec.makeMeasureSpec(maxGaugeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(panelHeight, View.MeasureSpec.EXACTLY))
        childWidth = buttonPanelView.measuredWidth
        childHeight = buttonPanelView.measuredHeight
        buttonPanelView.layout(gaugeEdgePadding, buttonPanelTop, childWidth + gaugeEdgePadding, buttonPanelTop + childHeight)
    }

    /**
     * Pushes theme colours to the children. The requestLayout makes onLayout rebuild the
     * background gradient.
     */
    internal fun updateTheme() {
        gaugeView.updateTheme()
        modeButton.updateTheme()
        buttonPanelView.updateTheme()
        slider.colorBar = BrawTheme.getInstance().color(AppTheme.Element.darkText)
        slider.colorBubble = BrawTheme.getInstance().color(AppTheme.Element.medText)
        slider.colorBarText = BrawTheme.getInstance().color(AppTheme.Element.medText)
        slider.colorBubbleText = BrawTheme.getInstance().color(AppTheme.Element.darkText)

        menuButton.setColorFilter(BrawTheme.getInstance().color(AppTheme.Element.medText), PorterDuff.Mode.SRC_IN)
        logoView.setColorFilter(BrawTheme.getInstance().color(AppTheme.Element.lightText), PorterDuff.Mode.SRC_IN)

        plusButton.setColorFilter(BrawTheme.getInstance().color(AppTheme.Element.medText), PorterDuff.Mode.SRC_IN)
        minusButton.setColorFilter(BrawTheme.getInstance().color(AppTheme.Element.medText), PorterDuff.Mode.SRC_IN)
        requestLayout()
    }

    /**
     * The gauge and the panel write into the same Bundle.
     */
    fun saveInstanceState(savedInstanceState: Bundle) {
        gaugeView.saveInstanceState(savedInstanceState)
        buttonPanelView.saveInstanceState(savedInstanceState)
    }

    fun restoreInstanceState(savedInstanceState: Bundle) {
        gaugeView.restoreInstanceState(savedInstanceState)
        buttonPanelView.restoreInstanceState(savedInstanceState)
    }

    /**
     * Syncs the UI with the AppManager on each call. Bar-dependent texts, the slider and the
     * titles change only when a new bar arrives, while level, rhythm, progress and the save button
     * are checked on every call.
     */
    fun onMetronomePoll(currentBeatIndex: Int, appManager: AppManager) {

        /**
         * Values that have changed since the last UI update
         */
        if (metronomeChangeId != appManager.metronome.changeId) {
            metronomeChangeId = appManager.metronome.changeId
        }

        // With no bar on either side, or once the AppManager's bar is gone, the display is
        // cleared.
        if (currentBar == null && appManager.currentBar == null) {
            clearBar()
        } else if (appManager.currentBar != null) {

            var newBar = false

            // A new barChangeId means a new bar, even if the bar object compares equal to the old
            // one.
            if (appManagerBarId != appManager.barChangeId) {
                currentBar = appManager.currentBar
                appManagerBarId = appManager.barChangeId
                gaugeView.sessionText = appManager.currentSessionName
                newBar = true
            }
            // A local copy gives a stable non-null value, since the field is mutable and internal.
            val bar = currentBar
            if (bar == null) {
                Log.e(TAG, "Expected that currentBar was non-null. Another thread must have updated it!")
                return
            }

            val frame = appManager.currentFrame
            if (newBar) {
                barDuration_frames = bar.numFrames.toDouble()

                gaugeView.tuneText = bar.tuneName
                gaugeView.partText = bar.partName
                // Infinite repeats show no bar label. A barIndex of −1 or less shows "BREAK", and
                // other indexes are shown 1-based, so index 0 becomes "Bar 1".
                if (bar.infiniteRepeat) {
                    gaugeView.barText = ""
                } else {
                    gaugeView.barText = if (bar.barIndex > -1) "Bar " + (bar.barIndex + 1) else "BREAK"
                }

                // The bar's BPM only reaches the slider when nobody is touching it and no grace
                // period is running. The 0.01 tolerance avoids reassigning a value that already
                // matches.
                if (!touchingBpmSlider && !bpmSliderGracePeriod && !Utils.closeTo(sliderBpm.toDouble(), bar.bpm, 0.01)) {
                    sliderBpm = bar.bpm.toFloat()
                }

                val newTimeSig = TimeSignature.fromInts(bar.timeSignatureNumerator, bar.timeSignatureDenominator)
                val newTuneType = MetronomeSession.TuneType.safeValueOf(bar.tuneType) ?: MetronomeSession.TuneType.unknown
                // Intro bars are titled by tune type alone, while other tune types are combined
                // with the time signature.
                if (currentTimeSig != newTimeSig || currentTuneType != newTuneType) {
                    Log.d(TAG, "Time sig/tune type updated")
                    if (newTuneType == MetronomeSession.TuneType.intro) {
                        buttonPanelView.tuneTypeButton.title = newTuneType.description()
                    } else {
                        buttonPanelView.tuneTypeButton.title = CombinedTuneType.fromComponents(newTuneType, newTimeSig).description()
                    }
                    currentTimeSig = newTimeSig
                    currentTuneType = newTuneType
                }

                val newSwing = SwingSetting.fromRatio(bar.swing)
                if (currentSwing != newSwing) {
                    Log.d(TAG, "Swing updated to " + newSwing.ratio())
                    // Off and Unknown both read "PULSE OFF". Other settings show their swing
                    // ordinal.
                    buttonPanelView.pulsingButton.title = if (newSwing == SwingSetting.Off || newSwing == SwingSetting.Unknown) "PULSE OFF" else "PULSE " + newSwing.swingOrdinal()
                    currentSwing = newSwing
                }

                gaugeView.setBar(bar)
            }

            // Checked every poll, so a change of bpmFactor or rhythm within the same bar still
            // shows up.
            val newLevel = BpmLevel.getContainingLevel(bar.bpmFactor)
            if (newLevel != currentBpmLevel) {
                Log.d(TAG, "Speed level updated to " + newLevel)
                currentBpmLevel = newLevel
                buttonPanelView.levelButton.title = currentBpmLevel.description()
            }

            val newRhythm = MetronomeSession.Rhythm.safeValueOf(bar.rhythm) ?: MetronomeSession.Rhythm.unknown
            if (newRhythm != currentRhythm) {
                Log.d(TAG, "Rhythm updated to " + newRhythm)
                currentRhythm = newRhythm
                buttonPanelView.rhythmButton.setImageResource(currentRhythm.icon)
            }

            // Measured from the bar's first beat frame.
            gaugeProgress_normalized = if (barDuration_frames != 0.0) (frame - bar.beatFrames[0]) / barDuration_frames else 0.0

            // Session progress is only set when the session end frame is positive.
            if (appManager.metronome.sessionEndFrame > 0) {
                val sessionProgress = appManager.currentFrame / appManager.metronome.sessionEndFrame
                gaugeView.sessionProgress.setProgress(sessionProgress)
            }

        } else {
            clearBar()
        }

        if (appManager.sessionModified != currentSessionModified) {
            currentSessionModified = appManager.sessionModified
            // The save button is enabled exactly while the session is modified.
            buttonPanelView.saveButton.buttonDisabled = !appManager.sessionModified
        }

        // Runs on every poll, so after clearBar the gauge shows 0 progress.
        gaugeView.setProgressPercent(gaugeProgress_normalized, currentBeatIndex)

    }

    /**
     * Resets the cached bar, zeroes both progress and bar duration, and blanks the gauge's bar
     * texts. The slider and button titles are left as they are.
     */
    private fun clearBar() {
        currentBar = null
        gaugeProgress_normalized = 0.0
        barDuration_frames = gaugeProgress_normalized
        gaugeView.tuneText = ""
        gaugeView.partText = ""
        gaugeView.barText = ""
    }

    /**
     * Starts the same 1.5 s protection as releasing the slider, counting from now.
     */
    fun setSliderGracePeriod() {
        lastSliderTouchTime_ns = System.nanoTime()
        bpmSliderGracePeriod = true
        checkBpmSliderGracePeriod()
    }

    /**
     * Re-posts itself every 100 ms until 1.5 s have passed since the last touch. A touch in the
     * meantime pushes the deadline back, and each call starts its own chain.
     */
    private fun checkBpmSliderGracePeriod() {

        val gracePeriod_s = 1.5
        // nanoTime difference divided by Constants.SI.ns_in_s.
        val timeSinceSlider_s = (System.nanoTime() - lastSliderTouchTime_ns) / Constants.SI.ns_in_s

        if (timeSinceSlider_s > gracePeriod_s)
            bpmSliderGracePeriod = false
        else
            Handler().postDelayed({ checkBpmSliderGracePeriod() }, 100)
    }

    fun updateSessionNotes(notes: SessionNotes.Notes) {
        gaugeView.sessionProgress.updateSessionNotes(notes)
    }

    /**
     * The session progress bar turns INVISIBLE, keeping its space, when isAMetronomeSet, and
     * VISIBLE otherwise.
     */
    fun updateSessionInfo() {
        appManagerProvider?.getAppManager()?.let {
            gaugeView.setIsPlaying(it.metronome.shouldBePlaying)
            gaugeView.sessionProgress.visibility = if (it.isAMetronomeSet) View.INVISIBLE else View.VISIBLE
        }
    }

    /*** SessionProgressListener***/
    override fun onThumbMoved(progress_normalized: Double, eventType: Int) {
        val appManager = appManagerProvider?.getAppManager() ?: return
        // Converts the normalised position to a frame, e.g. 0.25 × 48000 gives frame 12000.
        val seekTo_f = progress_normalized * appManager.metronome.sessionEndFrame
        val seekTo = Integer.valueOf(seekTo_f.toInt())!!

        // Negative frames are ignored.
        if (seekTo < 0)
            return

        // Event 1 always seeks. Events 0 and 2 seek only while the metronome should not be
        // playing, and any other event is logged and dropped.
        when (eventType) {
            1 -> {
                appManager.metronome.seek(seekTo)
                return
            }
            0, 2 ->

                // only seek on these events while the metronome is stopped
                if (appManager.metronome.shouldBePlaying) {
                    return
                }
            else -> {
                Log.w(TAG, "Unexpected event type in onThumbMoved")
                return
            }
        }
        appManager.metronome.seek(seekTo)
    }


    companion object {

        private const val TAG = "MVG"

        /**
         * Tints with color2 on press and color1 on release or cancel. The view must be an
         * ImageButton, or the cast fails. Returning false lets the button's own touch and click
         * handling continue.
         */
        fun addButtonEffect(button: View, color1: Int = BrawTheme.getInstance().color(AppTheme.Element.medText), color2: Int = BrawTheme.getInstance().color(AppTheme.Element.darkText), setColor1Now: Boolean = false) {
            if (setColor1Now) {
                val iv = button as ImageButton
                iv.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP)
                iv.invalidate()
            }
            button.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            val iv = v as ImageButton
                            iv.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP)
                            iv.invalidate()
                        }
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> {
                            val iv = v as ImageButton
                            iv.clearColorFilter()
                            // The filter is cleared and then color1 is applied with SRC_IN,
                            // whereas the press tint and the optional initial tint use SRC_ATOP.
                            iv.setColorFilter(color1, PorterDuff.Mode.SRC_IN)
                            iv.invalidate()
                        }
                    }
                    return false
                }
            })
        }

        /**
         * These overloads fill in the theme colours explicitly for callers that cannot use Kotlin
         * default arguments.
         */
        fun addButtonEffect(view: View) {
            addButtonEffect(view, BrawTheme.getInstance().color(AppTheme.Element.medText), BrawTheme.getInstance().color(AppTheme.Element.darkText), false)
        }

        fun addButtonEffect(view: View, color1: Int) {
            addButtonEffect(view, color1, BrawTheme.getInstance().color(AppTheme.Element.darkText), false)
        }

        fun addButtonEffect(view: View, color1: Int, color2: Int) {
            addButtonEffect(view, color1, color2, false)
        }

    }
}
