/*
 * Adapts a list of Item values to a RecyclerView, with one header row showing title at position 0
 * and one LabelAndImageCell row per item after it. getItemViewType chooses the cell kind by
 * position, onCreateViewHolder builds the matching cell, and onBindViewHolder fills it in. Item
 * positions are shifted down by one to index items. Taps on item rows report the item's index in
 * items to itemSelectedListener.
 */
package uk.co.welvavel.common.RecyclerView

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndImageCell

class GenericPickerAdapter(
        val theme: AppTheme,
        val title: String,
        val selectionEnabled: Boolean,
        initialItems: List<Item>,
        val itemSelectedListener: ItemSelectedListener
) : RecyclerView.Adapter<GenericViewHolder>() {

    data class Item(val key: Any, val title: String, val subTitle: String?, val imageResource: Int, val isSelected: Boolean)

    interface ItemSelectedListener {

        /**
         * Called when an item is tapped.
         */
        fun onItemSelected(index: Int, item: Item)
    }

    val items: MutableList<Item> = mutableListOf()

    init {
        items.addAll(initialItems)
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still gives a count of 1.
        return items.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        val cell = when(viewType) {
            LabelAndImageCell.adapterViewTypeId -> LabelAndImageCell(theme, parent.context) // Item
            HeaderCell.adapterViewTypeId -> HeaderCell(theme, parent.context) // Header
            else -> LabelAndImageCell(theme, parent.context)
        }
        return GenericViewHolder(cell)
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        when(getItemViewType(position)) {
            LabelAndImageCell.adapterViewTypeId ->  {
                val labelCell = holder.itemView as LabelAndImageCell
                // The header takes position 0, so position 1 maps to items[0], position 2 to
                // items[1], and so on.
                val ix = position - 1
                labelCell.title = items[ix].title
                labelCell.subTitle = items[ix].subTitle ?: ""
                labelCell.setSelectionEnabled(selectionEnabled)
                labelCell.setIsMarkedSelected(items[ix].isSelected)
                // Zero means no image; the transparent colour clears any image left over from a
                // recycled cell.
                if (items[ix].imageResource != 0) {
                    labelCell.imageView.setImageResource(items[ix].imageResource)
                } else {
                    labelCell.imageView.setImageResource(android.R.color.transparent)
                }
                labelCell.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // ix is fixed at bind time, but items is read when the tap happens, so the
                        // listener gets whatever item is at that index then.
                        itemSelectedListener.onItemSelected(ix, items[ix])
                    }
                })
            }
            HeaderCell.adapterViewTypeId -> {
                val headerCell = holder.itemView as HeaderCell
                headerCell.title = title
            }
        }
    }

    /**
     * Nothing here notifies the RecyclerView, so the caller has to report the change before rows
     * rebind.
     */
    fun updateDataSet(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> HeaderCell.adapterViewTypeId // Header
            else -> LabelAndImageCell.adapterViewTypeId
        }
    }


}
