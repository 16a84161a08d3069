/*
 * A RecyclerView adapter that shows one editable part as two sections: part details (a header and
 * a name entry row) and bars (a header and one row per bar). Every absolute position is first
 * mapped to a section and a position within that section, and that pair picks both the view type
 * and how the row is bound. updateDataSet supplies the part and its tune and part indices and
 * calls inflateBars on the part. Renaming, swiping away or reordering bars changes the shared part
 * in place and reports through EditPartAdapterListener.changed. Tapping a bar row opens
 * EditBarActivity for that bar.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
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
 * Implements ItemTouchHelperAdapter so a ReorderAndDeleteCallback can ask which rows may move or
 * be swiped and then apply the change here; dragStartListener is told to start a drag when a bar's
 * reorder handle is pressed.
 */
class EditPartAdapter(val activity: Activity, val editPartAdapterListener: EditPartAdapterListener, private val dragStartListener: OnStartDragListener) : RecyclerView.Adapter<GenericViewHolder>(), ReorderAndDeleteCallback.ItemTouchHelperAdapter {

    /**
     * Rows are laid out with every PartDetails row before every Bars row.
     */
    enum class SectionName {
        PartDetails,
        Bars
    }

    /**
     * Replaced by updateDataSet; name edits, removals and moves all change this object directly.
     */
    var part = MetronomeSession.Part()
    private var ssm : SoundSetManager? = null

    /**
     * Both stay -1 until updateDataSet runs and are sent unchanged as extras when a bar row is
     * tapped.
     */
    var tuneIndex = -1
    var partIndex = -1

    /**
     * Only fields are assigned here and no notify call is made, so rows already on screen change
     * only when they are bound again.
     */
    fun updateDataSet(newPart:MetronomeSession.Part, newTuneIndex: Int, newPartIndex: Int, soundSetManager: SoundSetManager) {
        this.part = newPart
        this.ssm = soundSetManager
        this.tuneIndex = newTuneIndex
        this.partIndex = newPartIndex

        newPart.inflateBars()
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        // Example with three bars: 2 detail rows plus 4 bar rows gives 6 rows.
        return getPartDetailsItemCount() + getBarsItemCount()
    }

    private fun getPartDetailsItemCount() : Int {
        return 2 // one for the section header and one for the part name
    }

    private fun getBarsItemCount() : Int {
        // With no bars this is still 1, because the Bars header always takes a row.
        return part.bars.size + 1 // one for the section header plus one per bar
    }

    private fun getBarsSectionStartIndex() : Int {
        return getPartDetailsItemCount()
    }

    private fun getBarsSectionEndIndex() : Int {
        // Example with three bars: the section starts at 2 and ends at 2 + 4 - 1 = 5.
        return getBarsSectionStartIndex() + getBarsItemCount() - 1
    }

    /**
     * Example with three bars: positions 0 and 1 are PartDetails and 2 to 5 are Bars. A negative
     * position or one past the end is logged and treated as Bars.
     */
    private fun sectionNameForPosition(position: Int) : SectionName {
        val partDetailsSize = getPartDetailsItemCount()

        // A negative position also enters this branch, so it reaches the error log rather than
        // PartDetails.
        if (position < 0 || partDetailsSize <= position) {
            // something not part details

            val barsSectionStartIndex = getBarsSectionStartIndex()
            val barsSectionEndIndex = getBarsSectionEndIndex()

            if ( barsSectionStartIndex <= position && barsSectionEndIndex >= position) {

                // yes, for bars
                return SectionName.Bars

            } else {
                // unexpected
                Log.e(TAG, "Invalid position in sectionNameForPosition: $position")
                return SectionName.Bars
            }
        }

        return SectionName.PartDetails
    }

    /**
     * Bars positions are shifted back by the two detail rows. For example, absolute 4 becomes
     * relative 2, which is the second bar because relative 0 is the header.
     */
    private fun relativeItemPosition(sectionName: SectionName, absolutePosition: Int) : Int {
        var relativePosition = absolutePosition
        when (sectionName) {
            SectionName.PartDetails -> {}
            SectionName.Bars -> {
                relativePosition -= getPartDetailsItemCount()
            }
        }
        return relativePosition
    }

