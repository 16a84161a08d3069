/*
 * Builds the list of editing rows for one bar of a tune in a RecyclerView. Two rows are always
 * shown: a header and a switch that turns the custom bar on or off. When bar.isCustom is true,
 * nine detail rows follow them. Each absolute position is mapped to a section by
 * sectionNameForPosition and to an index inside that section by relativeItemPosition, and that
 * pair then selects both the view type and the binding code. updateDataSet must supply the bar,
 * tune, indices and sound set manager before binding. Label rows open editor activities, and
 * slider rows write volume levels straight into bar.customDetails.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.recyclerview.widget.RecyclerView

import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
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
 * The activity is the context for every Intent started from a row, and it is also handed to
 * IntEntryCell and StringEntryCell when they are created.
 */
class EditBarAdapter
    (val activity: Activity,
     val editBarAdapterListener: EditBarAdapterListener,
     private val dragStartListener: OnStartDragListener) :
    RecyclerView.Adapter<GenericViewHolder>() {

    // Label and slider rows call changed() before they open an editor or store a level. The switch
    // row calls it after it has notified the list.
    interface EditBarAdapterListener {
        fun changed()
    }

    // Both default to fresh objects so that getItemCount and binding can run before updateDataSet
    // is first called.
    var tune: MetronomeSession.Tune = MetronomeSession.Tune()
    var bar: MetronomeSession.Bar = MetronomeSession.Bar()
    // These indices go into each editor Intent as the "tuneIndex", "partIndex" and "barIndex"
    // extras, and stay -1 until updateDataSet sets them.
    var tuneIndex: Int = -1
    var partIndex: Int = -1
    var barIndex: Int = -1
    // While this is null, the sound pack row shows empty text instead of a name.
    private var ssm: SoundSetManager? = null


    // Only replaces the stored state and does not notify the adapter. If the new bar's isCustom
    // differs from the old one, the row count changes from 2 to 11 or back, and the caller has to
    // refresh the list.
    fun updateDataSet(newBar: MetronomeSession.Bar, newTune: MetronomeSession.Tune, newTuneIndex: Int, newPartIndex: Int,
                      newBarIndex: Int, soundSetManager: SoundSetManager) {
        bar = newBar
        tune = newTune
        tuneIndex = newTuneIndex
        partIndex = newPartIndex
        barIndex = newBarIndex
        ssm = soundSetManager
    }

    // A custom bar gives 2 + 9 = 11 rows, and a non-custom bar gives 2.
    override fun getItemCount(): Int {
        return if (bar.isCustom)
            getCustomBarItemCount() + getBarDetailsCount()
        else
            getCustomBarItemCount()
    }

    private fun getBarDetailsCount(): Int {
        return 9
    }

    private fun getCustomBarItemCount(): Int {
        return 2
    }

    // Detail rows begin right after the two custom bar rows, at absolute index 2.
    private fun getBarDetailsStartIndex(): Int {
        return getCustomBarItemCount()
    }

    // For a custom bar this is 2 + 9 - 1 = 10. Returning -1 otherwise makes the range 2..-1 empty.
    private fun getBarDetailsEndIndex(): Int {
        return if (bar.isCustom)
            getBarDetailsStartIndex() + getBarDetailsCount() - 1
        else
            -1
    }

    // A position outside the expected range is logged and then falls back to a section, so callers
    // always get a value.
    private fun sectionNameForPosition(position: Int): SectionName {
        if (bar.isCustom) {
            val customBarEnd = getCustomBarItemCount()
            when (position) {
                in 0 until customBarEnd -> return SectionName.CustomBar
                in getBarDetailsStartIndex()..getBarDetailsEndIndex() -> return SectionName.BarDetails
                else -> {
                    Log.e(TAG, "Invalid position in custom bar sectionNameForPosition: $position")
                    return SectionName.BarDetails
                }
            }
        } else {
            val customBarEnd = getCustomBarItemCount()
            when (position) {
                in 0 until customBarEnd -> return SectionName.CustomBar
                else -> {
                    Log.e(TAG, "Invalid position in sectionNameForPosition: $position")
                    return SectionName.CustomBar
                }
            }
        }
    }

    // For a custom bar, detail positions are shifted down by the two leading rows. For example,
    // absolute 6 becomes relative 4, the accents row. A non-custom bar has only the CustomBar
    // section, and any other section gives -1.
    private fun relativeItemPosition(sectionName: SectionName, absolutePosition: Int): Int {
        return if (bar.isCustom) {
            when (sectionName) {
                SectionName.CustomBar -> absolutePosition
                SectionName.BarDetails -> absolutePosition - getCustomBarItemCount()
            }
        } else {
            when (sectionName) {
                SectionName.CustomBar -> absolutePosition
                else -> -1
            }
        }
    }

    // Example for a custom bar: position 9 maps to BarDetails with relative index 7, which gives
    // the slider view type.
    override fun getItemViewType(position: Int): Int {
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        return when (sectionName) {
            SectionName.CustomBar -> itemViewTypeForCustomBar(relativePosition)
            SectionName.BarDetails -> itemViewTypeForBarDetails(relativePosition)
        }
    }

    // View types: 300 header, 200 switch, 500 label, 400 slider
    private fun itemViewTypeForCustomBar(relativePosition: Int): Int {
        // An unknown relative position gives -1, which onCreateViewHolder handles in its fallback
        // branch.
        return when (relativePosition) {
            0 -> HeaderCell.adapterViewTypeId
            1 -> LabelAndSwitchCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForCustomBar: $relativePosition")
                -1
            }
        }
    }

    // Relative 0 is the header, 1 to 5 are label rows that open editors, and 6 to 8 are volume
    // sliders, which makes the nine rows counted by getBarDetailsCount.
    private fun itemViewTypeForBarDetails(relativePosition: Int): Int {
        return when (relativePosition) {
            0 -> HeaderCell.adapterViewTypeId
            in 1..5 -> LabelAndLabelCell.adapterViewTypeId
            in 6..8 -> LabelAndSliderCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForBarDetails: $relativePosition")
                -1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        // Each cell is built with the shared BrawTheme instance and the parent's context.
        val cell: View = when (viewType) {
            HeaderCell.adapterViewTypeId -> HeaderCell(BrawTheme.getInstance(), parent.context)
            LabelAndSwitchCell.adapterViewTypeId -> LabelAndSwitchCell(BrawTheme.getInstance(), parent.context)
            LabelAndLabelCell.adapterViewTypeId -> LabelAndLabelCell(BrawTheme.getInstance(), parent.context)
            LabelAndSliderCell.adapterViewTypeId -> LabelAndSliderCell(BrawTheme.getInstance(), parent.context)
            IntEntryCell.adapterViewTypeId -> IntEntryCell(BrawTheme.getInstance(), parent.context, activity)
            StringEntryCell.adapterViewTypeId -> StringEntryCell(BrawTheme.getInstance(), parent.context, activity)
            LabelAndImageCell.adapterViewTypeId -> LabelAndImageCell(BrawTheme.getInstance(), parent.context)
            LabelAndTickCell.adapterViewTypeId -> LabelAndTickCell(BrawTheme.getInstance(), parent.context)
            else -> {
                Log.e(TAG, "Unexpected view type in onCreateViewHolder: $viewType")
                LabelAndImageCell(BrawTheme.getInstance(), parent.context)
            }
        }

        return GenericViewHolder(cell)
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Recycled cells keep the state of the row they last showed. Clearing the click listener
        // and resetting the cell stops an earlier row's action from firing on this row.
        if (holder.itemView is BaseCell) {
            val baseCell = holder.itemView as BaseCell
            baseCell.setOnClickListener(null)
            baseCell.resetToDefaults()

        }

        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)

        when (sectionName) {
            SectionName.CustomBar -> {
                bindViewHolderForCustomBar(holder, relativePosition)
            }
            SectionName.BarDetails -> {
                bindViewHolderForBarDetails(holder, relativePosition)
            }
        }
    }

    // The casts here rely on getItemViewType having given these positions the header and switch
    // cell types.
    private fun bindViewHolderForCustomBar(holder: GenericViewHolder, relativePosition: Int) {
        when (relativePosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "BAR"
            }
            1 -> {
                val cell = holder.itemView as LabelAndSwitchCell
                cell.title = "CUSTOM BAR"
                // The switch shows the current flag before the new listener is attached.
                cell.switch.isChecked = bar.isCustom
                cell.switch.setOnCheckedChangeListener { _, isChecked ->
                    bar.isCustom = isChecked
                    if (isChecked) {
                        // Turning the custom bar on starts its details as a deep copy of the
                        // tune's bar details, so later edits change only this bar.
                        bar.customDetails = tune.barDetails.deepCopy()
                        // The nine detail rows are inserted or removed directly after the switch
                        // row. The switch row is at position 1, so the change starts at position
                        // 2.
                        notifyItemRangeInserted(holder.adapterPosition + 1, getBarDetailsCount())
                    } else {
                        notifyItemRangeRemoved(holder.adapterPosition + 1, getBarDetailsCount())
                    }
                    editBarAdapterListener.changed()
                }
            }
            else -> {
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForCustomBar: $relativePosition")
            }
        }
    }

    // Label rows 1 to 5 each show a summary of one part of customDetails. A tap calls changed()
    // and then starts the matching editor activity with the three indices.
    private fun bindViewHolderForBarDetails(holder: GenericViewHolder, relativePosition: Int) {
        when (relativePosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "CUSTOM BAR DETAILS"
            }
            1 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "TYPE"
                cell.valueText = bar.customDetails.combinedTuneType().description()
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editBarAdapterListener.changed()
                        val intent = Intent(activity, EditTuneTypeActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        intent.putExtra("partIndex", partIndex)
                        intent.putExtra("barIndex", barIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            2 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "PULSING"

                // The swing ratio is mapped to a SwingSetting. Off and Unknown both show "PULSE
                // OFF", and every other setting shows its ordinal after "PULSE".
                val swingSetting = SwingSetting.fromRatio(bar.customDetails.swing)
                if ((swingSetting == SwingSetting.Off) or (swingSetting == SwingSetting.Unknown))
                    cell.valueText = "PULSE OFF"
                else
                    cell.valueText = "PULSE ${swingSetting.swingOrdinal()}"
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editBarAdapterListener.changed()
                        val intent = Intent(activity, EditPulsingActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        intent.putExtra("partIndex", partIndex)
                        intent.putExtra("barIndex", barIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            3 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "RHYTHM"
                cell.valueText = bar.customDetails.rhythm.description()
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editBarAdapterListener.changed()
                        val intent = Intent(activity, EditRhythmActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        intent.putExtra("partIndex", partIndex)
                        intent.putExtra("barIndex", barIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            4 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "ACCENTS"
                var valueText = ""
                var valueIndexText = ""

                val details = bar.customDetails
                // Only beats inside the time signature are looked at. Beats with no entry in
                // accents are skipped, so a short accents list never throws.
                val beatsPerBar = details.timeSignature().beatsPerBar()

                var selectedCount = 0
                // For example, with accents on beats 1 and 3 the text is "Beat 1, Beat 3", and
                // with accents on 1, 2 and 4 it is "1, 2, 4". With no accents it is empty.
                for (i in 0 until beatsPerBar) {
                    val beatText = "Beat ${i + 1}"
                    if (i >= details.accents.size)
                        continue
                    if (details.accents[i]) {
                        // Both strings gain an entry in the same step, so checking valueText alone
                        // is enough to decide when to add the comma separator.
                        if (!valueText.isBlank()) {
                            valueText += ", "
                            valueIndexText += ", "
                        }
                        valueText += beatText
                        valueIndexText += "${i + 1}"
                        ++selectedCount
                    }
                }

                // With more than two accents only the beat numbers are shown
                cell.valueText = if (selectedCount > 2) valueIndexText else valueText
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editBarAdapterListener.changed()
                        val intent = Intent(activity, EditAccentsActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        intent.putExtra("partIndex", partIndex)
                        intent.putExtra("barIndex", barIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            5 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "SOUND PACK"
                var soundName = ""
                // While the manager is null the name stays empty. If the manager has no info for
                // the id, the name is "Unknown".
                ssm?.let {
                    val info = it.infoForId(bar.customDetails.soundSetId)
                    soundName = info?.name ?: "Unknown"
                }
                cell.valueText = soundName
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editBarAdapterListener.changed()
                        val intent = Intent(activity, EditSoundsActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        intent.putExtra("partIndex", partIndex)
                        intent.putExtra("barIndex", barIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            6 -> {
                val cell = holder.itemView as LabelAndSliderCell
                cell.title = "ACCENT VOLUME"

                val details = bar.customDetails
                // The level is read only if the levels list is long enough. Otherwise the slider
                // keeps its reset state and gets no listener.
                if (SoundIndex.accent.ordinal < details.levels.size) {
                    // A level in the range 0 to 1 is scaled to slider progress. For example, 0.756
                    // becomes 75.6, which rounds to 76.
                    cell.slider.progress = Math.rint(100f * details.levels[SoundIndex.accent.ordinal]).toInt()
                    cell.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // fromUser skips the change events caused when progress is set in
                            // code, such as the line above. Only user drags are stored, as
                            // progress / 100.0, so 76 becomes 0.76.
                            if (fromUser) {
                                editBarAdapterListener.changed()
                                // The write goes into the customDetails object that was captured
                                // when the row was bound.
                                details.levels[SoundIndex.accent.ordinal] = progress / 100.0
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                }
            }
            7 -> {
                val cell = holder.itemView as LabelAndSliderCell
                cell.title = "MAIN BEAT VOLUME"

                val details = bar.customDetails
                if (SoundIndex.mainBeat.ordinal < details.levels.size) {
                    // The same scaling and guard as the accent row, applied to the main beat
                    // level.
                    cell.slider.progress = Math.rint(100f * details.levels[SoundIndex.mainBeat.ordinal]).toInt()
                    cell.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            if (fromUser) {
                                editBarAdapterListener.changed()
                                details.levels[SoundIndex.mainBeat.ordinal] = progress / 100.0
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                }
            }
            8 -> {
                val cell = holder.itemView as LabelAndSliderCell
                cell.title = "RHYTHM VOLUME"

                val details = bar.customDetails
                if (SoundIndex.rhythm.ordinal < details.levels.size) {
                    // The same scaling and guard as the accent row, applied to the rhythm level.
                    cell.slider.progress = Math.rint(100f * details.levels[SoundIndex.rhythm.ordinal]).toInt()
                    cell.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            if (fromUser) {
                                editBarAdapterListener.changed()
                                details.levels[SoundIndex.rhythm.ordinal] = progress / 100.0
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                }
            }
            else -> {
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForMetronomeDetails: $relativePosition")
            }
        }
    }

    // These two sections describe the whole list: two CustomBar rows, then the BarDetails rows,
    // which exist only when the bar is custom.
    enum class SectionName {
        CustomBar,
        BarDetails,
    }

    companion object {
        /**
         * This tag is used for the log messages written when a position or view type is out of
         * range.
         */
        const val TAG = "EBAdapter"
    }

}
