package uk.co.welvavel.common.RecyclerView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipes rows away over a red strip with a delete icon. Rows do not move; subclasses act on the
 * swipe in onSwiped.
 */
abstract class SwipeToDeleteCallback(context: Context, dragDirs: Int, swipeDirs: Int) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    private val background = ColorDrawable(Color.RED)
    private val deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    /**
     * Fills the part of the row that the swipe uncovers, with the icon at the row's end on that side.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        if (dX != 0f) {
            val left = if (dX > 0) itemView.left else itemView.right + dX.toInt()
            val right = if (dX > 0) itemView.left + dX.toInt() else itemView.right
            background.setBounds(left, itemView.top, right, itemView.bottom)
            background.draw(c)
            deleteIcon?.let { icon ->
                val margin = (itemView.height - icon.intrinsicHeight) / 2
                val iconLeft = if (dX > 0) itemView.left + margin else itemView.right - margin - icon.intrinsicWidth
                icon.setBounds(iconLeft, itemView.top + margin, iconLeft + icon.intrinsicWidth, itemView.top + margin + icon.intrinsicHeight)
                icon.draw(c)
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
