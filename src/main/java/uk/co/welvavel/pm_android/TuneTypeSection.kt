/*
 * Supplies one titled section of a sectioned RecyclerView list of tune types, building its own
 * header and row cells instead of inflating layouts. The library calls the view and holder
 * factories, then the bind methods, which copy the title, each item's description and its selected
 * state into the cells. Row taps go to the supplied listener with the tapped item. updateDataSet
 * swaps both the selected type and the row contents.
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

/**
 * The items list given here is cleared and refilled in place by updateDataSet, so the caller's
 * list changes with it.
 */
public class TuneTypeSection(val title: String, val items: MutableList<CombinedTuneType>, val clickListener: ItemClickListener) :
    Section(SectionParameters.builder().itemViewWillBeProvided().headerViewWillBeProvided().build()) {

    /**
     * A row is marked selected when its item equals this value; it starts as unknown, so before
     * updateDataSet runs only an item equal to unknown can be marked.
     */
    var current : CombinedTuneType = CombinedTuneType.unknown

    override fun getContentItemsTotal(): Int {
        return items.size
    }

    override fun getItemView(parent: ViewGroup?): View {
        val theme = BrawTheme.getInstance()
        val cell = LabelAndImageCell(theme, parent!!.context)
        cell.setId(Utils.generateViewId())
        return cell
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        val cell: LabelAndImageCell = view as LabelAndImageCell
        return LabelAndImageViewHolder(cell)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder : LabelAndImageViewHolder = holder as LabelAndImageViewHolder
        itemHolder.labelAndImageCell.title = items[position].description()
        itemHolder.labelAndImageCell.setSelectionEnabled(true)
        itemHolder.labelAndImageCell.setIsMarkedSelected(current == items[position])
        // The lambda reads items[position] when tapped, not when bound, so it reports whatever
        // item sits at that index at tap time.
        itemHolder.itemView.setOnClickListener({ view ->
            clickListener.onItemClick(items[position])
        })
    }

    override fun getHeaderView(parent: ViewGroup?): View {
        val theme = BrawTheme.getInstance()
        val cell = HeaderCell(theme, parent!!.context)
        cell.setId(Utils.generateViewId())
        return cell
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        val cell: HeaderCell = view as HeaderCell
        return SectionHeaderViewHolder(cell)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerViewHolder : SectionHeaderViewHolder = holder as SectionHeaderViewHolder
        headerViewHolder.headerCell.title = title
    }

    interface ItemClickListener {
        fun onItemClick(tuneType: CombinedTuneType)
    }

    /**
     * Nothing here triggers a redraw, so rows show the new items and selection only once the
     * adapter rebinds them.
     */
    fun updateDataSet(newItems: MutableList<CombinedTuneType>, currentType: CombinedTuneType) {
        current = currentType
        items.clear()
        items.addAll(newItems)
    }
}
