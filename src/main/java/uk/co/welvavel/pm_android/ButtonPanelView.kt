/*
 * Shows nine themed rounded buttons in a fixed three-by-three grid. The init block builds each
 * button, sets its title and icon, adds it as a child and then applies the theme to all of them.
 * onMeasure sizes only the panel itself, and onLayout then measures and places every child in row
 * order. getMinHeight exposes a height figure computed once at construction for callers to use.
 */
package uk.co.welvavel.pm_android

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import uk.co.welvavel.common.RoundedButton
import uk.co.welvavel.common.Utils

/**
 * Panel of buttons, laid out in a grid of three rows and three columns.
 **/
class ButtonPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Each button is created in init and stays for the life of the view, so callers may hold
     * references and attach handlers after construction.
     */
    internal var tuneTypeButton: RoundedButton
    internal var levelButton: RoundedButton
    internal var pulsingButton: RoundedButton
    internal var rhythmButton: RoundedButton
    internal var accentsButton: RoundedButton
    internal var soundButton: RoundedButton
    var openButton: RoundedButton
    internal var editButton: RoundedButton
    internal var saveButton: RoundedButton
    /**
     * Five density-independent pixels converted to device pixels; used both as half the gap
     * between grid cells and inside minHeight.
     */
    private val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt()
    /**
     * Takes 120 plus twice the pixel padding, converts that sum as dp and rounds up. At density 2,
     * padding is 10, so 140 dp becomes 280.
     */
    private val minHeight = Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (120 + 2 * padding).toFloat(), resources.displayMetrics).toDouble()).toInt()

    /**
     * Create the buttons
     */
    init {
        // Property initializers and init run in declaration order, so padding is ready here; the
        // !! throws if the theme instance has not been created before this view.
        tuneTypeButton = RoundedButton(BrawTheme.getInstance()!!, context)
        // The tune type button is the only one that shows text without an icon.
        tuneTypeButton.setHideImage(true)
        tuneTypeButton.title = "STRATHSPEY"
        addView(tuneTypeButton)
        levelButton = RoundedButton(BrawTheme.getInstance()!!, context)
        levelButton.leftAlignedImage = true
        // The gap between icon and title reuses the button's own padding value, and each button
        // below does the same.
        levelButton.imageToTextPadding = levelButton.padding
        levelButton.setImageResource(R.drawable.ic_braw_asset_level)
        levelButton.title = "LEVEL 8"
        addView(levelButton)
        pulsingButton = RoundedButton(BrawTheme.getInstance()!!, context)
        pulsingButton.leftAlignedImage = true
        pulsingButton.imageToTextPadding = pulsingButton.padding
        pulsingButton.setImageResource(R.drawable.ic_braw_asset_pulsing)
        pulsingButton.title = "PULSE OFF"
        addView(pulsingButton)
        rhythmButton = RoundedButton(BrawTheme.getInstance()!!, context)
        rhythmButton.leftAlignedImage = true
        rhythmButton.imageToTextPadding = rhythmButton.padding
        rhythmButton.setImageResource(R.drawable.ic_braw_asset_note1)
        rhythmButton.title = "RHYTHM"
        addView(rhythmButton)
        accentsButton = RoundedButton(BrawTheme.getInstance()!!, context)
        accentsButton.leftAlignedImage = true
        accentsButton.imageToTextPadding = accentsButton.padding
        accentsButton.setImageResource(R.drawable.ic_braw_asset_accent)
        accentsButton.title = "ACCENTS"
        addView(accentsButton)
        soundButton = RoundedButton(BrawTheme.getInstance()!!, context)
        soundButton.leftAlignedImage = true
        soundButton.imageToTextPadding = soundButton.padding
        soundButton.setImageResource(R.drawable.ic_braw_asset_sound)
        soundButton.title = "SOUND"
        addView(soundButton)
        openButton = RoundedButton(BrawTheme.getInstance()!!, context)
        openButton.leftAlignedImage = true
        openButton.imageToTextPadding = openButton.padding
        openButton.setImageResource(R.drawable.ic_braw_asset_open)
        openButton.title = "OPEN"
        addView(openButton)
        editButton = RoundedButton(BrawTheme.getInstance()!!, context)
        editButton.leftAlignedImage = true
        editButton.imageToTextPadding = editButton.padding
        editButton.setImageResource(R.drawable.ic_braw_asset_edit)
        editButton.title = "EDIT"
        addView(editButton)
        saveButton = RoundedButton(BrawTheme.getInstance()!!, context)
        saveButton.leftAlignedImage = true
        saveButton.imageToTextPadding = saveButton.padding
        saveButton.setImageResource(R.drawable.ic_braw_asset_save)
        saveButton.title = "SAVE"
        // Save starts disabled, and nothing in this class re-enables it.
        saveButton.buttonDisabled = true
        addView(saveButton)
        // The theme is applied only after every button exists, because updateTheme touches all
        // nine fields.
        updateTheme()
    }

    /**
     * Measure the panel from the suggested minimum and the given measure specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are not measured here; their sizes are fixed later in onLayout from the panel's
        // final bounds.
        var width = suggestedMinimumWidth
        var height = suggestedMinimumHeight
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        when (heightMode) {
            // With no constraint the panel falls back to its suggested minimum, so a parent that
            // gives no height gets only that minimum.
            MeasureSpec.UNSPECIFIED -> height = suggestedMinimumHeight
            MeasureSpec.EXACTLY -> height = heightSize
            // AT_MOST caps the suggested minimum at the offered size and never grows it.
            MeasureSpec.AT_MOST -> height = Math.min(height, heightSize)
        }
        when (widthMode) {
            MeasureSpec.UNSPECIFIED -> width = suggestedMinimumWidth
            MeasureSpec.EXACTLY -> width = widthSize
            MeasureSpec.AT_MOST -> width = Math.min(width, widthSize)
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Layout the buttons.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Child coordinates are relative to this view, so the grid starts at zero, not at l and t.
        val parentLeft = 0
        val parentTop = 0
        val parentWidth = r - l
        val parentHeight = b - t
        // Cell height comes from Utils for three rows with a gap of twice the padding, and each
        // row step adds that same gap.
        val elementHeight = Utils.elementHeightForNumElements(3, parentHeight, 2 * padding).toInt()
        val rowStep = elementHeight + 2 * padding
        // The same helper splits the width into three columns.
        val elementWidth = Utils.elementHeightForNumElements(3, parentWidth, 2 * padding).toInt()
        val columnStep = elementWidth + 2 * padding
        var top = parentTop
        var left = parentLeft
        var width = 0
        // Both specs are EXACTLY, so every button is forced to the same cell size and the measured
        // values read below equal the cell size.
        val widthSpec = MeasureSpec.makeMeasureSpec(elementWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(elementHeight, MeasureSpec.EXACTLY)
        tuneTypeButton.measure(widthSpec, heightSpec)
        width = tuneTypeButton.measuredWidth
        var height = tuneTypeButton.measuredHeight
        tuneTypeButton.layout(left, top, left + width, top + height)
        left += columnStep
        levelButton.measure(widthSpec, heightSpec)
        width = levelButton.measuredWidth
        height = levelButton.measuredHeight
        levelButton.layout(left, top, left + width, top + height)
        left += columnStep
        pulsingButton.measure(widthSpec, heightSpec)
        width = pulsingButton.measuredWidth
        height = pulsingButton.measuredHeight
        pulsingButton.layout(left, top, left + width, top + height)
        // After three buttons the row is done, so top moves down one step and left resets to the
        // first column.
        top += rowStep
        left = parentLeft
        rhythmButton.measure(widthSpec, heightSpec)
        width = rhythmButton.measuredWidth
        height = rhythmButton.measuredHeight
        rhythmButton.layout(left, top, left + width, top + height)
        left += columnStep
        accentsButton.measure(widthSpec, heightSpec)
        width = accentsButton.measuredWidth
        height = accentsButton.measuredHeight
        accentsButton.layout(left, top, left + width, top + height)
        left += columnStep
        soundButton.measure(widthSpec, heightSpec)
        width = soundButton.measuredWidth
        height = soundButton.measuredHeight
        soundButton.layout(left, top, left + width, top + height)
        // The third row holds open, edit and save in that order.
        top += rowStep
        left = parentLeft
        openButton.measure(widthSpec, heightSpec)
        width = openButton.measuredWidth
        height = openButton.measuredHeight
        openButton.layout(left, top, left + width, top + height)
        left += columnStep
        editButton.measure(widthSpec, heightSpec)
        width = editButton.measuredWidth
        height = editButton.measuredHeight
        editButton.layout(left, top, left + width, top + height)
        left += columnStep
        saveButton.measure(widthSpec, heightSpec)
        width = saveButton.measuredWidth
        height = saveButton.measuredHeight
        saveButton.layout(left, top, left + width, top + height)
    }

    /**
     * Update the theme on the buttons.
     */
    fun updateTheme() {
        // Every button re-reads the current theme, so call this after the theme changes to
        // recolour the whole panel.
        tuneTypeButton.updateTheme()
        levelButton.updateTheme()
        pulsingButton.updateTheme()
        rhythmButton.updateTheme()
        accentsButton.updateTheme()
        soundButton.updateTheme()
        openButton.updateTheme()
        editButton.updateTheme()
        saveButton.updateTheme()
    }

    /**
     * Save any customised state to a bundle.
     *
     * @param savedInstanceState the bundle that is used for storage.
     */
    fun saveInstanceState(savedInstanceState: Bundle) {
    }

    /**
     * Restore any customised state from a bundle and redraw.
     *
     * @param savedInstanceState the bundle that is used for storage.
     */
    fun restoreInstanceState(savedInstanceState: Bundle) {
        // Nothing is read from the bundle; the call only requests a redraw.
        invalidate()
    }

    fun getMinHeight(): Int {
        return minHeight
    }

    companion object {
        private const val TAG = "BPV"
    }
}
