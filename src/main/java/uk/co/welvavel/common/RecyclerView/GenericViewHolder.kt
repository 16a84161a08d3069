package uk.co.welvavel.common.RecyclerView

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds any cell; adapters reach it through itemView.
 */
class GenericViewHolder(view: View) : RecyclerView.ViewHolder(view)
