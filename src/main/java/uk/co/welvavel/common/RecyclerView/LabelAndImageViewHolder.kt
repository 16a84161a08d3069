/*
 * Holds a LabelAndImageCell as its row view, reachable typed as labelAndImageCell.
 */
package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.LabelAndImageCell

class LabelAndImageViewHolder(val labelAndImageCell: LabelAndImageCell) : RecyclerView.ViewHolder(labelAndImageCell)
