/*
 * Shows a titled header and one labelled switch per Boolean in items inside a
 * SectionedRecyclerViewAdapter. The row count is the size of items. Binding sets each switch from
 * its entry, and toggling a switch writes the new value back into items and passes it to
 * clickListener. updateDataSet swaps the contents of the same list, and the caller has to notify
 * the adapter afterwards.
 */
package uk.co.welvavel.pm_android

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

import uk.co.welvavel.common.RecyclerView.LabelAndSwitchViewHolder
import uk.co.welvavel.common.RecyclerView.SectionHeaderViewHolder
import uk.co.welvavel.common.Utils
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell

/**
 * The builder declares that item and header views come from the overrides below, not from layout
 * resources.
 */
class AccentsSection(val title: String,  val items: MutableList<Boolean>, val clickListener: ItemClickListener) : Section(SectionParameters.builder().itemViewWillBeProvided().headerViewWillBeProvided().build()) {

    interface ItemClickListener {
        /**
         * The index is zero-based and matches the position in items.
         */
        fun onItemClick(accentIndex: Int, accentEnabled: Boolean)
    }

    override fun getContentItemsTotal(): Int {
        return items.size
    }

    override fun getItemView(parent: ViewGroup?): View {
        // Cells are themed and built in code, and each gets a generated view id.
        val labelAndSwitchCell = LabelAndSwitchCell(BrawTheme.getInstance(), parent!!.context)
        labelAndSwitchCell.id = Utils.generateViewId()
        return labelAndSwitchCell
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return LabelAndSwitchViewHolder(view as LabelAndSwitchCell)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as LabelAndSwitchViewHolder
        // The position is relative to this section, so row 0 is shown as "Beat 1".
        val accentIndex = position
        itemHolder.labelAndSwitchCell.title = "Beat " + (accentIndex + 1 )
        // Detach the listener of a previous binding so that setting the state does not report a change
        itemHolder.labelAndSwitchCell.switch.setOnCheckedChangeListener(null)
        // The switch shows the value stored for this position.
        itemHolder.labelAndSwitchCell.switch.isChecked = items[position]
        // The lambda captures this binding's position, and a later bind replaces it, so a recycled
        // switch writes only to its current row.
        itemHolder.labelAndSwitchCell.switch.setOnCheckedChangeListener {
            _, isChecked ->
            items[position] = isChecked;
            // The listener gets the value that was just stored in items.
            clickListener.onItemClick(accentIndex, items[position])
        }


    }

    override fun getHeaderView(parent: ViewGroup?): View {
        // The header uses the same themed approach and shows the section title when bound.
        val titleCell = HeaderCell(BrawTheme.getInstance(), parent!!.context)
        titleCell.id = Utils.generateViewId()
        return titleCell
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionHeaderViewHolder(view as HeaderCell)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as SectionHeaderViewHolder).headerCell.title = title
    }

    fun updateDataSet(newItems: List<Boolean>) {
        // Clearing and refilling keeps the same list object, so holders of items see the new
        // contents; passing items itself would leave it empty because clear runs first.
        this.items.clear()
        this.items.addAll(newItems)
    }
}
