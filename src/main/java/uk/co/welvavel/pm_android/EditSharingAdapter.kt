/*
 * Drives a RecyclerView that edits who a session is shared with. The list has two sections laid
 * out one after the other: an Emails section (a header, one row per shared address, an "add email"
 * row and an "add from contacts" row) and a Notifications section (a header and a "send" row).
 * Every absolute position is first mapped to a section and a position within that section, and
 * both view-type lookup and binding branch on that pair. Edits, additions, swipe-deletes and
 * drag-reorders change session.headers.sharedWith directly, notify the adapter and report through
 * EditSharingAdapterListener.changed().
 */
package uk.co.welvavel.pm_android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback
import uk.co.welvavel.common.TextEntryDialog
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.IntEntryCell
import uk.co.welvavel.common.cells.LabelAndImageCell
import uk.co.welvavel.common.cells.LabelAndLabelCell
import uk.co.welvavel.common.cells.LabelAndSliderCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.cells.LabelAndTickCell
import uk.co.welvavel.common.cells.StringEntryCell

/**
 * Also acts as the ItemTouchHelperAdapter, so the same position rules decide which rows can be
 * dragged or swiped away.
 */
class EditSharingAdapter(
    val activity: Activity,
    val editSharingAdapterListener: EditSharingAdapterListener,
    private val dragStartListener: OnStartDragListener
) : RecyclerView.Adapter<GenericViewHolder>(), ReorderAndDeleteCallback.ItemTouchHelperAdapter {
    /**
     * Holds the shared-with list that every count, view type and binding reads; it starts as an
     * empty Session until updateDataSet supplies a real one.
     */
    var session = MetronomeSession.Session()

    /**
     * Callbacks to the owner: changed() fires on every accepted edit, insert, delete or reorder,
     * and sendEmails() fires when the notification row is tapped.
     */
    interface EditSharingAdapterListener {
        fun changed()
        fun sendEmails()
    }

    enum class SectionName {
        Emails,
        Notifications
    }

    /**
     * Replaces the session without notifying the adapter, so the rows redraw only when something
     * later calls a notify method.
     */
    fun updateDataSet(newSession: MetronomeSession.Session) {
        this.session = newSession
    }

    /**
     * With n shared addresses the Emails section holds n + 3 rows, for example 5 rows when n = 2.
     */
    private fun getEmailItemCount(): Int {
        // title plus add email plus add from contacts plus emails
        return 3 + this.session.headers.sharedWith.size
    }

    /**
     * Fixed at 2 rows whatever the session holds, so the whole list has n + 5 rows.
     */
    private fun getNotificationsCount(): Int {
        // title plus 1 row
        return 1 + 1
    }

    override fun getItemCount(): Int {
        return getEmailItemCount() + getNotificationsCount()
    }

    /**
     * Positions from 0 up to the email count belong to Emails, and the next two belong to
     * Notifications. Negative or too-large positions are logged and treated as Emails. With n = 2,
     * positions 0 to 4 are Emails, 5 and 6 are Notifications, and 7 is logged.
     */
    private fun sectionNameForPosition(position: Int): SectionName {
        return if (position < 0 || getEmailItemCount() <= position) {
            if (getEmailItemCount() <= position && (getEmailItemCount() + getNotificationsCount()) > position) {
                SectionName.Notifications
            } else {
                Log.e(TAG, "Invalid position in sectionNameForPosition: $position")
                SectionName.Emails
            }
        } else {
            SectionName.Emails
        }
    }

    /**
     * Notifications positions are shifted back by the email row count. With n = 2, absolute
     * position 5 becomes relative 0, which is the notification header.
     */
    private fun relativeItemPosition(sectionName: SectionName, absolutePosition: Int): Int {
        return when (sectionName) {
            SectionName.Emails -> absolutePosition
            SectionName.Notifications -> absolutePosition - getEmailItemCount()
        }
    }

    override fun getItemViewType(position: Int): Int {
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        return when (sectionName) {
            SectionName.Emails -> itemViewTypeForEmails(relativePosition)
            SectionName.Notifications -> itemViewTypeForNotifications(relativePosition)
        }
    }

    /**
     * Relative 0 is the header, 1 to n are address rows, n + 1 is "add email" and n + 2 is "add
     * from contacts". Every row except the header uses the same cell type. Any other value gives
     * -1, which onCreateViewHolder handles through its fallback branch.
     */
    private fun itemViewTypeForEmails(relativePosition: Int): Int {
        val sharedWithCount = this.session.headers.sharedWith.size
        return if (relativePosition == 0) {
            HeaderCell.adapterViewTypeId
        } else if (1 <= relativePosition && sharedWithCount >= relativePosition) {
            LabelAndImageCell.adapterViewTypeId
        } else if (relativePosition == sharedWithCount + 1) {
            LabelAndImageCell.adapterViewTypeId
        } else if (relativePosition == sharedWithCount + 2) {
            LabelAndImageCell.adapterViewTypeId
        } else {
            // We should never get here but if we do just return a label and image cell helpfully
            Log.e(TAG,"Invalid relativePosition in itemViewTypeForEmails: $relativePosition")
            -1
        }
    }

    /**
     * Only relative 0 (header) and 1 (send row) are valid here; anything else is logged and gives
     * -1.
     */
    private fun itemViewTypeForNotifications(relativePosition: Int): Int {
        return if (relativePosition == 0) {
            HeaderCell.adapterViewTypeId
        } else if (relativePosition == 1) {
            LabelAndImageCell.adapterViewTypeId
        } else {
            // We should never get here
            Log.e(TAG,"Invalid relativePosition in itemViewTypeForNotifications: $relativePosition")
            -1
        }
    }

    /**
     * Builds a cell for each view-type id the common cells library defines, even though this
     * adapter itself only asks for header and label-and-image cells. An unknown id, such as the -1
     * sentinel, is logged and still produces a label-and-image cell so the list never gets a null
     * view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        val theme = BrawTheme.getInstance() as AppTheme
        val context = parent.context
        val cell = when(viewType) {
            LabelAndTickCell.adapterViewTypeId -> LabelAndTickCell(theme, context)
            LabelAndImageCell.adapterViewTypeId -> LabelAndImageCell(theme, context)
            LabelAndSwitchCell.adapterViewTypeId -> LabelAndSwitchCell(theme, context)
            HeaderCell.adapterViewTypeId -> HeaderCell(theme, context)
            LabelAndSliderCell.adapterViewTypeId -> LabelAndSliderCell(theme, context)
            LabelAndLabelCell.adapterViewTypeId -> LabelAndLabelCell(theme, context)
            IntEntryCell.adapterViewTypeId -> IntEntryCell(theme, context, activity)
            StringEntryCell.adapterViewTypeId -> StringEntryCell(theme, context, activity)
            else -> {
                Log.e(TAG, "Unexpected view type in onCreateViewHolder: $viewType")
                // We should have found something correct, but if not just return a label and image
                LabelAndImageCell(theme, context)
            }
        }
        return GenericViewHolder(cell)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Recycled cells can still carry the click listener and state of the row they last showed.
        // Header rows never set a listener, so they rely on this reset to stop stale taps.
        when(holder.itemView) {
            is BaseCell -> {
                val cell = holder.itemView as BaseCell
                // Reset recycled cells to their default state
                cell.setOnClickListener(null)
                cell.resetToDefaults()
            }
        }
        val sectionName = sectionNameForPosition(position)
        val relativePosition = relativeItemPosition(sectionName, position)
        when (sectionName) {
            SectionName.Emails -> bindViewHolderForEmails(holder, relativePosition)
            SectionName.Notifications -> bindViewHolderForNotifications(holder, relativePosition)
        }
    }

    /**
     * Each listener set here captures relativePosition when the row is bound. That is why the
     * mutating methods further down notify the rows whose index has changed, so the rows are
     * rebound with up-to-date captures.
     */
    private fun bindViewHolderForEmails(holder: GenericViewHolder, relativePosition: Int){
        val sharedWithCount = this.session.headers.sharedWith.size
        when {
            relativePosition == 0 -> {
                (holder.itemView as HeaderCell).title = "SHARE WITH EMAILS"
            }
            // Address rows map relative position r to sharedWith[r - 1]. The image acts as a drag
            // handle.
            1 <= relativePosition && sharedWithCount >= relativePosition -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = this.session.headers.sharedWith[relativePosition - 1]
                cell.imageView.setImageResource(R.drawable.ic_reorder_black_24dp)
                cell.imageView.visibility = View.VISIBLE
                // Start a drag whenever the handle view is touched
                cell.imageView.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(holder)
                    }
                    // Returning false does not consume the touch, so the view's own handling of
                    // the event still proceeds after the drag has started.
                    false
                }
                // Tapping the row opens a text dialog prefilled with the current address. Only the
                // right-hand button commits the change.
                cell.setOnClickListener {
                    val theme: AppTheme = BrawTheme.getInstance()
                    val dialog = TextEntryDialog(theme, this.activity, this.activity)
                    dialog.titleText = "EDIT EMAIL"
                    dialog.promptTextView.text = "Enter an email address:"
                    dialog.value = this.session.headers.sharedWith[relativePosition - 1]
                    dialog.buttons = BrawDialog.Buttons.lhsAndRhs
                    dialog.showMe { buttonPressed ->
                        if (buttonPressed == BrawDialog.ButtonChoice.rhs) {
                            var v: String = dialog.value
                            // The value is trimmed before sanitizing and again afterwards, in case
                            // sanitizing leaves surrounding whitespace. A blank result is dropped
                            // without notifying anything.
                            v = BrawUser.sanitizeEmail(v.trim())
                            v = v.trim()
                            // Only accept non-empty emails
                            if (!v.isBlank()) {
                                this.editSharingAdapterListener.changed()
                                this.session.headers.sharedWith[relativePosition - 1] = v
                                // The row is rebound at its current adapter position, which may
                                // differ from the position it had when the dialog opened.
                                notifyItemChanged(holder.adapterPosition)
                            }
                        }
                    }
                }
            }
            // Pressing the right-hand button appends the new address to the end of the list. It
            // then appears at this row's position, and the add row moves down by one. For example,
            // with n = 2 the add row at 3 becomes the third address, and the add row moves to 4.
            relativePosition == sharedWithCount + 1 -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = "ADD EMAIL"
                cell.imageView.setImageResource(R.drawable.braw_asset_plus2)
                cell.imageView.visibility = View.VISIBLE
                cell.setOnClickListener {
                    val theme: AppTheme = BrawTheme.getInstance()
                    val dialog = TextEntryDialog(theme, this.activity, this.activity)
                    dialog.titleText = "ADD EMAIL"
                    dialog.promptTextView.text = "Enter an email address:"
                    dialog.value = ""
                    dialog.buttons = BrawDialog.Buttons.lhsAndRhs
                    dialog.showMe { buttonPressed ->
                        if (buttonPressed == BrawDialog.ButtonChoice.rhs) {
                            var v: String = dialog.value
                            v = BrawUser.sanitizeEmail(v.trim())
                            v = v.trim()
                            // Only accept non-empty emails
                            if (!v.isBlank()) {
                                this.editSharingAdapterListener.changed()
                                this.session.headers.sharedWith.add(v)
                                notifyItemInserted(holder.adapterPosition)
                            }
                        }
                    }
                }
            }
            // Launches the system email-contact picker. The result comes back to the activity
            // under CONTACT_REQUEST_CODE, not to this adapter; addEmail below accepts an address
            // from outside the adapter.
            relativePosition == sharedWithCount + 2 -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = "ADD EMAIL FROM CONTACTS"
                cell.imageView.setImageResource(R.drawable.ic_braw_asset_account)
                cell.imageView.visibility = View.VISIBLE
                cell.setOnClickListener {
                    val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI)
                    ActivityCompat.startActivityForResult(
                        this.activity,
                        pickContactIntent, Constants.ActivityResultRequestCode.CONTACT_REQUEST_CODE, null
                    )
                }
            }
            else -> {
                // We should never get here
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForEmails: $relativePosition")
            }
        }
    }

    /**
     * The two rows here never depend on the address list, so binding them is the same for any
     * session.
     */
    private fun bindViewHolderForNotifications(holder: GenericViewHolder, relativePosition: Int) {
        val sharedWithCount = this.session.headers.sharedWith.size
        when (relativePosition) {
            0 -> {
                (holder.itemView as HeaderCell).title = "NOTIFY USERS"
            }
            1 -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = "SEND NOTIFICATION EMAILS"
                cell.imageView.setImageResource(R.drawable.ic_email_black_24dp)
                cell.imageView.visibility = View.VISIBLE
                cell.setOnClickListener {
                    this.editSharingAdapterListener.sendEmails()
                }
            }
            else -> {
                // We should never get here
                Log.e(TAG, "Invalid relativePosition in bindViewHolderForEmails: $relativePosition")
            }
        }
    }

    /**
     * The check relative > 0 and relative < (n + 3) - 2 allows only relatives 1 to n, which are
     * the address rows. For example, with n = 2 only positions 1 and 2 can be swiped. Headers, the
     * add rows and the Notifications section are never dismissable.
     */
    override fun canItemDismiss(position: Int): Boolean {
        return when (sectionNameForPosition(position)) {
            SectionName.Emails -> {
                val relativePosition = relativeItemPosition(SectionName.Emails, position)
                relativePosition > 0 && relativePosition < getEmailItemCount() - 2
            }
            SectionName.Notifications -> false
        }
    }

    /**
     * Uses the same range as canItemDismiss, so only address rows can start a drag.
     */
    override fun canItemMove(position: Int): Boolean {
        return when (sectionNameForPosition(position)) {
            SectionName.Emails -> {
                val relativePosition = relativeItemPosition(SectionName.Emails, position)
                relativePosition > 0 && relativePosition < getEmailItemCount() - 2
            }
            SectionName.Notifications -> false
        }
    }

    /**
     * Converts the position to a list index by taking the relative position minus 1, then removes
     * that address.
     */
    override fun onItemDismiss(position: Int) {
        when(sectionNameForPosition(position)) {
            SectionName.Emails -> {
                val i = relativeItemPosition(SectionName.Emails, position) - 1
                this.session.headers.sharedWith.removeAt(i)
                notifyItemRemoved(position)
                // Every row from the removed position to the end is rebound so their captured
                // indices shift down by one. With n = 3, removing position 2 rebinds positions 2
                // to 6 of the new 7-row list.
                notifyItemRangeChanged(position, itemCount - position)
                this.editSharingAdapterListener.changed()
            }
            SectionName.Notifications -> {
                // Cannot dismiss items
            }
        }
    }

    /**
     * Each drag step swaps two neighbouring addresses. A target outside the address rows, such as
     * the header or an add row, is ignored, so a drag stops at the edges of the address list.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        val fromSectionName = sectionNameForPosition(fromPosition)
        val toSectionName = sectionNameForPosition(toPosition)
        when {
            fromSectionName == SectionName.Emails && toSectionName == SectionName.Emails -> {
                val fromRelativePosition = relativeItemPosition(SectionName.Emails, fromPosition) - 1
                val toRelativePosition = relativeItemPosition(SectionName.Emails, toPosition) - 1

                // Only the target index is range-checked here; the source index is assumed valid
                // because canItemMove only lets address rows start a drag.
                if (toRelativePosition >= 0 && toRelativePosition < this.session.headers.sharedWith.size) {
                    // Build a new list with the two emails swapped
                    val newSharedWith = arrayListOf<String>()
                    // Copies the list with the from and to entries exchanged, and then replaces
                    // sharedWith with the new list instead of editing the old one in place.
                    for (i in 0 until this.session.headers.sharedWith.size) {
                        if (i == fromRelativePosition) {
                            newSharedWith.add(this.session.headers.sharedWith[toRelativePosition])
                        } else if (i == toRelativePosition) {
                            newSharedWith.add(this.session.headers.sharedWith[fromRelativePosition])
                        } else {
                            newSharedWith.add(this.session.headers.sharedWith[i])
                        }
                    }
                    this.session.headers.sharedWith = newSharedWith
                    notifyItemMoved(fromPosition, toPosition)
                    // After the move, both rows are rebound so that their click listeners capture
                    // their new indices and not the indices they had before the swap.
                    notifyItemChanged(fromPosition)
                    notifyItemChanged(toPosition)
                    this.editSharingAdapterListener.changed()
                }
            }
            (fromSectionName == SectionName.Emails && toSectionName == SectionName.Notifications) -> {
                // Cannot move across sections
            }
            (fromSectionName == SectionName.Notifications && toSectionName == SectionName.Emails) -> {
                // Cannot move across sections
            }
            (fromSectionName == SectionName.Notifications && toSectionName == SectionName.Notifications) -> {
                // Cannot move within section since they are always two static rows
            }
        }
    }

    /**
     * Applies the same trim, sanitize and trim steps and the same blank rejection as the in-list
     * dialogs, so an address from the contact picker is treated like a typed one.
     */
    fun addEmail(email: String) {
        var v: String = BrawUser.sanitizeEmail(email.trim())
        v = v.trim()
        // Only accept non-empty emails
        if (!v.isBlank()) {
            this.editSharingAdapterListener.changed()
            // After the append, the list size n equals the new row's absolute position: the header
            // takes position 0, so the new address sits at n. For example, adding to 2 addresses
            // gives size 3, and the row is inserted at position 3.
            this.session.headers.sharedWith.add(v)
            // The new email sits just after the header, at the end of the email rows
            notifyItemInserted(this.session.headers.sharedWith.size)
        }
    }

    companion object {
        /**
         * Tag used by every Log.e call in this adapter.
         */
        const val TAG = "ESHAdapter"
    }
}
