/*
 * Holds a HeaderCell as its row view, reachable typed as headerCell.
 */
package uk.co.welvavel.common.RecyclerView

import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.cells.HeaderCell

class SectionHeaderViewHolder(val headerCell: HeaderCell) : RecyclerView.ViewHolder(headerCell)
