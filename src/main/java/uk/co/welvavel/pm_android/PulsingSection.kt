/*
 * Supplies one header row and a list of swing-setting rows to a sectioned RecyclerView adapter,
 * and builds its themed header and label cells in code rather than from layouts. The owner fills
 * the rows through updateDataSet, which also records the current swing so that binding marks the
 * matching row as selected. Taps are passed back through ItemClickListener. updateDataSet changes
 * only the backing list, so the owning adapter must be told to refresh afterwards.
 */
package uk.co.welvavel.pm_android

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

import uk.co.welvavel.common.RecyclerView.LabelAndImageViewHolder
import uk.co.welvavel.common.RecyclerView.SectionHeaderViewHolder
import uk.co.welvavel.common.Utils
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndImageCell

class PulsingSection(val title: String,
                        val items: MutableList<SwingSetting>,
                        val clickListener: PulsingSection.ItemClickListener) : Section(
    SectionParameters.builder()
        .itemViewWillBeProvided()
        .headerViewWillBeProvided()
        .build()
) {
    /**
     * Compared by equality with each row in onBindItemViewHolder. With rows [Off, X] and this left
     * at Off, only row 0 is marked selected.
     */
    var currentSwing : SwingSetting = SwingSetting.Off

    override fun getContentItemsTotal(): Int {
        return items.size
    }

    override fun getItemView(parent: ViewGroup?): View {
        val theme = BrawTheme.getInstance()
        val labelAndImageCell = LabelAndImageCell(theme, parent!!.context).apply {
            id = Utils.generateViewId()
        }
        return labelAndImageCell
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return LabelAndImageViewHolder(view as LabelAndImageCell)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LabelAndImageViewHolder).labelAndImageCell.title = items[position].description()
        holder.labelAndImageCell.setSelectionEnabled(true)
        holder.labelAndImageCell.setIsMarkedSelected(currentSwing == items[position])

        // The listener reads items[position] at the moment of the tap, so it reports whatever sits
        // at that index when clicked, not at bind time.
        holder.itemView.setOnClickListener { clickListener.onItemClick(items[position]) }

    }

    override fun getHeaderView(parent: ViewGroup?): View {
        val theme = BrawTheme.getInstance()
        val headerCell = HeaderCell(theme, parent!!.context).apply {
            id = Utils.generateViewId()
        }
        return headerCell
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionHeaderViewHolder(view as HeaderCell)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as SectionHeaderViewHolder).headerCell.title = title
    }

    interface ItemClickListener {
        fun onItemClick(swing: SwingSetting)
    }

    /**
     * This clears the list before adding, so passing this section's own items list as newItems
     * would leave it empty. The list is the one given to the constructor, so the caller's list
     * changes too.
     */
    fun updateDataSet(newItems: List<SwingSetting>, currSwing : SwingSetting) {
        currentSwing = currSwing
        items.clear()
        items.addAll(newItems)
    }
}
