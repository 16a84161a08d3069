/*
 * Holds a LabelAndSwitchCell as its row view, reachable typed as labelAndSwitchCell.
 */
package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.LabelAndSwitchCell

class LabelAndSwitchViewHolder(val labelAndSwitchCell: LabelAndSwitchCell) : RecyclerView.ViewHolder(labelAndSwitchCell)
