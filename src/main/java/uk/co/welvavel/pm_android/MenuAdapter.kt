package uk.co.welvavel.pm_android

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.LabelAndImageCell
import uk.co.welvavel.common.cells.PremiumCell

/**
 * The list adapter for the 'menu' command list
 */



class MenuAdapter // Constructor
(
        val items: List<MenuItem>,
        val itemClickListener: ItemClickListener) : RecyclerView.Adapter<GenericViewHolder>() {

    // We need a listener callback for when an item is selected in our list
    interface ItemClickListener {
        /**
         * index is the adapter position, which MenuActivity matches against its itemLookup table.
         */
        fun onItemClick(index: Int)
    }

    /**
     * Represents a menu in the menu list
     * title - the main title of the menuItem, always present in the option cell
     * imageRes - the image resource shown in the cell
     */
    data class MenuItem(
            val title: String,
            val imageRes: Int)

    override fun getItemViewType(position: Int): Int {
        /**
         * Only position 0 with the exact title "PREMIUM" gets the premium layout. Every other
         * item, including a "PREMIUM" item at another position, uses the label cell.
         */
        return if (position == 0 && items.size > 0 && items[0].title == "PREMIUM") {
            // Premium cell
            PremiumCell.adapterViewTypeId
        } else {
            // Title item
            LabelAndImageCell.adapterViewTypeId
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        val cell = when (viewType) {
            // These must match the values returned by getItemViewType.
            PremiumCell.adapterViewTypeId ->
                // Premium cell
                PremiumCell(BrawTheme.getInstance(), parent.context)
            else ->
                // Title item
                LabelAndImageCell(BrawTheme.getInstance(), parent.context)
        }

        // Return an instance of it
        return GenericViewHolder(cell)
    }

    // Cells are recycled, so the old click listener and state are cleared before binding. The new
    // listener captures the position at bind time, which is safe while the list never changes.
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Unbind the click listener from the view
        if (holder.itemView is BaseCell) {
            val baseCell = holder.itemView as BaseCell
            baseCell.setOnClickListener(null)
            // And reset to defaults
            baseCell.resetToDefaults()
        }

        // Bind the title cell data if it is to the correct type
        when (holder.itemView) {
            is PremiumCell -> {
                val premiumCell = holder.itemView as PremiumCell
                premiumCell.imageView.setImageResource(items[position].imageRes)
                // The premium cell ignores the item title and always shows this fixed text.
                premiumCell.title = "Unlock all features"
                premiumCell.premiumBlurb = ( "Upgrade to the premium version and unlock all the amazing " +
                                             "features to take your piping to the next level.")
            }
            is LabelAndImageCell -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.imageView.setImageResource(items[position].imageRes)
                cell.title = items[position].title
            }
        }
        // And bind the new listener, with the correct listener callback
        holder.itemView.setOnClickListener { itemClickListener.onItemClick(position) }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