    override fun getItemViewType(position: Int): Int {
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        return when (sectionName) {
            SectionName.PartDetails -> itemViewTypeForPartDetails(relativePosition)
            SectionName.Bars -> itemViewTypeForBars(relativePosition)
        }
    }

    // 300: header cell, 900: part name entry cell
    private fun itemViewTypeForPartDetails(relativePosition: Int) : Int {
        // An unexpected position returns -1, which onCreateViewHolder logs before building a
        // LabelAndImageCell.
        return when (relativePosition) {
            0 -> HeaderCell.adapterViewTypeId
            1 -> StringEntryCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForPartDetails: $relativePosition")
                return -1
            }
        }
    }

    // 300: header cell, 100: bar cell
    private fun itemViewTypeForBars(relativePosition: Int) : Int {

        val barsSize = part.bars.size
        // Example with three bars: relative 0 is the header, 1 to 3 are bars, and 4 or more falls
        // to the error branch.
        return when {
            relativePosition == 0 -> HeaderCell.adapterViewTypeId
            1 <= relativePosition && barsSize >= relativePosition -> LabelAndImageCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForBars: $relativePosition")
                return -1
            }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): GenericViewHolder {

        // getItemViewType in this adapter returns only the header, string entry and
        // label-and-image ids, or -1. The other cases build cell types this adapter never asks
        // for.
        val v: View = when (viewType) {
                StringEntryCell.adapterViewTypeId -> StringEntryCell(BrawTheme.getInstance(), parent.context, activity)
                LabelAndImageCell.adapterViewTypeId -> LabelAndImageCell(BrawTheme.getInstance(), parent.context)
                HeaderCell.adapterViewTypeId -> HeaderCell(BrawTheme.getInstance(), parent.context)
                LabelAndTickCell.adapterViewTypeId -> LabelAndTickCell(BrawTheme.getInstance(), parent.context)
                LabelAndSwitchCell.adapterViewTypeId -> LabelAndSwitchCell(BrawTheme.getInstance(), parent.context)
                LabelAndSliderCell.adapterViewTypeId -> LabelAndSliderCell(BrawTheme.getInstance(), parent.context)
                LabelAndLabelCell.adapterViewTypeId -> LabelAndLabelCell(BrawTheme.getInstance(), parent.context)
                IntEntryCell.adapterViewTypeId -> IntEntryCell(BrawTheme.getInstance(), parent.context, activity)
                else -> {
                    Log.e(TAG, "Unexpected view type in onCreateViewHolder: $viewType")
                    LabelAndImageCell(BrawTheme.getInstance(), parent.context)
                }
        }
        return GenericViewHolder(v)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {

        // clear any click listener
        if (holder.itemView is BaseCell) {
            // Holders are recycled, so a cell may still hold a click listener and state from its
            // last row. Clearing them first stops a header from keeping a bar's click handler.
            val cell = holder.itemView as BaseCell
            cell.setOnClickListener(null)
            cell.resetToDefaults()
        }
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        when (sectionName) {
            SectionName.PartDetails -> bindViewHolderForPartDetails(holder, relativePosition)
            SectionName.Bars -> bindViewHolderForBarDetails(holder, relativePosition)
        }
    }

    private fun bindViewHolderForPartDetails(holder: GenericViewHolder, relativePosition: Int) {

        when (relativePosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "PART DETAILS"
            }
            1 -> {
                val cell = holder.itemView as StringEntryCell
                cell.title = "PART NAME"
                cell.value = part.name
                cell.updateFromData()
                // Blank input is ignored, so the name cannot be set to a blank value from this
                // cell. changed() is called before the new name is stored.
                cell.setOnValueChangedListener(object : StringEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: String) {
                        if (newValue.isNotBlank()) {
                            editPartAdapterListener.changed()
                            part.name = newValue
                        }
                    }
                })
            }
            else -> {
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForPartDetails: $relativePosition")
            }
        }

    }

    private fun bindViewHolderForBarDetails(holder: GenericViewHolder, relativePosition: Int) {

        val barsSize = part.bars.size

        when {
            relativePosition == 0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "BARS"
            }
            1 <= relativePosition && barsSize >= relativePosition -> {
                // the indexes of the bars are one less in the cells
                val bar = part.bars[relativePosition - 1]
                val cell = holder.itemView as LabelAndImageCell

                cell.title = if (bar.isCustom) "CUSTOM BAR" else "STANDARD BAR"
                cell.imageView.setImageResource(R.drawable.ic_reorder_black_24dp)
                cell.imageView.visibility = View.VISIBLE
                // Returning false lets the cell handle the touch as usual. The drag starts as soon
                // as the handle is pressed down, without waiting for a long press.
                cell.imageView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            dragStartListener.onStartDrag(holder)
                        }
                        return false
                    }
                })
                // The bar index is captured when the row is bound. It stays right only because
                // moves and removals below rebind the affected rows.
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(activity, EditBarActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        intent.putExtra("partIndex", partIndex)
                        intent.putExtra("barIndex", relativePosition - 1)
                        activity.startActivity(intent)
                    }
                })

            }
            else -> {
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForBarDetails: $relativePosition")
            }
        }

    }

    override fun canItemDismiss(position: Int): Boolean {
        val sectionName = sectionNameForPosition(position)
        when (sectionName) {
            SectionName.Bars -> {
                val relativePosition = relativeItemPosition(sectionName, position)
                // Rejects the header (relative 0) and anything past the last bar. It also rejects
                // the only remaining bar, so a part always keeps at least one bar.
                return (relativePosition > 0 && relativePosition < getBarsItemCount() && part.bars.size > 1)
            }
            else -> {
                return false
            }
        }
    }

    override fun canItemMove(position: Int): Boolean {
        val sectionName = sectionNameForPosition(position)
        return when (sectionName) {
            SectionName.Bars -> {
                val relativePosition = relativeItemPosition(sectionName, position)
                (relativePosition > 0 && relativePosition < getBarsItemCount())
            }
            else -> {
                false
            }
        }
    }

    override fun onItemDismiss(position: Int) {
         val sectionName = sectionNameForPosition(position)
        when (sectionName) {
            SectionName.Bars -> {
                // Example: absolute 3 gives relative 1 and then bar index 0.
                val relativePosition = relativeItemPosition(sectionName, position) - 1
                part.bars.removeAt(relativePosition)
                notifyItemRemoved(position)
                // Rebinds every row from the removed position to the end so the later bars' click
                // listeners pick up their new, lower indexes.
                notifyItemRangeChanged(position, itemCount - position)
                editPartAdapterListener.changed()
            }
            else -> {
                // do nothing
            }
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        val fromSectionName = sectionNameForPosition(fromPosition)
        val toSectionName = sectionNameForPosition(toPosition)

        // A move that starts or ends outside the Bars section is ignored.
        if (fromSectionName == SectionName.Bars && toSectionName == SectionName.Bars) {
            val fromBarIndex = relativeItemPosition(SectionName.Bars, fromPosition) - 1
            val toBarIndex = relativeItemPosition(SectionName.Bars, toPosition) - 1

            // Dropping onto the Bars header gives toBarIndex -1, and the move is dropped without
            // any change.
            if (toBarIndex < 0 || toBarIndex >= part.bars.size) {
                return
            }

            // The two bars trade places rather than the others shifting along. Example: [A, B, C]
            // moved from 0 to 2 becomes [C, B, A].
            val newBars = ArrayList<MetronomeSession.Bar>()
            for (i in 0 until part.bars.size) {
                if (i == fromBarIndex) {
                    newBars.add(part.bars[toBarIndex])
                } else if (i == toBarIndex) {
                    newBars.add(part.bars[fromBarIndex])
                } else {
                    newBars.add(part.bars[i])
                }
            }
            // Clearing and refilling keeps the same list object in part.bars rather than assigning
            // a new list.
            part.bars.clear()
            newBars.toCollection(part.bars)

            // notifyItemMoved animates the row. The two notifyItemChanged calls rebind both rows
            // so their titles and captured bar indexes match the new order.
            notifyItemMoved(fromPosition, toPosition)
            notifyItemChanged(fromPosition)
            notifyItemChanged(toPosition)

            editPartAdapterListener.changed()
        }
    }

    /**
     * Implemented by the owner of the adapter to learn that the part has been changed.
     */
    interface EditPartAdapterListener {

        // called whenever the part is edited
        fun changed()
    }

    companion object {

        /**
         * Log tag for every error logged by this adapter.
         */
        const val TAG = "EPAdapter"
    }
}
