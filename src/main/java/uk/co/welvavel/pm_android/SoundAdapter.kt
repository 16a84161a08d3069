/*
 * Builds a fixed six-row list for the sound screen: a header, a master volume note, three volume
 * sliders and a sound pack row. getItemViewType picks the cell class for each position,
 * onCreateViewHolder builds that cell, and onBindViewHolder fills it from volumeLevels and
 * soundSetName. User actions leave through SoundAdapterListener, while the owning screen pushes
 * data in with updateDataSet or updateSoundSetName. volumeLevels is indexed by SoundIndex ordinal,
 * not by row.
 */
package uk.co.welvavel.pm_android

import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.round
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndImageCell
import uk.co.welvavel.common.cells.LabelAndLabelCell
import uk.co.welvavel.common.cells.LabelAndSliderCell
import uk.co.welvavel.common.cells.LabelAndTickCell

class SoundAdapter(val soundAdapterListener: SoundAdapterListener): RecyclerView.Adapter<GenericViewHolder>() {
    interface SoundAdapterListener {
        fun onVolumeChange(index: SoundIndex, value: Double)
        fun onSoundSetSelected()
    }

    /**
     * Indexed by SoundIndex ordinal: accent 0, mainBeat 1, rhythm 2.
     */
    val volumeLevels: ArrayList<Double> = arrayListOf(100.0, 100.0, 100.0)
    var soundSetName = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        val cell = when (viewType) {
            LabelAndTickCell.adapterViewTypeId ->  {
                LabelAndTickCell(BrawTheme.getInstance(), parent.context)
            }
            LabelAndSliderCell.adapterViewTypeId -> {
                LabelAndSliderCell(BrawTheme.getInstance(), parent.context)
            }
            LabelAndLabelCell.adapterViewTypeId -> {
                LabelAndLabelCell(BrawTheme.getInstance(), parent.context)
            }
            HeaderCell.adapterViewTypeId -> {
                HeaderCell(BrawTheme.getInstance(), parent.context)
            }

            else -> {
                // Any view type not matched above falls back to an image cell.
                LabelAndImageCell(BrawTheme.getInstance(), parent.context)
            }
        }

        return GenericViewHolder(cell)
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        //cast to BaseCell to clear the click listener and reset the cell before reuse
        if (holder.itemView is BaseCell) {
            val c = holder.itemView as BaseCell
            c.setOnClickListener(null)

            // Cells are reused between bindings, so the click listener and earlier content are
            // cleared first and nothing from a previous row carries over.
            c.resetToDefaults()
        }

        // Each position casts to the cell class that getItemViewType gave it, so the two when
        // blocks must stay in step or the casts fail.
        when (position) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "SOUND SETTINGS"
            }
            1 -> {
                val cell = holder.itemView as LabelAndTickCell
                cell.title = "MASTER VOLUME"
                cell.subTitle = "Use the standard volume buttons for your device"
            }

            in 2..4 -> {
                val cell = holder.itemView as LabelAndSliderCell

                // Row order differs from ordinal order: row 2 maps to mainBeat, which reads
                // volumeLevels[1].
                val sndIndex =
                    when (position) {
                        2    -> SoundIndex.mainBeat
                        3    -> SoundIndex.accent
                        4    -> SoundIndex.rhythm
                        else -> SoundIndex.mainBeat
                    }
                cell.title = "${sndIndex.description} VOLUME"
                // Stored levels are multiplied by 100 and rounded for the slider, so 0.754 becomes
                // progress 75.
                cell.slider.progress = round(volumeLevels[sndIndex.ordinal].times(100)).toInt()
                cell.slider.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Setting progress above also calls this listener, but with fromUser
                        // false, so only user drags are passed on. A drag to 42 sends 0.42.
                        if(fromUser) {
                            soundAdapterListener.onVolumeChange(sndIndex, progress.div(100.0))
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                })

            }

            5 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "SOUND PACK"
                cell.valueText = soundSetName
                cell.requestLayout()
                cell.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(view: View?) {

                        soundAdapterListener.onSoundSetSelected()
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        // The row count is fixed and must match the positions handled in getItemViewType and
        // onBindViewHolder.
        return 6
    }

    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> HeaderCell.adapterViewTypeId // header
            1 -> LabelAndTickCell.adapterViewTypeId //tick cell
            in 2..4 -> LabelAndSliderCell.adapterViewTypeId //slider
            5 -> LabelAndLabelCell.adapterViewTypeId
            else -> 0
        }
    }

    /**
     * Copies the three levels by ordinal, so existingLevels needs at least three entries. Nothing
     * is notified here, so the caller must redraw the list.
     */
    fun updateDataSet(existingLevels: ArrayList<Double>, currentSoundSetName: String) {
        if(volumeLevels.size > SoundIndex.rhythm.ordinal) {
            volumeLevels[SoundIndex.accent.ordinal] = existingLevels[SoundIndex.accent.ordinal]
            volumeLevels[SoundIndex.mainBeat.ordinal] = existingLevels[SoundIndex.mainBeat.ordinal]
            volumeLevels[SoundIndex.rhythm.ordinal] = existingLevels[SoundIndex.rhythm.ordinal]
        }

        soundSetName = currentSoundSetName
    }

    fun updateSoundSetName(currentSoundSetName: String) {
        // Row 5 is redrawn only when the name actually differs, so a bar change that keeps the
        // same pack causes no rebind.
        if(currentSoundSetName != soundSetName) {
            soundSetName = currentSoundSetName
            notifyItemChanged(5)
        }
    }
}
