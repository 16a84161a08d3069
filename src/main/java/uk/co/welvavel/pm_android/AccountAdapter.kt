/*
 * Drives an 11-row account screen in a RecyclerView. getItemViewType marks rows 0, 5 and 7 as
 * headers and every other row with the ACCOUNTNAME type, onCreateViewHolder builds a HeaderCell or
 * LabelAndTickCell to match, and onBindViewHolder fills each row by its fixed position. Rows read
 * the signed-in user from the manager passed to setAccountManager, and the action rows forward
 * taps to the AccountActionListener given at construction. The position cases, getItemCount and
 * getItemViewType must agree, because binding casts each row's view to the cell type its position
 * expects.
 */
package uk.co.welvavel.pm_android

import android.graphics.Color
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.LabelAndTickCell

class AccountAdapter(val accountActionListener: AccountActionListener) : RecyclerView.Adapter<GenericViewHolder>() {
    /**
     * Called from the tap handlers of rows 6 (sign out), 8 (delete account), 9 (terms of service)
     * and 10 (privacy policy).
     */
    interface AccountActionListener {
        fun onDeleteAccount()
        fun onSignOut()
        fun onTermsOfService()
        fun onPrivacyPolicy()
    }

    /**
     * Null until setAccountManager is called; while null the user rows show empty text and the
     * status row shows "Signed out".
     */
    private var mBam: BrawAccountManager? = null

        companion object {
        /**
         * Doubles as the view type of every non-header row and as the position of the account name
         * row in onBindViewHolder.
         */
        const val ACCOUNTNAME = 1
        const val HEADER = 300
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        val cell : LabelAndTickCell = when (viewType) {
            ACCOUNTNAME ->
                LabelAndTickCell(BrawTheme.getInstance(), parent.context)
            // Created for positions 0, 5 and 7 through getItemViewType; any other type falls back
            // to a plain label cell.
            HEADER ->
                HeaderCell(BrawTheme.getInstance(), parent.context)
            else ->
                LabelAndTickCell(BrawTheme.getInstance(), parent.context)
        }

        return GenericViewHolder(cell)
    }

    /**
     * Remember to change getItemCount if this changes too much
     */
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Reset the cell
        if (holder.itemView is BaseCell) {
            // Views are recycled across positions, so the previous row's click handler is cleared
            // and the cell reset before the new row is filled; otherwise a reused sign-out cell
            // could still sign out when tapped.
            val cell = holder.itemView as BaseCell
            cell.setOnClickListener(null)
            cell.resetToDefaults()
        }

        when (position) {
            0 -> {
                (holder.itemView as HeaderCell).title = "ACCOUNT DETAILS"
            }
            // Position 1, matched through the constant that equals it.
            ACCOUNTNAME -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "ACCOUNT NAME"
                    subTitle = mBam?.currentUser()?.email() ?: ""
                }
            }
            2 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "DISPLAY NAME"
                    subTitle = mBam?.currentUser()?.displayName() ?: ""
                }
            }
            3 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "ACCOUNT STATUS"
                    subTitle = mBam?.currentUser()?.statusString() ?: "Signed out"
                }
            }
            4 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "MORE DETAILS"
                    var subtitle = ""
                    val user = mBam?.currentUser()
                    // A beta tester with blank debug text gets "Beta Tester.", and debug text is
                    // appended straight after that; a blank result becomes "Normal Account".
                    // Missing details give "None", and with no Firebase user the subtitle stays
                    // empty.
                    if (user != null && user.user != null) {
                        if (user.details != null) {
                            if (user.details!!.isBetaTester)
                                subtitle = "Beta Tester."

                            if (!user.details!!.debug.isBlank()) {
                                subtitle += user.details!!.debug
                            }
                            if (subtitle.isBlank())
                                subtitle = "Normal Account"
                        } else {
                            subtitle = "None"
                        }
                    }
                    subTitle = subtitle
                }
            }
            5 -> {
                (holder.itemView as HeaderCell).title = "SIGN IN/OUT"
            }
            6 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "SIGN OUT"
                    setCenterTitle(true)
                }
                holder.itemView.setOnClickListener {
                    accountActionListener.onSignOut()
                }
            }
            7 -> {
                (holder.itemView as HeaderCell).title = "ACCOUNT MANAGEMENT"
            }
            8 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "DELETE ACCOUNT"
                    setCenterTitle(true)
                    // Red title sets the delete row apart from the other centred action rows.
                    setManualTitleColor(Color.RED)
                }
                holder.itemView.setOnClickListener {
                    accountActionListener.onDeleteAccount()
                }
            }

            9 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "Terms of service"
                    setCenterTitle(true)
                }
                holder.itemView.setOnClickListener {
                    accountActionListener.onTermsOfService()
                }
            }

            10 -> {
                (holder.itemView as LabelAndTickCell).apply {
                    title = "Privacy policy"
                    setCenterTitle(true)
                }
                holder.itemView.setOnClickListener {
                    accountActionListener.onPrivacyPolicy()
                }
            }
        }
    }

    /**
     * Only stores the manager; rows pick it up the next time they are bound.
     */
    fun setAccountManager(bam: BrawAccountManager) {
        mBam = bam
    }

    override fun getItemCount(): Int {
        // Positions 0 to 10, one for each case in onBindViewHolder.
        return 11
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position == 5 || position == 7) {
            HEADER
        } else {
            ACCOUNTNAME
        }
    }
}
