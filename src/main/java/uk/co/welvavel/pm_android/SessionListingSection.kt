/*
 * Supplies one section of a sectioned RecyclerView adapter that lists saved sessions under a
 * header. Each row is a label-and-image cell that shows the session's set name, and the row is
 * marked selected when its session id equals the tracked current session. Tapping a row passes
 * that session's id to the click listener. The header shows the custom title when one is given;
 * otherwise it shows the category name in upper case. updateDataSet swaps in new rows and a new
 * current session together, and it does not notify the adapter itself.
 */
package uk.co.welvavel.pm_android

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

import java.util.Locale

import uk.co.welvavel.common.RecyclerView.LabelAndImageViewHolder
import uk.co.welvavel.common.RecyclerView.SectionHeaderViewHolder
import uk.co.welvavel.common.Utils
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndImageCell
import uk.co.welvavel.pm_android.SessionFileManager.SessionCategory
import uk.co.welvavel.pm_android.SessionFileManager.SessionId
import uk.co.welvavel.pm_android.SessionFileManager.SessionListing

class SessionListingSection(
    val category: SessionCategory,
    val items: MutableList<SessionListing>,
    val clickListener: ItemClickListener,
    val customTitle: String?
) : Section(
    SectionParameters.builder()
        .itemViewWillBeProvided()
        .headerViewWillBeProvided()
        .build()
) {
    interface ItemClickListener {
        fun onItemClick(sessionId: SessionId)
    }

    /**
     * Starts as a default SessionId until updateDataSet replaces it, and each bound row's
     * sessionId is compared against it.
     */
    private var currentSession = SessionId()

    // ** Content
    override fun getContentItemsTotal(): Int {
        return items.size
    }

    override fun getItemView(parent: ViewGroup?): View {
        // The parent is force-unwrapped, so a null parent from the library throws here.
        val cell = LabelAndImageCell(BrawTheme.getInstance(), parent!!.context)
        cell.id = Utils.generateViewId()
        return cell
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return LabelAndImageViewHolder(view as LabelAndImageCell)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val typedHolder = holder as LabelAndImageViewHolder

        typedHolder.labelAndImageCell.title = items[position].session.set.name
        typedHolder.labelAndImageCell.setSelectionEnabled(true)
        // Selection is decided at bind time, so after updateDataSet the rows show the new
        // selection only once they are rebound.
        typedHolder.labelAndImageCell.setIsMarkedSelected(currentSession == items[position].sessionId())

        typedHolder.itemView.setOnClickListener {
            // The handler reads items[position] when the click happens, not when the row is bound,
            // so it reports whichever session is at that index in the list at click time.
            clickListener.onItemClick(items[position].sessionId())
        }
    }

    // ** Header
    override fun getHeaderView(parent: ViewGroup?): View? {
        val cell = HeaderCell(BrawTheme.getInstance(), parent!!.context)
        cell.id = Utils.generateViewId()
        return cell
    }
    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionHeaderViewHolder(view as HeaderCell)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val typeHolder = (holder as SectionHeaderViewHolder)
        // Locale.ROOT keeps the upper-casing independent of the device language; for example, a
        // category whose toString is "favourites" shows as "FAVOURITES".
        val title: String = customTitle ?: category.toString().uppercase(Locale.ROOT)
        typeHolder.headerCell.title = title
    }

    // ** Public

    fun updateDataSet(newItems: List<SessionListing>, sessionId: SessionId) {
        // The constructor's list is cleared and refilled in place, so any other holder of that
        // same list object sees the new contents.
        currentSession = sessionId
        items.clear()
        items.addAll(newItems)
    }

}
