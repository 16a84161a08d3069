package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView

/**
 * Told when a row's drag handle is pressed, so the owner of the ItemTouchHelper can start the drag.
 */
interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
}
