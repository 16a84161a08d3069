/*
 * Presents one tune's settings as a single flat RecyclerView list in three consecutive sections:
 * 15 fixed tune-detail rows, 4 break rows, and a parts header followed by one row per part. Each
 * adapter position is mapped to a section and a position within that section, and that pair picks
 * both the view type and the binding code. Edits write straight into the held tune and then call
 * the listener's changed(). Several rows instead open another activity, passing tuneIndex so that
 * activity can find the same tune. Part rows can also be dragged and swiped through the
 * ItemTouchHelperAdapter callbacks, which rearrange tune.parts and send matching notifications.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.IntEntryCell
import uk.co.welvavel.common.cells.LabelAndImageCell
import uk.co.welvavel.common.cells.LabelAndLabelCell
import uk.co.welvavel.common.cells.LabelAndSliderCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.cells.LabelAndTickCell
import uk.co.welvavel.common.cells.StringEntryCell

/**
 * Binds the rows for one tune. The activity is used both to construct the entry cells and to
 * launch the editor screens. The drag listener is called when a part's handle is pressed.
 */
class EditTuneAdapter(val activity: Activity, val editTuneAdapterListener: EditTuneAdapterListener, private val dragStartListener: OnStartDragListener) : RecyclerView.Adapter<GenericViewHolder>(), ReorderAndDeleteCallback.ItemTouchHelperAdapter {

    /**
     * Edited in place by every row listener; updateDataSet replaces it, so until then the list
     * reflects an empty default tune.
     */
    var tune: MetronomeSession.Tune = MetronomeSession.Tune()
    /**
     * Stays null until updateDataSet runs; while it is null the sound pack row shows no value and
     * has no click handler.
     */
    private var ssm: SoundSetManager? = null
    /**
     * Passed as the "tuneIndex" extra to every activity launched from here; -1 until updateDataSet
     * is called.
     */
    var tuneIndex = -1
    /**
     * Working value for the bars-per-part row, derived from the first part and fed to
     * recalculateParts together with repeatPartsVal.
     */
    var barsPerPartVal = 0
    /**
     * Working value for the repeat-parts switch; true means parts are played twice.
     */
    var repeatPartsVal = true

    interface EditTuneAdapterListener {
        fun changed()
    }

    /**
     * Swaps in a tune and re-derives the two part-layout values from its first part. It sends no
     * notification to the RecyclerView, so the caller must refresh the list after calling it.
     */
    fun updateDataSet(newTune: MetronomeSession.Tune, newTuneIndex: Int, soundSetManager: SoundSetManager) {
        tune = newTune
        ssm = soundSetManager
        tuneIndex = newTuneIndex
        calcBarsPerPart()
        calcRepeatParts()
    }

    /**
     * Sums the repeat counts of the first part's bars. For example, bars repeating 4 and 4 give 8.
     */
    private fun calcBarsPerPart() {
        var _barsPerPart = 0
        if (tune.parts.size > 0) {
            for (bar in tune.parts[0].bars) {
                _barsPerPart += bar.repeat
            }
        }
        // When there are no parts, or the repeat total is zero, the value falls back to 8.
        barsPerPartVal = if (_barsPerPart == 0) 8 else _barsPerPart
    }

    private fun calcRepeatParts() {
        repeatPartsVal = true
        if (tune.parts.size > 0)
            // Only the first part is examined; a repeat of 2 or more turns the switch on, and a
            // repeat of 1 turns it off.
            repeatPartsVal = tune.parts[0].repeat > 1
    }

    // MARK: Data source
    override fun getItemCount(): Int {
        // With 3 parts this is 15 + 4 + (3 + 1) = 23 rows.
        return getTuneDetailsItemCount() + getBreakItemCount() + getPartsItemCount()
    }

    enum class SectionName {
        TuneDetails,
        Break,
        Parts
    }

    /**
     * With 3 parts, positions 0..14 are tune details, 15..18 are break and 19..22 are parts. Any
     * position outside these ranges is logged and treated as Parts.
     */
    private fun sectionNameForPosition(position: Int): SectionName {
        if (position in 0 until getTuneDetailsItemCount()) {
            return SectionName.TuneDetails
        } else if (position in getBreakSectionStartIndex()..getBreakSectionEndIndex()) {
            return SectionName.Break
        } else if (position in getPartsSectionStartIndex()..getPartsSectionEndIndex()) {
            return SectionName.Parts
        } else {
            Log.e(TAG, "Invalid position in sectionNameForPosition: $position")
            return SectionName.Parts
        }
    }

