/*
 * Feeds the sectioned adapter a header cell showing the title and one selectable LabelAndImageCell
 * per BpmLevel, marking the row equal to currentLevel. Owners refill it through updateDataSet and
 * then notify the adapter themselves. Taps are forwarded to the ItemClickListener.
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
 * Section listing the selectable speed levels, marking the current one.
 */
class LevelSection(
    val title: String,
    val items: MutableList<BpmLevel>,
    val clickListener: ItemClickListener
) :
    Section(
        SectionParameters.builder()
            .itemViewWillBeProvided()
            .headerViewWillBeProvided()
            .build()
    ) {

    /**
     * The value rows are compared against; until updateDataSet sets it, only a Custom item would
     * be marked.
     */
    var currentLevel = BpmLevel.Custom

    interface ItemClickListener {
        fun onItemClick(level: BpmLevel)
    }

    override fun getContentItemsTotal(): Int {
        return items.size
    }

    override fun getItemView(parent: ViewGroup?): View {
        // parent!! throws if the library passes a null parent.
        return LabelAndImageCell(
            BrawTheme.getInstance(),
            parent!!.context
        ).apply {
            id = Utils.generateViewId()
        }
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        val cell = view as LabelAndImageCell

        return LabelAndImageViewHolder(cell)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as LabelAndImageViewHolder

        itemHolder.labelAndImageCell.title = items[position].description()
        itemHolder.labelAndImageCell.setSelectionEnabled(true)
        // Every row is selectable, but only the one equal to currentLevel shows as marked.
        itemHolder.labelAndImageCell.setIsMarkedSelected(currentLevel == items[position])
        // The listener reads items[position] at click time, so it uses whatever the list holds
        // then.
        itemHolder.itemView.setOnClickListener { clickListener.onItemClick(items[position]) }
    }

    override fun getHeaderView(parent: ViewGroup?): View {
        return HeaderCell(
            BrawTheme.getInstance(),
            parent!!.context
        ).apply {
            id = Utils.generateViewId()
        }
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        val cell = view as HeaderCell
        return SectionHeaderViewHolder(cell)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerViewHolder = holder as SectionHeaderViewHolder
        headerViewHolder.headerCell.title = title
    }

    /**
     * Replaces the contents of the same list object rather than swapping it, and does not notify,
     * so callers must call notifyDataSetChanged afterwards, as LevelActivity does.
     */
    fun updateDataSet(newItems: List<BpmLevel>, currLevel: BpmLevel) {
        this.currentLevel = currLevel
        this.items.clear()
        this.items.addAll(newItems)
    }
}
