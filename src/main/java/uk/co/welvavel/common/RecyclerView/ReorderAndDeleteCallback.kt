package uk.co.welvavel.common.RecyclerView

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.HighlightableCell

/**
 * Drags rows up and down and swipes them away, as far as the adapter allows each row. Drags start
 * from a row's handle through OnStartDragListener, not from a long press. A row's cell is
 * highlighted while it is held.
 */
class ReorderAndDeleteCallback(@Suppress("UNUSED_PARAMETER") context: Context, private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    interface ItemTouchHelperAdapter {
        fun onItemMove(fromPosition: Int, toPosition: Int)
        fun onItemDismiss(position: Int)
        fun canItemMove(position: Int): Boolean
        fun canItemDismiss(position: Int): Boolean
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = true

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        val dragFlags = if (adapter.canItemMove(position)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        val swipeFlags = if (adapter.canItemDismiss(position)) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    /**
     * A row is only dropped onto a place that could itself move, so fixed rows (headers, add rows)
     * stay where they are.
     */
    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (!adapter.canItemMove(target.adapterPosition)) {
            return false
        }
        adapter.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            (viewHolder?.itemView as? HighlightableCell)?.onItemHighlighted()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder.itemView as? HighlightableCell)?.onItemClear()
    }
}