    /**
     * Subtracts the sizes of the earlier sections. With 3 parts, position 20 gives 20 - 15 - 4 =
     * 1, which is the first part row; part rows use relative position minus 1 as their index into
     * tune.parts.
     */
    private fun relativeItemPosition(sectionName: SectionName, absolutePosition: Int): Int {
        when (sectionName) {
            SectionName.TuneDetails -> return absolutePosition
            SectionName.Break -> return absolutePosition - getTuneDetailsItemCount()
            SectionName.Parts -> return absolutePosition - getTuneDetailsItemCount() - getBreakItemCount()
        }
    }

    /**
     * The same section and relative-position lookup is repeated in onBindViewHolder, so the view
     * type chosen here always matches the cast used when binding.
     */
    override fun getItemViewType(position: Int): Int {
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        when (sectionName) {
            SectionName.TuneDetails -> return itemViewTypeForTuneDetails(relativePosition)
            SectionName.Break -> return itemViewTypeForBreak(relativePosition)
            SectionName.Parts -> return itemViewTypeForParts(relativePosition)
        }
    }

    // View types: 1 tick, 100 label and image, 200 switch, 300 header,
    // 400 slider, 500 label and label, 700 int entry, 900 string entry
    private fun itemViewTypeForTuneDetails(relativePosition: Int): Int {
        // The relative positions here must stay in step with bindViewHolderForTuneDetails and with
        // getTuneDetailsItemCount.
        when (relativePosition) {
            0 -> return HeaderCell.adapterViewTypeId // header
            1 -> return StringEntryCell.adapterViewTypeId // name
            2 -> return LabelAndLabelCell.adapterViewTypeId // type
            3 -> return IntEntryCell.adapterViewTypeId // bpm
            4 -> return LabelAndLabelCell.adapterViewTypeId // pulsing
            5 -> return LabelAndLabelCell.adapterViewTypeId // rhythm
            6 -> return LabelAndLabelCell.adapterViewTypeId // accents
            7 -> return LabelAndLabelCell.adapterViewTypeId // sounds
            // The three sliders read entries of barDetails.levels selected by SoundIndex ordinals.
            8, 9, 10 -> return LabelAndSliderCell.adapterViewTypeId  // accent, main beat and rhythm volumes
            11 -> return IntEntryCell.adapterViewTypeId // repeat
            12 -> return IntEntryCell.adapterViewTypeId // bars per part
            13 -> return LabelAndSwitchCell.adapterViewTypeId // repeat parts
            14 -> return IntEntryCell.adapterViewTypeId // number of parts
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForTuneDetails: $relativePosition")
                return -1
            }
        }
    }

    /**
     * Break rows in order: header, start beat, number of beats, and the use-preceding-tune switch;
     * must match bindViewHolderForBreakDetails and getBreakItemCount.
     */
    private fun itemViewTypeForBreak(relativePosition: Int): Int {
        when (relativePosition) {
            0 -> return HeaderCell.adapterViewTypeId
            1 -> return IntEntryCell.adapterViewTypeId
            2 -> return IntEntryCell.adapterViewTypeId
            3 -> return LabelAndSwitchCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForBreak: $relativePosition")
                return -1
            }
        }
    }

    /**
     * Row 0 is the header, and rows 1..parts.size are parts. Any other position returns -1, which
     * onCreateViewHolder turns into a fallback cell.
     */
    private fun itemViewTypeForParts(relativePosition: Int): Int {
        val numberOfParts = tune.parts.size
        if (relativePosition == 0) {
            return HeaderCell.adapterViewTypeId
        } else if (relativePosition in 1..numberOfParts) {
            return LabelAndImageCell.adapterViewTypeId
        } else {
            Log.e(TAG, "Invalid relativePosition in itemViewTypeForParts: $relativePosition")
            return -1
        }
    }

    /**
     * Fixed to the 15 cases in itemViewTypeForTuneDetails; onItemDismiss also uses it to find the
     * number-of-parts row (count - 1 = 14).
     */
    private fun getTuneDetailsItemCount(): Int {
        return 15
    }

    private fun getBreakSectionStartIndex(): Int {
        return getTuneDetailsItemCount()
    }

    private fun getBreakSectionEndIndex(): Int {
        // Inclusive end of the section: 15 + 4 - 1 = 18.
        return getBreakSectionStartIndex()+getBreakItemCount()-1
    }

    private fun getBreakItemCount(): Int {
        return 4
    }

    private fun getPartsSectionStartIndex(): Int {
        return getBreakSectionStartIndex()+getBreakItemCount()
    }

    private fun getPartsSectionEndIndex(): Int {
        // Inclusive end, recomputed from the current tune.parts size each time, so after a parts
        // change it already reflects the new count.
        return getPartsSectionStartIndex()+getPartsItemCount()-1
    }

    private fun getPartsItemCount(): Int {
        // Adds one row for the PARTS header.
        return tune.parts.size+1
    }

    // MARK: View Holder methods
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        // The shared theme object is cast to AppTheme because the cell constructors take that
        // type.
        val appTheme = BrawTheme.getInstance() as AppTheme
        val context = parent.context
        val cell = when (viewType) {
            LabelAndTickCell.adapterViewTypeId -> LabelAndTickCell(appTheme, context)
            LabelAndImageCell.adapterViewTypeId -> LabelAndImageCell(appTheme, context)
            // Entry cells also receive the activity in addition to the view's context.
            StringEntryCell.adapterViewTypeId -> StringEntryCell(appTheme, context, activity)
            IntEntryCell.adapterViewTypeId -> IntEntryCell(appTheme, context, activity)
            LabelAndLabelCell.adapterViewTypeId -> LabelAndLabelCell(appTheme, context)
            LabelAndSwitchCell.adapterViewTypeId -> LabelAndSwitchCell(appTheme, context)
            HeaderCell.adapterViewTypeId -> HeaderCell(appTheme, context)
            LabelAndSliderCell.adapterViewTypeId -> LabelAndSliderCell(appTheme, context)
            else -> {
                Log.e(TAG, "Unexpected view type in onCreateViewHolder: $viewType")
                LabelAndImageCell(appTheme, context)
            }
        }
        return GenericViewHolder(cell)
    }

    /**
     * Recycled cells keep what the previous binding set on them, so the click listener and cell
     * state are cleared before this row is bound.
     */
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        val cell = holder.itemView
        if (cell is BaseCell) {
            cell.setOnClickListener(null)
            cell.resetToDefaults()
        }
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        when (sectionName) {
            SectionName.TuneDetails -> bindViewHolderForTuneDetails(holder, relativePosition)
            SectionName.Break -> bindViewHolderForBreakDetails(holder, relativePosition)
            SectionName.Parts -> bindViewHolderForPartDetails(holder, relativePosition)
        }
    }

    private fun bindViewHolderForTuneDetails(holder: GenericViewHolder, relativePosition: Int) {
        when (relativePosition) {
            0 -> {
            // Header rows only get a title and no listener.
            val titleCell = holder.itemView as HeaderCell
                titleCell.title = "TUNE DETAILS"
            }
            1 -> {
                val nameCell = holder.itemView as StringEntryCell
                nameCell.title = "TUNE NAME"
                nameCell.value = tune.name
                nameCell.updateFromData()
                // Only non-blank text is stored; blank input leaves the old name in the tune.
                nameCell.setOnValueChangedListener(object : StringEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: String) {
                        if(newValue.isNotBlank()) {
                            editTuneAdapterListener.changed()
                            tune.name = newValue
                        }
                    }
                })
            }
            2 -> {
                val typeCell = holder.itemView as LabelAndLabelCell
                typeCell.title = "TYPE"
                typeCell.valueText = tune.barDetails.combinedTuneType().description()
                // Opening the editor counts as a change even if the user edits nothing there.
                typeCell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        editTuneAdapterListener.changed()
                        val myIntent = Intent(activity, EditTuneTypeActivity::class.java)
                        myIntent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(myIntent)

                    }
                })
            }
            3 -> {
                val bpmCell = holder.itemView as IntEntryCell
                bpmCell.title = "BPM"
                // The displayed BPM is the bar's BPM scaled by the tune's factor. For example, 120
                // × 1.0 shows 120.
                bpmCell.value = (tune.bpmFactor * tune.barDetails.bpm).roundToInt()
                bpmCell.maxValue = 300
                bpmCell.minValue = 20
                bpmCell.updateFromData()
                bpmCell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editTuneAdapterListener.changed()
                        // Stores the entry as a factor rather than a BPM. With a bar BPM of 120,
                        // entering 90 stores 0.75. Math.max keeps the divisor at 1.0 or more, so a
                        // zero bar BPM cannot divide by zero.
                        tune.bpmFactor = newValue / Math.max(tune.barDetails.bpm, 1.0)
                    }
                })
            }
            4 -> {
                val pulseCell = holder.itemView as LabelAndLabelCell
                pulseCell.title = "PULSING"

                // The swing ratio is converted back to a setting. Off and Unknown both show as
                // off; any other setting shows its ordinal.
                val pulse = SwingSetting.fromRatio(tune.barDetails.swing)
                if (pulse == SwingSetting.Off || pulse == SwingSetting.Unknown) {
                    pulseCell.valueText = "PULSE OFF"
                } else {
                    pulseCell.valueText = "PULSE ${pulse.swingOrdinal()}"
                }
                pulseCell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        editTuneAdapterListener.changed()
                        val myIntent = Intent(activity, EditPulsingActivity::class.java)
                        myIntent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(myIntent)
                    }
                })
            }
            5 -> {
                val rhythmCell = holder.itemView as LabelAndLabelCell
                rhythmCell.title = "RHYTHM"
                rhythmCell.valueText = tune.barDetails.rhythm.description()
                rhythmCell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        editTuneAdapterListener.changed()
                        val myIntent = Intent(activity, EditRhythmActivity::class.java)
                        myIntent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(myIntent)
                    }
                })
            }
            6 -> {
                val accentsCell = holder.itemView as LabelAndLabelCell
                accentsCell.title = "ACCENTS"
                var accentsCount = 0
                var accentsString = ""
                var accentsBeats = ""
                val barDetails = tune.barDetails

                // Loops over each beat of the bar's time signature, collecting both long labels
                // and number-only labels for the accented beats.
                for (i in 0 until barDetails.timeSignature().beatsPerBar()) {
                    val beat = "Beat ${i + 1}"
                    val beatNum = "${i + 1}"
                    // Beats past the end of the accents array count as not accented, so a short
                    // array cannot cause an index error.
                    if (i < barDetails.accents.size && barDetails.accents[i]) {
                        // A separator is added only after the first accented beat has been
                        // appended. The check uses accentsString for both strings because they
                        // always fill together.
                        if (accentsString.isNotBlank()) {
                            accentsString += ", "
                            accentsBeats += ", "
                        }
                        accentsString += beat
                        accentsBeats += beatNum
                        accentsCount++
                    }
                }
                // Up to two accents use the long form, for example "Beat 1, Beat 3". Three or more
                // use numbers only, for example "1, 2, 4". No accents leave the label empty.
                accentsCell.valueText = if (accentsCount > 2) accentsBeats else accentsString
                accentsCell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        editTuneAdapterListener.changed()
                        val myIntent = Intent(activity, EditAccentsActivity::class.java)
                        myIntent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(myIntent)

                    }
                })
            }
            7 -> {
                val soundPackCell = holder.itemView as LabelAndLabelCell
                soundPackCell.title = "SOUND PACK"
                // The sound pack row is filled only once updateDataSet has supplied a
                // SoundSetManager.
                if (ssm != null) {
                    val packInfo = ssm!!.infoForId(tune.barDetails.soundSetId)
                    // An id that infoForId cannot resolve shows as "Unknown".
                    soundPackCell.valueText = packInfo?.name ?: "Unknown"
                    soundPackCell.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            editTuneAdapterListener.changed()
                            val myIntent = Intent(activity, EditSoundsActivity::class.java)
                            myIntent.putExtra("tuneIndex", tuneIndex)
                            activity.startActivity(myIntent)
                        }
                    })
                }
            }
            8 -> {
                val accentVolumeSlider = holder.itemView as LabelAndSliderCell
                accentVolumeSlider.title = "ACCENT VOLUME"
                val barDetails = tune.barDetails
                // The row is skipped when levels has no entry at this ordinal, which leaves the
                // slider at its reset state with no listener.
                if (SoundIndex.accent.ordinal < barDetails.levels.size) {
                    // Levels are stored in the range 0..1 and shown as 0..100 on the slider. For
                    // example, 0.75 becomes 75; rint rounds values that are not whole numbers.
                    accentVolumeSlider.slider.progress = Math.rint(100 * barDetails.levels[SoundIndex.accent.ordinal]).toInt()
                    accentVolumeSlider.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            // Only user drags write back, so programmatic progress changes do not
                            // mark the tune as changed.
                            if(fromUser) {
                                editTuneAdapterListener.changed()
                                // Writes into the barDetails captured at bind time. For example,
                                // progress 50 stores 0.5.
                                barDetails.levels[SoundIndex.accent.ordinal] = progress / 100.0
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        }

                    })
                }
            }
            // Same pattern as the accent slider, using the main beat's level entry.
            9 -> {
                val mainBeatVolumeSlider = holder.itemView as LabelAndSliderCell
                mainBeatVolumeSlider.title = "MAIN BEAT VOLUME"
                val barDetails = tune.barDetails
                if (SoundIndex.mainBeat.ordinal < barDetails.levels.size) {
                    mainBeatVolumeSlider.slider.progress = Math.rint(100 * barDetails.levels[SoundIndex.mainBeat.ordinal]).toInt()
                    mainBeatVolumeSlider.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            if(fromUser) {
                                editTuneAdapterListener.changed()
                                barDetails.levels[SoundIndex.mainBeat.ordinal] = progress / 100.0
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        }

                    })
                }
            }
            // Same pattern as the accent slider, using the rhythm level entry.
            10 -> {
                val rhythmVolumeSlider = holder.itemView as LabelAndSliderCell
                rhythmVolumeSlider.title = "RHYTHM VOLUME"
                val barDetails = tune.barDetails
                if (SoundIndex.rhythm.ordinal < barDetails.levels.size) {
                    rhythmVolumeSlider.slider.progress = Math.rint(100 * barDetails.levels[SoundIndex.rhythm.ordinal]).toInt()
                    rhythmVolumeSlider.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            if(fromUser) {
                                editTuneAdapterListener.changed()
                                barDetails.levels[SoundIndex.rhythm.ordinal] = progress / 100.0
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        }

                    })
                }
            }
            11 -> {
                val repeatCell = holder.itemView as IntEntryCell
                repeatCell.title = "TUNE REPETITIONS"
                // Entry is limited to 1..10 plays of the tune.
                repeatCell.value = tune.repeat
                repeatCell.minValue = 1
                repeatCell.maxValue = 10
                repeatCell.updateFromData()
                repeatCell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editTuneAdapterListener.changed()
                        tune.repeat = newValue

                    }
                })
            }
            12 -> {
                val barPerPartsCell = holder.itemView as IntEntryCell
                barPerPartsCell.title = "BARS PER PART"
                // Shows the derived working value rather than reading the parts, since parts may
                // hold bars with different repeats.
                barPerPartsCell.value = barsPerPartVal
                barPerPartsCell.minValue = 1
                barPerPartsCell.maxValue = 20
                barPerPartsCell.updateFromData()
                barPerPartsCell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editTuneAdapterListener.changed()
                        barsPerPartVal = newValue
                        // Rebuilds the tune's parts from the new bars-per-part value and the
                        // current repeat flag. No adapter notification is sent, so part rows
                        // already on screen are not rebound here.
                        recalculateParts()
                    }
                })
            }
            13 -> {
                val repeatPartsSwitchCell = holder.itemView as LabelAndSwitchCell
                repeatPartsSwitchCell.title = "REPEAT PARTS"
                // isChecked is set before this binding's listener is attached, so the initial
                // state does not trigger changed().
                repeatPartsSwitchCell.switch.isChecked = repeatPartsVal
                repeatPartsSwitchCell.switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(v: CompoundButton?, newValue: Boolean) {
                        editTuneAdapterListener.changed()
                        repeatPartsVal = newValue
                        // Rebuilds the parts with the new repeat flag and the current
                        // bars-per-part value, in the same way as the bars-per-part row.
                        recalculateParts()
                    }
                })
            }
            14 -> {
                val numberOfPartsCell = holder.itemView as IntEntryCell
                numberOfPartsCell.title = "NUMBER OF PARTS"
                numberOfPartsCell.value = tune.parts.size
                numberOfPartsCell.minValue = 1
                numberOfPartsCell.maxValue = 10
                numberOfPartsCell.updateFromData()
                numberOfPartsCell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editTuneAdapterListener.changed()
                        // Growing appends new parts and shrinking trims parts from the end; an
                        // equal value takes the else branch with diff 0 and removes nothing.
                        if (newValue > tune.parts.size) {
                            val diff = newValue - tune.parts.size
                            for (i in 0 until diff) {
                                val part = MetronomeSession.Part()
                                // New parts follow the current switch: a repeat of 2 when parts
                                // repeat, otherwise 1. Each new part holds a single non-custom bar
                                // that repeats barsPerPartVal times.
                                part.repeat = if (repeatPartsVal) 2 else 1
                                var bar = MetronomeSession.Bar()
                                bar.isCustom = false
                                bar.repeat = barsPerPartVal
                                part.bars.add(bar)
                                // tune.parts.size is read before the add, so growing from 3 parts
                                // names the new parts "Part 4" and then "Part 5".
                                part.name = "Part ${tune.parts.size+1}"
                                tune.parts.add(part)
                            }
                            // the new parts occupy the last diff positions of the parts section
                            this@EditTuneAdapter.notifyItemRangeInserted(getPartsSectionEndIndex() + 1 - diff, diff)
                        } else {
                            val diff = tune.parts.size - newValue
                            for (i in 0 until diff) {
                                // Parts are removed from the end, one at a time.
                                tune.parts.removeAt(tune.parts.size-1)
                            }
                            // tune.parts is already shorter at this point. Shrinking from 5 to 3
                            // parts gives an end index of 19 + 4 - 1 = 22, so the removal starts
                            // at position 23, the first row that was dropped.
                            this@EditTuneAdapter.notifyItemRangeRemoved(getPartsSectionEndIndex() + 1, diff)
                        }
                    }
                })
            }
            else -> {
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForTuneDetails: $relativePosition")
            }
        }
    }

    private fun bindViewHolderForBreakDetails(holder: GenericViewHolder, relativePosition: Int) {
        when (relativePosition) {
            0 -> {
                val breakFromCell = holder.itemView as HeaderCell
                breakFromCell.title = "BREAK FROM PREVIOUS TUNE"
            }
            1 -> {
                val startBeatCell = holder.itemView as IntEntryCell
                startBeatCell.title = "START BEAT"
                startBeatCell.value = tune.breakDetails.startBeat
                // The entry allows -100..100, but the stored value is never positive.
                startBeatCell.minValue = -100
                startBeatCell.maxValue = 100
                startBeatCell.updateFromData()
                startBeatCell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editTuneAdapterListener.changed()
                        // Non-positive entries are stored as they are, and positive entries are
                        // negated. For example, entering 3 stores -3.
                        if (newValue < 0) {
                            tune.breakDetails.startBeat = newValue
                        }
                        else {
                            tune.breakDetails.startBeat = newValue * -1
                        }
                    }
                })
            }
            2 -> {
                val numberOfBeatsCell = holder.itemView as IntEntryCell
                numberOfBeatsCell.title = "NUMBER OF BEATS"
                numberOfBeatsCell.value = tune.breakDetails.numBeats
                // A break can be 0..5 beats long.
                numberOfBeatsCell.minValue = 0
                numberOfBeatsCell.maxValue = 5
                numberOfBeatsCell.updateFromData()
                numberOfBeatsCell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editTuneAdapterListener.changed()
                        tune.breakDetails.numBeats = newValue

                    }
                })
            }
            3 -> {
                val useTuneSwitch = holder.itemView as LabelAndSwitchCell
                useTuneSwitch.title = "USE PRECEDING TUNE"
                useTuneSwitch.switch.isChecked = tune.breakDetails.usePrecedingTune
                useTuneSwitch.switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(v: CompoundButton?, newValue: Boolean) {
                        editTuneAdapterListener.changed()
                        tune.breakDetails.usePrecedingTune = newValue
                    }

                })
            }
            else -> {
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForBreakDetails: $relativePosition")
            }
        }
    }

    private fun bindViewHolderForPartDetails(holder: GenericViewHolder, relativePosition: Int) {
        val numberOfParts = tune.parts.size
        // Row 0 is the section header, and rows 1..parts.size are the parts in list order.
        if (relativePosition == 0) {
            val partsCell = holder.itemView as HeaderCell
            partsCell.title = "PARTS"
        }
        else if (relativePosition in 1..numberOfParts) {
            val partCell = holder.itemView as LabelAndImageCell
            // Relative position 1 maps to tune.parts[0].
            partCell.title = tune.parts[relativePosition-1].name
            partCell.imageView.setImageResource(R.drawable.ic_reorder_black_24dp)
            partCell.imageView.visibility = View.VISIBLE
            partCell.imageView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    // Pressing the reorder handle starts a drag straight away, with no long press
                    // needed.
                    if(event.action == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(holder)
                    }
                    // The touch is not consumed, so later handling of the same touch still
                    // happens.
                    return false
                }

            })
            partCell.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val myIntent = Intent(activity, EditPartActivity::class.java)
                    myIntent.putExtra("tuneIndex", tuneIndex)
                    // The part index is captured at bind time. This is why onItemMove and
                    // onItemDismiss rebind the affected rows, keeping these indexes current.
                    myIntent.putExtra("partIndex", relativePosition-1)
                    activity.startActivity(myIntent)
                }
            })
        }
        else {
            Log.e(TAG, "Invalid relativePosition in bindViewHolderForTuneDetails: $relativePosition")
        }
    }

    // MARK: ReorderAndDeleteCallback.ItemTouchHelperAdapter methods
    override fun canItemDismiss(position: Int): Boolean {
        val sectionName = sectionNameForPosition(position)
        if (sectionName == SectionName.Parts) {
            val relativePosition = relativeItemPosition(sectionName, position)
            // getPartsItemCount() - 1 equals parts.size, so this range covers the part rows and
            // excludes the header.
            if (relativePosition in 1..getPartsItemCount()-1) {
                return tune.parts.size > 1
            }
        }
        return false
    }

    /**
     * Only part rows can be dragged; the parts header and all other rows stay fixed.
     */
    override fun canItemMove(position: Int): Boolean {
        val sectionName = sectionNameForPosition(position)
        if (sectionName == SectionName.Parts) {
            val relativePosition = relativeItemPosition(sectionName, position)
            if (relativePosition in 1..getPartsItemCount()-1) {
                return true
            }
        }
        return false
    }

    /**
     * Removes the part under the swiped row. With 3 parts, position 20 gives index 20 - 15 - 4 - 1
     * = 0.
     */
    override fun onItemDismiss(position: Int) {
        val sectionName = sectionNameForPosition(position)
        if (sectionName == SectionName.Parts) {
            val relativePosition = relativeItemPosition(sectionName, position) - 1// effectively, the part array index
            tune.parts.removeAt(relativePosition)
            notifyItemRemoved(position)
            // Every row from the removed position onward is rebound so their captured part indexes
            // shift down by one.
            notifyItemRangeChanged(position, itemCount - position)
            // Refreshes the NUMBER OF PARTS row, the last tune-details row, so it shows the new
            // count.
            notifyItemChanged(getTuneDetailsItemCount()-1)
            editTuneAdapterListener.changed()
        }
    }

    /**
     * Acts only when both positions are part rows. It exchanges the two parts in a newly built
     * list, leaving every other part in its place.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        val sectionNameFrom = sectionNameForPosition(fromPosition)
        val sectionNameTo = sectionNameForPosition(toPosition)
        if ( sectionNameFrom == SectionName.Parts &&
                sectionNameTo == SectionName.Parts) {
            val fromIndex = relativeItemPosition(SectionName.Parts, fromPosition)-1
            val toIndex = relativeItemPosition(SectionName.Parts, toPosition)-1
            // Ignores targets outside tune.parts, such as the parts header, which gives index -1.
            if (toIndex >= 0 && toIndex < tune.parts.size) {
                val newParts = ArrayList<MetronomeSession.Part>()
                for (i in 0 until tune.parts.size) {
                    if (i == fromIndex) {
                        newParts.add(tune.parts[toIndex])
                    }
                    else if (i == toIndex) {
                        newParts.add(tune.parts[fromIndex])
                    }
                    else {
                        newParts.add(tune.parts[i])
                    }
                }
                // The list object held by the tune is replaced rather than edited in place.
                tune.parts = newParts
                notifyItemMoved(fromPosition, toPosition)
                // Both rows are rebound so their titles and captured part indexes match their new
                // positions.
                notifyItemChanged(fromPosition)
                notifyItemChanged(toPosition)
                editTuneAdapterListener.changed()
            }
        }
    }

    companion object {
        /**
         * Log tag used for every invalid position or view type reported above.
         */
        const val TAG = "ETAdapter"
    }

    /**
     * Delegates to Tune.recalculateParts with the adapter's two working values; it does not notify
     * the adapter.
     */
    private fun recalculateParts() {
        tune.recalculateParts(barsPerPartVal, repeatPartsVal)
    }


}
