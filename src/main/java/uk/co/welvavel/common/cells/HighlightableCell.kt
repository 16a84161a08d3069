package uk.co.welvavel.common.cells

/**
 * A cell that shows when it is picked up by a drag or swipe, and clears when it is let go.
 */
interface HighlightableCell {
    fun onItemHighlighted()
    fun onItemClear()
}
