/*
 * Drives a RecyclerView that shows one metronome session as a single flat list of editing rows,
 * grouped into sections whose layout depends on whether the session is a metronome set or a set of
 * tunes. The count helpers and start/end index helpers turn each absolute row position into a
 * section and a row index within that section. getItemViewType and onBindViewHolder both route
 * through that mapping, so they always agree on which cell goes where. Edits are written straight
 * into the shared session and reported through changed(). Drag and swipe requests from the touch
 * helper only ever act on tune rows.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar

import androidx.recyclerview.widget.RecyclerView

import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.ButtonDialog
import uk.co.welvavel.common.MessageDialog
import uk.co.welvavel.common.RecyclerView.GenericViewHolder
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback
import uk.co.welvavel.common.cells.BaseCell
import uk.co.welvavel.common.cells.HeaderCell
import uk.co.welvavel.common.cells.IntEntryCell
import uk.co.welvavel.common.cells.LabelAndImageCell
import uk.co.welvavel.common.cells.LabelAndLabelCell
import uk.co.welvavel.common.cells.LabelAndSliderCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.cells.LabelAndTickCell
import uk.co.welvavel.common.cells.StringEntryCell
import uk.co.welvavel.pm_android.MetronomeSession.Bar
import uk.co.welvavel.pm_android.MetronomeSession.Part
import uk.co.welvavel.pm_android.MetronomeSession.Tune

/**
 * Implements ItemTouchHelperAdapter, so the touch helper checks canItemMove and canItemDismiss
 * before it calls onItemMove or onItemDismiss; drags are started from the tune row's reorder image
 * through dragStartListener.
 */
class EditSetAdapter(
    val activity: Activity,
    val editSetAdapterListener: EditSetAdapterListener,
    private val dragStartListener: OnStartDragListener
) : RecyclerView.Adapter<GenericViewHolder>(), ReorderAndDeleteCallback.ItemTouchHelperAdapter {
    /**
     * Stays null until updateDataSet runs; the sound pack row checks for null and leaves its value
     * blank instead of looking up a name.
     */
    private var ssm: SoundSetManager? = null
    /**
     * Starts as an empty Session so item counting works before updateDataSet is called; every bind
     * handler reads this object, and every edit handler writes into it.
     */
    var session = MetronomeSession.Session()
    /**
     * Created once in init and reused for every "ADD INTRO..." tap; its pressed button index is
     * read back by introDialogListener.
     */
    var introDialog: ButtonDialog
    /**
     * Shared by both intro warnings; each caller sets the title, buttons and message before
     * showing it, because the dialog keeps whatever was set last.
     */
    var messageDialog: MessageDialog
    /**
     * Built in init rather than at the declaration because it reads introDialog, which has to
     * exist first.
     */
    private val introDialogListener: BrawDialog.CompletionFunctor

    init {
        // The order of these labels fixes the pressed indexes that introDialogListener maps to bar
        // counts, so adding or reordering an option means changing that mapping as well.
        val introOptions = arrayListOf("1 BAR", "2 BARS", "3 BARS", "4 BARS", "BAND INTRO")
        introDialog = ButtonDialog(BrawTheme.getInstance(), activity, activity, introOptions)
        introDialog.titleText = "ADD INTRO"
        introDialog.rhsButtonText = "CANCEL"

        messageDialog = MessageDialog(BrawTheme.getInstance(), activity, activity)
        messageDialog.customContentHeight = true

        // Map the pressed intro option to a number of bars (0 is the band intro)
        introDialogListener = object : BrawDialog.CompletionFunctor {
            override fun onComplete(button: BrawDialog.ButtonChoice) {
                // An index outside 0 to 4 matches no branch, so no intro is added.
                when (introDialog.buttonDialogView.pressedIndex) {
                    0 -> addIntro(1)
                    1 -> addIntro(2)
                    2 -> addIntro(3)
                    3 -> addIntro(4)
                    4 -> addIntro(0)
                }
            }
        }
    }

    /**
     * Called before or after each change the adapter makes to the session, so the host can react
     * to it, for example by marking the set as edited.
     */
    interface EditSetAdapterListener {
        fun changed()
    }

    /**
     * Metronome sets use SetDetails, Sharing, BasicMetronome and MetronomeDetails; other sets use
     * SetDetails, Sharing and Tunes.
     */
    enum class SectionName {
        SetDetails,
        Sharing,
        Tunes,
        BasicMetronome,
        MetronomeDetails
    }

    // Set up the Adapter with the metronome settings
    // and the soundSetManager so relevant names can be pulled out
    fun updateDataSet(newSession: MetronomeSession.Session, soundSetManager: SoundSetManager) {
        // Only the references are replaced; nothing here notifies the RecyclerView, so rows
        // already on screen keep their old contents until the list is refreshed.
        session = newSession
        ssm = soundSetManager
    }

    //----------------------------------------------------------------------------------------
    // Item Count

    override fun getItemCount(): Int {
        // Worked totals: a shared metronome set has 4 + 3 + 2 + 9 = 18 rows; an unshared set with
        // three tunes has 4 + 2 + (2 + 3) = 11 rows.
        return if (session.isAMetronomeSet) {
            getSetDetailsItemCount() + getSharingItemCount() +
                    getBasicMetronomeCount() +
                    getMetronomeDetailsCount()
        } else {
            getSetDetailsItemCount() + getSharingItemCount() +
                    getTunesItemCount()
        }
    }

    /**
     * Header, name, repetitions and add-intro, matching the four branches in
     * itemViewTypeForSetDetails and bindViewHolderForSetDetails.
     */
    private fun getSetDetailsItemCount(): Int {
        return 4
    }

    /**
     * The "SHARED WITH" row exists only while the set is shared; the switch handler notifies an
     * insert or removal one row below itself so the list stays in step with this count.
     */
    private fun getSharingItemCount(): Int {
        return 2 + if (session.headers.isShared) 1 else 0
    }

    /**
     * Header plus the "CREATE ADVANCED" button.
     */
    private fun getBasicMetronomeCount(): Int {
        return 2
    }

    /**
     * Header, five label rows and three volume sliders; this has to match the position ranges in
     * itemViewTypeForMetronomeDetails.
     */
    private fun getMetronomeDetailsCount(): Int {
        return 9
    }

    /**
     * The header, one row per tune, and the trailing "ADD TUNE" row.
     */
    private fun getTunesItemCount(): Int {
        return 2 + session.set.tunes.size
    }

    //---------------------------------------------------------------------------------------
    // Manage Section Indexes

    private fun getSharingSectionStartIndex(): Int {
        // Set details always come first, so sharing starts right after them, at position 4.
        return getSetDetailsItemCount()
    }

    private fun getSharingSectionEndIndex(): Int {
        // Inclusive end: for an unshared set this is 4 + 2 - 1 = 5, and 6 once shared.
        return getSharingSectionStartIndex() + getSharingItemCount() - 1
    }

    private fun getTunesSectionStartIndex(): Int {
        // -1 marks a section that does not exist in this kind of set; a start and end of -1 can
        // match only position -1 in the range checks.
        return if (session.isAMetronomeSet) -1 else getSharingSectionStartIndex() + getSharingItemCount()
    }

    /**
     * With sharing off and three tunes the section covers 6 to 6 + 5 - 1 = 10.
     */
    private fun getTunesSectionEndIndex(): Int {
        return if (session.isAMetronomeSet) -1 else getTunesSectionStartIndex() + getTunesItemCount() - 1
    }

    private fun getBasicMetronomeSectionStartIndex(): Int {
        // Takes the slot that the tunes section uses in the other kind of set.
        return if (session.isAMetronomeSet) getSharingSectionStartIndex() + getSharingItemCount() else -1
    }

    private fun getBasicMetronomeSectionEndIndex(): Int {
        return if (session.isAMetronomeSet) getBasicMetronomeSectionStartIndex() + getBasicMetronomeCount() - 1 else -1
    }

    private fun getMetronomeDetailsSectionStartIndex(): Int {
        // For an unshared metronome set this is 6 + 2 = 8, so the details run from 8 to 16.
        return if (session.isAMetronomeSet) getBasicMetronomeSectionStartIndex() + getBasicMetronomeCount() else -1
    }

    private fun getMetronomeDetailsSectionEndIndex(): Int {
        return if (session.isAMetronomeSet) getMetronomeDetailsSectionStartIndex() + getMetronomeDetailsCount() - 1 else -1
    }

    // Return the section for the given absolute position
    // (i.e. the position of the item in the recycler view, not in the section)
    private fun sectionNameForPosition(position: Int): SectionName {
        // Assigned once by the nested if/else chain below, which checks the sections in display
        // order.
        val result: SectionName
        if (session.isAMetronomeSet) {
            // If it's a metronome set
            // Metronome Sets are
            // 1. Details: header, name, repeat, add intro
            // 2. Sharing: header, shared, shared-with
            // 3. Basic metronome: header, create advanced
            // 4. Metronome details: header, type, pulsing, rhythm, accents, sound pack, volumes
            val setDetailsItemCount = getSetDetailsItemCount()
            // Sections are tested in display order, and each branch only runs after every earlier
            // range has been ruled out.
            result = if ((0 <= position) && (position < setDetailsItemCount)) {
                SectionName.SetDetails
            } else {
                val sharingSectionStartIndex = getSharingSectionStartIndex()
                val sharingSectionEndIndex = getSharingSectionEndIndex()
                if ((sharingSectionStartIndex <= position) && (sharingSectionEndIndex >= position)) {
                    SectionName.Sharing
                } else {
                    val basicMetronomeSectionStartIndex = getBasicMetronomeSectionStartIndex()
                    val basicMetronomeSectionEndIndex = getBasicMetronomeSectionEndIndex()
                    if ((basicMetronomeSectionStartIndex <= position) && (basicMetronomeSectionEndIndex >= position)) {
                        SectionName.BasicMetronome
                    } else {
                        val metronomeDetailsSectionStartIndex =
                            getMetronomeDetailsSectionStartIndex()
                        val metronomeDetailsSectionEndIndex = getMetronomeDetailsSectionEndIndex()
                        if ((metronomeDetailsSectionStartIndex <= position)
                            && (metronomeDetailsSectionEndIndex >= position)
                        ) {
                            SectionName.MetronomeDetails
                        } else {
                            // Positions past the last section are logged and fall back to Tunes,
                            // which relativeItemPosition then turns into -1 for a metronome set.
                            Log.e(TAG, "Invalid position in metronome sectionNameForPosition: $position")
                            SectionName.Tunes
                        }
                    }
                }
            }
        } else {
            // else it's a section set
            // Section Sets are
            // 1. Details: header, name, repeat, add intro
            // 2. Sharing: header, shared, shared-with
            // 3. Tunes: header, [tune1, tune2...], add
            val setDetailsItemCount = getSetDetailsItemCount()
            // Example for an unshared set with three tunes: position 7 is outside 0 to 3 and
            // outside 4 to 5, so it falls into Tunes (6 to 10).
            result = if ((0 <= position) && (position < setDetailsItemCount)) {
                SectionName.SetDetails
            } else {
                val sharingSectionStartIndex = getSharingSectionStartIndex()
                val sharingSectionEndIndex = getSharingSectionEndIndex()
                if ((sharingSectionStartIndex <= position) && (sharingSectionEndIndex >= position)) {
                    SectionName.Sharing
                } else {
                    val tunesSectionStartIndex = getTunesSectionStartIndex()
                    val tunesSectionEndIndex = getTunesSectionEndIndex()
                    if ((tunesSectionStartIndex <= position) && (tunesSectionEndIndex >= position)) {
                        SectionName.Tunes
                    } else {
                        // Out-of-range positions are logged and still reported as Tunes; the tunes
                        // helpers then log the bad relative position again.
                        Log.e(TAG, "Invalid position in sectionNameForPosition: $position")
                        SectionName.Tunes
                    }
                }
            }
        }
        return result
    }

    // Return the position of the item within the given section
    // for the given absolute position in the recyclerview
    private fun relativeItemPosition(sectionName: SectionName, absolutePosition: Int): Int {
        // Subtracts the sizes of all earlier sections. Example: in an unshared metronome set,
        // absolute 10 in MetronomeDetails gives 10 - 4 - 2 - 2 = 2, the PULSING row.
        if (session.isAMetronomeSet) {
            // If it's a metronome set
            // Metronome Sets are
            // 1. Details: header, name, repeat, add intro
            // 2. Sharing: header, shared, shared-with
            // 3. Basic metronome: header, create advanced
            // 4. Metronome details: header, type, pulsing, rhythm, accents, sound pack, volumes
            return when (sectionName) {
                SectionName.SetDetails -> absolutePosition
                SectionName.Sharing ->
                    absolutePosition - getSetDetailsItemCount()
                SectionName.BasicMetronome ->
                    absolutePosition - getSetDetailsItemCount() - getSharingItemCount()
                SectionName.MetronomeDetails ->
                    absolutePosition - getSetDetailsItemCount() - getSharingItemCount() - getBasicMetronomeCount()
                else -> -1
            }
        } else {
            // else it's a section set
            // Section Sets are
            // 1. Details: header, name, repeat, add intro
            // 2. Sharing: header, shared, shared-with
            // 3. Tunes: header, [tune1, tune2...], add
            return when (sectionName) {
                // Example: in an unshared set, absolute 7 in Tunes gives 7 - 4 - 2 = 1, the first
                // tune row.
                SectionName.SetDetails -> absolutePosition
                SectionName.Sharing ->
                    absolutePosition - getSetDetailsItemCount()
                SectionName.Tunes ->
                    absolutePosition - getSetDetailsItemCount() - getSharingItemCount()
                else -> -1
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Item view type - general handler
    // View types: 1 tick, 100 label and image, 200 switch, 300 header,
    // 400 slider, 500 label and label, 700 int entry, 900 string entry
    override fun getItemViewType(position: Int): Int {
        // Uses the same two-step mapping as onBindViewHolder, so a row's cell type and its bound
        // content always come from the same section and index.
        val sectionName = sectionNameForPosition(position)
        val sectionItemPosition = relativeItemPosition(sectionName, position)
        val result = when (sectionName) {
            SectionName.SetDetails -> itemViewTypeForSetDetails(sectionItemPosition)
            SectionName.Sharing -> itemViewTypeForSharing(sectionItemPosition)
            SectionName.Tunes -> itemViewTypeForTunes(sectionItemPosition)
            SectionName.BasicMetronome -> itemViewTypeForBasicMetronome(sectionItemPosition)
            SectionName.MetronomeDetails -> itemViewTypeForMetronomeDetails(sectionItemPosition)
        }
        return result
    }

    //----------------------------------------------------------------------------------------
    // Item view type - section specific handlers
    private fun itemViewTypeForSetDetails(sectionItemPosition: Int): Int {
        // Each section helper returns -1 for an index it does not know; onCreateViewHolder turns
        // that into a LabelAndImageCell after logging.
        val result = when (sectionItemPosition) {
            0 -> HeaderCell.adapterViewTypeId
            1 -> StringEntryCell.adapterViewTypeId
            2 -> IntEntryCell.adapterViewTypeId
            3 -> LabelAndImageCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForSetDetails: $sectionItemPosition")
                -1
            }
        }
        return result
    }

    private fun itemViewTypeForSharing(sectionItemPosition: Int): Int {
        val result = when (sectionItemPosition) {
            0 -> HeaderCell.adapterViewTypeId
            1 -> LabelAndSwitchCell.adapterViewTypeId
            2 -> LabelAndLabelCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForSharing: $sectionItemPosition")
                -1
            }
        }
        return result
    }

    private fun itemViewTypeForTunes(sectionItemPosition: Int): Int {
        val numItems = session.set.tunes.size
        // Row 0 is the header. Rows 1 to the tune count are tunes, and the row after them is "ADD
        // TUNE", so with three tunes rows 1 to 4 all use the label-and-image cell.
        return if (0 == sectionItemPosition) {
            HeaderCell.adapterViewTypeId
        } else if (((1 <= sectionItemPosition) && (numItems >= sectionItemPosition)) || (sectionItemPosition == (numItems + 1))) {
            LabelAndImageCell.adapterViewTypeId
        } else {
            Log.e(TAG, "Invalid relativePosition in itemViewTypeForTunes: $sectionItemPosition")
            -1
        }
    }

    private fun itemViewTypeForBasicMetronome(sectionItemPosition: Int): Int {
        val result = when (sectionItemPosition) {
            0 -> HeaderCell.adapterViewTypeId
            1 -> LabelAndImageCell.adapterViewTypeId
            else -> {
                Log.e(TAG, "Invalid relativePosition in itemViewTypeForBasicMetronome: $sectionItemPosition")
                -1
            }
        }
        return result
    }

    private fun itemViewTypeForMetronomeDetails(sectionItemPosition: Int): Int {
        // Indexes 1 to 5 and 6 to 8 here must match the cases in
        // bindViewHolderForMetronomeDetails, because the bind code casts the cell to the type
        // chosen here.
        return if (0 == sectionItemPosition) {
            HeaderCell.adapterViewTypeId
        }
        // TYPE, PULSING, RHYTHM, ACCENTS, SOUND PACK
        else if ((1 <= sectionItemPosition) && (5 >= sectionItemPosition)) {
            LabelAndLabelCell.adapterViewTypeId
        } else if ((6 <= sectionItemPosition) && (8 >= sectionItemPosition)) {
            // ACCENT VOLUME
            // MAIN BEAT VOLUME
            // RHYTHM VOLUME
            LabelAndSliderCell.adapterViewTypeId
        } else {
            Log.e(TAG, "Invalid relativePosition in itemViewTypeForMetronomeDetails: $sectionItemPosition")
            -1
        }
    }

    //----------------------------------------------------------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder {
        // Every cell gets the shared theme; the two entry cells also get the activity.
        val cell: BaseCell = when (viewType) {
            HeaderCell.adapterViewTypeId -> HeaderCell(BrawTheme.getInstance(), parent.context)
            StringEntryCell.adapterViewTypeId -> StringEntryCell(
                BrawTheme.getInstance(),
                parent.context,
                activity
            )
            LabelAndImageCell.adapterViewTypeId -> LabelAndImageCell(
                BrawTheme.getInstance(),
                parent.context
            )
            IntEntryCell.adapterViewTypeId -> IntEntryCell(
                BrawTheme.getInstance(),
                parent.context,
                activity
            )
            LabelAndSwitchCell.adapterViewTypeId -> LabelAndSwitchCell(
                BrawTheme.getInstance(),
                parent.context
            )
            LabelAndLabelCell.adapterViewTypeId -> LabelAndLabelCell(
                BrawTheme.getInstance(),
                parent.context
            )
            LabelAndSliderCell.adapterViewTypeId -> LabelAndSliderCell(
                BrawTheme.getInstance(),
                parent.context
            )
            LabelAndTickCell.adapterViewTypeId -> LabelAndTickCell(
                BrawTheme.getInstance(),
                parent.context
            )
            else -> {
                // Logs unknown types, including the -1 from the item view type helpers, and falls
                // back to a label-and-image cell so a holder is still returned.
                Log.e(TAG, "Unexpected view type in onCreateViewHolder: $viewType")
                LabelAndImageCell(BrawTheme.getInstance(), parent.context)
            }
        }
        return GenericViewHolder(cell)
    }

    //----------------------------------------------------------------------------------------
    // Bind View Holder
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Views are recycled, so a click listener or state left over from a previous row is
        // cleared first; otherwise a reused cell could keep acting as the row it used to show.
        if (holder.itemView is BaseCell) {
            val cell = holder.itemView as BaseCell
            cell.setOnClickListener(null)
            cell.resetToDefaults()
        }

        // Binding is dispatched through the same mapping as getItemViewType; each section binder
        // casts holder.itemView to the cell type chosen there.
        val sectionName = sectionNameForPosition(position)
        val sectionItemPosition = relativeItemPosition(sectionName, position)
        when (sectionName) {
            SectionName.SetDetails -> bindViewHolderForSetDetails(holder, sectionItemPosition)
            SectionName.Sharing -> bindViewHolderForSharingDetails(holder, sectionItemPosition)
            SectionName.Tunes -> bindViewHolderForTuneDetails(holder, sectionItemPosition)
            SectionName.BasicMetronome -> bindViewHolderForBasicMetronome(holder, sectionItemPosition)
            SectionName.MetronomeDetails -> bindViewHolderForMetronomeDetails(holder, sectionItemPosition)
        }
    }

    //----------------------------------------------------------------------------------------
    private fun bindViewHolderForSetDetails(holder: GenericViewHolder, sectionItemPosition: Int) {
        // Position 0 sets only the title; rows 1 to 3 also attach handlers that write into
        // session.set.
        when (sectionItemPosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "SET DETAILS"
            }
            1 -> {
                val cell = holder.itemView as StringEntryCell
                cell.title = "SET NAME"
                cell.value = session.set.name
                cell.updateFromData()
                cell.setOnValueChangedListener(object : StringEntryCell.OnValueChangedListener {
                    override fun onValueChanged(value: String) {
                        // Blank names are ignored, so the stored name keeps its last non-blank
                        // value; changed() is called just before the assignment.
                        if (!value.isBlank()) {
                            editSetAdapterListener.changed()
                            session.set.name = value
                        }
                    }
                })
            }
            2 -> {
                val cell = holder.itemView as IntEntryCell
                cell.title = "SET REPETITIONS"
                // The entry cell is limited to 1 to 10 repetitions.
                cell.minValue = 1
                cell.maxValue = 10
                // Shows at least 1 even when the stored repeat is 0 or negative, for example a
                // stored 0 is shown as 1; the session itself is not changed until the user edits
                // the value.
                cell.value = 1.coerceAtLeast(session.set.repeat)
                cell.updateFromData()
                cell.setOnValueChangedListener(object : IntEntryCell.OnValueChangedListener {
                    override fun onValueChanged(newValue: Int) {
                        editSetAdapterListener.changed()
                        session.set.repeat = newValue
                    }
                })
            }
            3 -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = "ADD INTRO..."
                // This row is a plain action, so its image stays hidden.
                cell.imageView.visibility = View.INVISIBLE
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // don't add an intro if there's already one present
                        for (tune in session.set.tunes) {
                            // Any tune marked as an intro blocks a second one, wherever it sits in
                            // the list.
                            if (tune.barDetails.tuneType == MetronomeSession.TuneType.intro) {
                                messageDialog.titleText = "INTRO EXISTS"
                                messageDialog.buttons = BrawDialog.Buttons.rhs
                                messageDialog.theMessage = "The set already has an intro. You can remove it if you wish to add a new one."
                                messageDialog.showMe()
                                return
                            }
                        }

                        // don't add an intro if there are no tunes
                        if (session.set.tunes.isEmpty()) {
                            // the intro details are based on the first tune
                            messageDialog.titleText = "NO TUNES"
                            // Shows only the right-hand button, which is enough to dismiss the
                            // warning.
                            messageDialog.buttons = BrawDialog.Buttons.rhs
                            messageDialog.theMessage = "You must have at least 1 tune before adding an intro, as the intro details are based on the first tune."
                            messageDialog.showMe()
                            return
                        }

                        // Reached only when there is at least one tune and no intro, which
                        // addBarIntro and addRollingIntro depend on because both read tunes[0].
                        introDialog.showMe(introDialogListener)
                    }
                })
            }
            else -> Log.e(TAG, "Invalid relativePosition in bindViewHolderForSetDetails: $sectionItemPosition")
        }
    }

    private fun bindViewHolderForSharingDetails(holder: GenericViewHolder, sectionItemPosition: Int) {
        when (sectionItemPosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "SHARING"
            }
            1 -> {
                val cell = holder.itemView as LabelAndSwitchCell
                cell.title = "SHARED"
                // The switch shows the stored flag; the checked-change listener is attached after
                // this, so it is not yet set when this value is applied.
                cell.switch.isChecked = session.headers.isShared
                cell.switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        editSetAdapterListener.changed()
                        session.headers.isShared = isChecked
                        // Sharing on restores the list saved in sharedWithCache into sharedWith;
                        // sharing off saves sharedWith to the cache and empties it, so switching
                        // off and on again brings the same users back.
                        if (isChecked) {
                            session.headers.sharedWith.clear()
                            session.headers.sharedWithCache.toCollection(session.headers.sharedWith)
                            session.headers.sharedWithCache.clear()
                            // Notifies after isShared is already true, so getSharingItemCount has
                            // grown to 3 and the new "SHARED WITH" row appears directly below the
                            // switch.
                            notifyItemInserted(holder.adapterPosition + 1)
                        } else {
                            session.headers.sharedWithCache.clear()
                            session.headers.sharedWith.toCollection(session.headers.sharedWithCache)
                            session.headers.sharedWith.clear()
                            // isShared is already false here, so the count has dropped back to 2
                            // and the row directly below the switch is removed.
                            notifyItemRemoved(holder.adapterPosition + 1)
                        }
                    }
                })
            }
            2 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "SHARED WITH"
                // Shows the current number of users, for example "3 users".
                cell.valueText = session.headers.sharedWith.size.toString() + " users"
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(activity, EditSharingActivity::class.java)
                        activity.startActivity(intent)
                    }
                })
            }
            else -> Log.e(TAG, "Invalid relativePosition in bindViewHolderForSharingDetails: $sectionItemPosition")
        }
    }

    //----------------------------------------------------------------------------------------
    private fun bindViewHolderForTuneDetails(holder: GenericViewHolder, tuneIndex: Int) {
        // Here tuneIndex is the row index within the tunes section, so tune rows start at 1 and
        // the list entry is tuneIndex - 1.
        val numTunes = session.set.tunes.size
        when {
            0 == tuneIndex -> {
                // tune header
                val cell = holder.itemView as HeaderCell
                cell.title = "TUNES"
            }
            (1 <= tuneIndex && numTunes >= tuneIndex) -> {
                // Tune
                val cell = holder.itemView as LabelAndImageCell
                // Example: with three tunes, section row 2 shows tunes[1].
                cell.title = session.set.tunes[tuneIndex - 1].name
                cell.imageView.setImageResource(R.drawable.ic_reorder_black_24dp)
                cell.imageView.visibility = View.VISIBLE
                cell.imageView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        // Only the press on the reorder image starts a drag, so tapping elsewhere
                        // on the row still opens the tune.
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            dragStartListener.onStartDrag(holder)
                        }
                        // Returning false leaves the event unconsumed, so the image's normal touch
                        // handling still runs after the drag starts.
                        return false
                    }
                })
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(activity, EditTuneActivity::class.java)
                        // Passes the zero-based list index, which is captured when the row is
                        // bound; onItemDismiss and onItemMove trigger rebinds so this index stays
                        // current.
                        intent.putExtra("tuneIndex", tuneIndex - 1)
                        activity.startActivity(intent)
                    }
                })
            }
            ((1 + numTunes) == tuneIndex) -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = "ADD TUNE"
                cell.imageView.setImageResource(R.drawable.braw_asset_plus2)
                cell.imageView.visibility = View.VISIBLE
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        var newTune: Tune
                        // A new tune is a default tune when the list is empty or ends in an intro,
                        // and a deep copy of the last tune otherwise, so edits to the new tune do
                        // not change the one it was copied from.
                        if (session.set.tunes.isEmpty()) {
                            newTune = getDefaultTune()
                        } else {
                            // if the last tune is an intro, start from the default tune instead
                            val lastTune = session.set.tunes[session.set.tunes.size - 1]
                            newTune = if (lastTune.barDetails.tuneType == MetronomeSession.TuneType.intro) {
                                getDefaultTune()
                            } else {
                                lastTune.deepCopy()
                            }
                        }
                        // Appended last, so it lands in the row the "ADD TUNE" item is in now.
                        session.set.tunes.add(newTune)
                        // holder.adapterPosition is read at click time; inserting there puts the
                        // new tune in that row and moves "ADD TUNE" down one.
                        notifyItemInserted(holder.adapterPosition)
                    }
                })
            }
            else -> Log.e(TAG, "Invalid relativePosition in bindViewHolderForTuneDetails: $tuneIndex")
        }
    }

    private fun bindViewHolderForBasicMetronome(holder: GenericViewHolder, sectionItemPosition: Int) {
        when (sectionItemPosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "BASIC METRONOME"
            }
            1 -> {
                val cell = holder.itemView as LabelAndImageCell
                cell.title = "CREATE ADVANCED"
                // This button row is drawn with its title centred.
                cell.setCenterTitle(true)
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        // Rebuilds the first tune's parts and renames the set; metronomeToSet then
                        // refreshes the whole list.
                        metronomeToSet()
                    }
                })
            }
            else -> Log.e(TAG, "Invalid relativePosition in bindViewHolderForBasicMetronome: $sectionItemPosition")
        }
    }

    private fun bindViewHolderForMetronomeDetails(holder: GenericViewHolder, sectionItemPosition: Int) {
        // Every metronome detail editor is sent to tunes[0], because a metronome set uses only the
        // first tune.
        val tuneIndex = 0
        when (sectionItemPosition) {
            0 -> {
                val cell = holder.itemView as HeaderCell
                cell.title = "METRONOME DETAILS"
            }
            1 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "TYPE"
                // An empty tune list shows a blank value rather than reading tunes[0].
                cell.valueText = (
                    if (session.set.tunes.isNotEmpty())
                        session.set.tunes[0].barDetails.combinedTuneType().description()
                    else ""
                )
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        val intent = Intent(activity, EditTuneTypeActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            2 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "PULSING"
                // With no tunes the row is treated as having pulsing off.
                val swing = if (session.set.tunes.isNotEmpty())
                    SwingSetting.fromRatio(session.set.tunes[0].barDetails.swing)
                else SwingSetting.Off
                // Off and Unknown both show "PULSE OFF"; any other setting is shown with its
                // swingOrdinal.
                cell.valueText =
                    if ((SwingSetting.Off == swing) || (SwingSetting.Unknown == swing)) "PULSE OFF" else "PULSE " + swing.swingOrdinal()
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        val intent = Intent(activity, EditPulsingActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            3 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "RHYTHM"
                cell.valueText = if (session.set.tunes.isNotEmpty()) session.set.tunes[0].barDetails.rhythm.description() else ""
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        val intent = Intent(activity, EditRhythmActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            4 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "ACCENTS"
                var accentsDescription = ""
                var numAccents = 0
                var accentBeats = ""
                if (session.set.tunes.isNotEmpty()) {
                    val barDetails = session.set.tunes[0].barDetails
                    // The beat count comes from the time signature, and only beats that also have
                    // an entry in the accents list are checked.
                    val numBeats = barDetails.timeSignature().beatsPerBar()
                    for (i in 1.rangeTo(numBeats)) {
                        var description = "Beat $i"
                        val numericDescription = "$i"
                        val accentIndex = i - 1
                        // Accent entries past the end of the list count as unaccented. Example:
                        // with four beats and accents [true, false, true, false] the row reads
                        // "Beat 1, Beat 3".
                        if (accentIndex < barDetails.accents.size) {
                            if (barDetails.accents[accentIndex]) {
                                if (!accentsDescription.isBlank()) {
                                    accentsDescription += ", "
                                    accentBeats += ", "
                                }
                                accentsDescription += description
                                accentBeats += numericDescription
                                numAccents++
                            }
                        }
                    }

                    // Example: accents on beats 1, 2 and 3 give accentBeats "1, 2, 3", which
                    // replaces "Beat 1, Beat 2, Beat 3".
                    if (numAccents > 2) {
                        // use the shorter numeric form for more than two accents
                        accentsDescription = accentBeats
                    }
                }
                cell.valueText = accentsDescription
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        val intent = Intent(activity, EditAccentsActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            5 -> {
                val cell = holder.itemView as LabelAndLabelCell
                cell.title = "SOUND PACK"
                var soundDescription = ""
                if (session.set.tunes.isNotEmpty() && (ssm != null)) {
                    // The !! holds because the if above has checked ssm for null; an id the
                    // manager does not know shows "Unknown".
                    val soundSet = ssm!!.infoForId(session.set.tunes[0].barDetails.soundSetId)
                    soundDescription = soundSet?.name ?: "Unknown"
                }
                cell.valueText = soundDescription
                cell.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        editSetAdapterListener.changed()
                        val intent = Intent(activity, EditSoundsActivity::class.java)
                        intent.putExtra("tuneIndex", tuneIndex)
                        activity.startActivity(intent)
                    }
                })
            }
            6 -> {
                val cell = holder.itemView as LabelAndSliderCell
                cell.title = "ACCENT VOLUME"
                if (session.set.tunes.isNotEmpty()) {
                    val barDetails = session.set.tunes[0].barDetails
                    // The slider is wired only when the levels list has an entry for this sound;
                    // otherwise it keeps the defaults from resetToDefaults and has no listener.
                    if (SoundIndex.accent.ordinal < barDetails.levels.size) {
                        // Levels are fractions scaled to 0 to 100 and rounded, for example 0.8
                        // becomes 80.
                        cell.slider.progress =
                            Math.rint(100.0 * barDetails.levels[SoundIndex.accent.ordinal]).toInt()
                        cell.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                // Only user drags are written back, so setting the progress in
                                // code does not mark the set as changed.
                                if (fromUser) {
                                    editSetAdapterListener.changed()
                                    // The listener writes into the barDetails captured at bind
                                    // time. Example: progress 55 is stored as 0.55.
                                    barDetails.levels[SoundIndex.accent.ordinal] = progress / 100.0
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar) {}
                            override fun onStopTrackingTouch(seekBar: SeekBar) {}
                        })
                    }
                }
            }
            7 -> {
                val cell = holder.itemView as LabelAndSliderCell
                cell.title = "MAIN BEAT VOLUME"
                if (session.set.tunes.isNotEmpty()) {
                    val barDetails = session.set.tunes[0].barDetails
                    // Uses the same bounds check, scaling and write-back as the accent slider, for
                    // the main beat level.
                    if (SoundIndex.mainBeat.ordinal < barDetails.levels.size) {
                        cell.slider.progress =
                            Math.rint(100.0 * barDetails.levels[SoundIndex.mainBeat.ordinal]).toInt()
                        cell.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                if (fromUser) {
                                    editSetAdapterListener.changed()
                                    barDetails.levels[SoundIndex.mainBeat.ordinal] = progress / 100.0
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar) {}
                            override fun onStopTrackingTouch(seekBar: SeekBar) {}
                        })
                    }
                }
            }
            8 -> {
                val cell = holder.itemView as LabelAndSliderCell
                cell.title = "RHYTHM VOLUME"
                if (session.set.tunes.isNotEmpty()) {
                    val barDetails = session.set.tunes[0].barDetails
                    // Uses the same bounds check, scaling and write-back as the accent slider, for
                    // the rhythm level.
                    if (SoundIndex.rhythm.ordinal < barDetails.levels.size) {
                        cell.slider.progress =
                            Math.rint(100.0 * barDetails.levels[SoundIndex.rhythm.ordinal]).toInt()
                        cell.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                if (fromUser) {
                                    editSetAdapterListener.changed()
                                    barDetails.levels[SoundIndex.rhythm.ordinal] = progress / 100.0
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar) {}
                            override fun onStopTrackingTouch(seekBar: SeekBar) {}
                        })
                    }
                }
            }
            else -> Log.e(TAG, "Invalid relativePosition in bindViewHolderForMetronomeDetails: $sectionItemPosition")
        }
    }

    private fun addIntro(numBars: Int) {
        // A bar count of 0 comes from the "BAND INTRO" button and builds the scripted band intro;
        // any other count builds that many plain bars.
        val newIntro = if (0 == numBars) addRollingIntro() else addBarIntro(numBars)
        // The intro is inserted before every other tune, which is what hasIntro, canItemMove and
        // onItemMove expect.
        session.set.tunes.add(0, newIntro)
        // Inserting at index 0 shifts every tune row down by one, so the whole list is refreshed
        // rather than a single insert being notified.
        notifyDataSetChanged()
        editSetAdapterListener.changed()
    }

    private fun addBarIntro(numBars: Int): Tune {
        // Starts from a deep copy of the first tune, so the intro keeps its tempo and time
        // signature without changing the original tune.
        val tune = session.set.tunes[0].deepCopy()
        tune.name = "INTRO"
        tune.barDetails.tuneType = MetronomeSession.TuneType.intro
        tune.barDetails.soundSetId = 2

        // The copied parts are discarded and replaced by a single part. Example: 3 gives part "3
        // bar intro" holding three non-custom bars, each repeated once.
        tune.parts.clear()
        val part = Part()
        part.name = "$numBars bar intro"
        part.repeat = 1
        for (i in 0 until numBars) {
            val bar = Bar()
            bar.isCustom = false
            bar.repeat = 1
            part.bars.add(bar)
        }
        tune.parts.add(part)

        return tune
    }

    private fun addRollingIntro(): Tune {
        // Built from scratch rather than copied, in 2/4, with only the tempo taken from the first
        // tune.
        val tune = Tune()
        tune.name = "BAND INTRO"
        tune.repeat = 1
        tune.bpmFactor = 1.0
        tune.barDetails.tuneType = MetronomeSession.TuneType.intro
        // Reads tunes[0], which exists because the "ADD INTRO..." handler returns early when the
        // tune list is empty.
        tune.barDetails.bpm = session.set.tunes[0].barDetails.bpm
        tune.barDetails.timeSignatureNumerator = 2
        tune.barDetails.timeSignatureDenominator = 4
        tune.barDetails.swing = 1.0
        tune.barDetails.levels = arrayListOf(1.0, 0.8, 0.8)
        tune.barDetails.accents = arrayListOf(true, false, false, false)
        tune.barDetails.soundSetId = 2
        tune.barDetails.rhythm = MetronomeSession.Rhythm.unknown

        // Eight single-bar parts, each played once. Custom bars deep-copy the tune's barDetails,
        // which is already filled in above, so they share its tempo and time signature but have
        // their own accent lists.
        run {
            val part = Part()
            part.name = "Countdown"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = true
                // This deepCopy is taken only after barDetails has been fully set, so the custom
                // bar gets the finished details and not a default Tune's.
                bar.customDetails = tune.barDetails.deepCopy()
                bar.customDetails.accents = arrayListOf(false, false, false, false)
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        run {
            val part = Part()
            part.name = "Countdown"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = true
                bar.customDetails = tune.barDetails.deepCopy()
                bar.customDetails.accents = arrayListOf(false, false, false, false)
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        // Plain bars here have isCustom false and no custom details of their own, so they use the
        // tune's barDetails.
        run {
            val part = Part()
            part.name = "Band by the right!"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = false
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        run {
            val part = Part()
            part.name = "Quick!, March!"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = false
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        // These custom bars accent the first two entries, where the countdown bars above accent
        // none.
        run {
            val part = Part()
            part.name = "Rolls"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = true
                bar.customDetails = tune.barDetails.deepCopy()
                bar.customDetails.accents = arrayListOf(true, true, false, false)
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        run {
            val part = Part()
            part.name = "Rolls"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = false
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        run {
            val part = Part()
            part.name = "Drones"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = true
                bar.customDetails = tune.barDetails.deepCopy()
                bar.customDetails.accents = arrayListOf(true, true, false, false)
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        run {
            val part = Part()
            part.name = "E"
            part.repeat = 1
            run {
                val bar = Bar()
                bar.isCustom = false
                bar.repeat = 1
                part.bars.add(bar)
            }
            tune.parts.add(part)
        }

        return tune
    }

    /**
     * Only tune rows can be swiped away; the header, the "ADD TUNE" row and the last remaining
     * tune are always kept.
     */
    override fun canItemDismiss(position: Int): Boolean {
        val sectionName = sectionNameForPosition(position)
        if (sectionName == SectionName.Tunes) {
            val relativePosition = relativeItemPosition(sectionName, position)
            // Example with three tunes: relative 0 is the header and 4 is "ADD TUNE"; rows 1 to 3
            // can be dismissed.
            if (relativePosition <= 0) {
                // skip header
            } else if (relativePosition == (getTunesItemCount() - 1)) {
                // skip add Tune item
            } else if (session.set.tunes.size <= 1) {
                // skip if this is the only Tune left
            } else {
                return true
            }
        }
        return false
    }

    /**
     * Only the first tune is checked, because addIntro always inserts the intro at index 0 and
     * canItemMove keeps it there.
     */
    private fun hasIntro(): Boolean {
        return (session.set.tunes.size > 0)
                && (session.set.tunes[0].barDetails.tuneType == MetronomeSession.TuneType.intro)
    }

    /**
     * Like canItemDismiss, but an intro in the first tune row cannot be dragged, while a single
     * remaining tune still can.
     */
    override fun canItemMove(position: Int): Boolean {
        val sectionName = sectionNameForPosition(position)
        if (sectionName == SectionName.Tunes) {
            val relativePosition = relativeItemPosition(sectionName, position)
            if (relativePosition <= 0) {
                // skip header
            } else if (relativePosition == (getTunesItemCount() - 1)) {
                // skip add Tune item
            } else if ((1 == relativePosition) && hasIntro()) {
                // the intro stays first
            } else {
                return true
            }
        }
        return false
    }

    /**
     * canItemDismiss has already ruled out the header, the add row and the last tune, so
     * relativePosition - 1 is a valid list index here.
     */
    override fun onItemDismiss(position: Int) {
        val sectionName = sectionNameForPosition(position)
        if (sectionName == SectionName.Tunes) {
            val relativePosition = relativeItemPosition(sectionName, position)
            // Example: in an unshared set, absolute 8 is section row 2 and removes tunes[1].
            session.set.tunes.removeAt(relativePosition - 1)
            notifyItemRemoved(position)
            // Rows after the removed one are rebound so their click listeners capture the new,
            // shifted tune indexes.
            notifyItemRangeChanged(position, itemCount - position)
            editSetAdapterListener.changed()
        }
    }

    /**
     * Both positions must be in the tunes section; dropping onto the header, another section or
     * the "ADD TUNE" row is ignored.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        val fromSectionName = sectionNameForPosition(fromPosition)
        val toSectionName = sectionNameForPosition(toPosition)
        if ((fromSectionName == SectionName.Tunes) && (toSectionName == SectionName.Tunes)) {
            // Subtracting 1 turns section rows into list indexes, so the header becomes -1 and
            // "ADD TUNE" becomes the tune count.
            val fromRelativePosition = relativeItemPosition(SectionName.Tunes, fromPosition) - 1
            val toRelativePosition = relativeItemPosition(SectionName.Tunes, toPosition) - 1
            // The lower bound of 1 when an intro exists stops another tune from being moved above
            // it; the upper bound rules out the "ADD TUNE" row.
            if ((toRelativePosition >= (if (hasIntro()) 1 else 0)) && (toRelativePosition < session.set.tunes.size)) {
                // Builds a new list with the two entries swapped. Example: tunes [A, B, C], from 0
                // to 2 gives [C, B, A].
                val result = ArrayList<Tune>()
                for (i in 0 until session.set.tunes.size) {
                    if (i == fromRelativePosition) {
                        result.add(session.set.tunes[toRelativePosition])
                    } else if (i == toRelativePosition) {
                        result.add(session.set.tunes[fromRelativePosition])
                    } else {
                        result.add(session.set.tunes[i])
                    }
                }

                // The session's tune list is replaced by the new list.
                session.set.tunes = result
                notifyItemMoved(fromPosition, toPosition)
                // Both rows are rebound so their click listeners capture the new tune indexes.
                notifyItemChanged(fromPosition)
                notifyItemChanged(toPosition)
                editSetAdapterListener.changed()
            }
        }
    }

    /**
     * A 4/4 march at 100 bpm with accents on the first beat, used for the first tune and after an
     * intro.
     */
    private fun getDefaultTune(): Tune {
        val tune = Tune()
        tune.name = "New Tune"
        tune.repeat = 1
        tune.bpmFactor = 1.0
        tune.barDetails.tuneType = MetronomeSession.TuneType.march
        tune.barDetails.bpm = 100.0
        tune.barDetails.timeSignatureNumerator = 4
        tune.barDetails.timeSignatureDenominator = 4
        tune.barDetails.swing = 1.0
        tune.barDetails.levels = arrayListOf(1.0, 0.8, 0.8)
        tune.barDetails.accents = arrayListOf(true, false, false, false)
        tune.barDetails.soundSetId = 0
        tune.barDetails.rhythm = MetronomeSession.Rhythm.unknown

        // Two parts, "Part 1" and "Part 2", each one plain bar repeated 8 times.
        for (partIndex in 0..1) {
            val part = Part()
            part.name = "Part " + (1 + partIndex)
            part.repeat = 1

            val bar = Bar()
            bar.isCustom = false
            bar.repeat = 8
            part.bars.add(bar)

            tune.parts.add(part)
        }

        return tune
    }

    /**
     * Does nothing when there are no tunes; otherwise the first tune is turned into a set with two
     * parts, based on its current type and time signature.
     */
    private fun metronomeToSet() {
        if (session.set.tunes.isEmpty()) {
            return
        }
        // The time signature, type and combined type are read before the parts are cleared; the
        // rest of the method relies on them.
        val barDetails = session.set.tunes[0].barDetails
        val ts = barDetails.timeSignature()
        val tuneType = barDetails.tuneType
        val combinedType = barDetails.combinedTuneType()

        // The set and the first tune are both renamed after the combined type's description; any
        // other tunes are left unchanged.
        session.set.name = combinedType.description()
        session.set.tunes[0].name = combinedType.description()
        session.set.tunes[0].parts.clear()

        // 4/4 marches, strathspeys and reels play each part once; everything else plays each part
        // twice. Example: a 6/8 march gets 2.
        val partRepeats = if (((tuneType == MetronomeSession.TuneType.march) && (ts == TimeSignature.ts_4_4))
            || (tuneType == MetronomeSession.TuneType.strathspey)
            || (tuneType == MetronomeSession.TuneType.reel)
        ) {
            1
        } else {
            2
        }

        // A 9/8 march or jig halves the 8 bar repeats to 4. Example: a 9/8 jig ends up with 2 part
        // repeats of 4 bars.
        var barRepeats = 8
        if ((((tuneType == MetronomeSession.TuneType.march) && (ts == TimeSignature.ts_9_8))
                    || ((tuneType == MetronomeSession.TuneType.jig) && (ts == TimeSignature.ts_9_8)))
        ) {
            barRepeats = barRepeats / 2
        }

        // Always two parts, each holding a single plain bar with the repeats worked out above.
        for (partIndex in 0..1) {
            val part = Part()
            part.name = "Part " + (1 + partIndex)
            part.repeat = partRepeats

            val bar = Bar()
            bar.isCustom = false
            bar.repeat = barRepeats
            part.bars.add(bar)

            session.set.tunes[0].parts.add(part)
        }

        // The whole list is refreshed because the set name and the first tune both changed.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * The log tag used for every error this adapter logs.
         */
        const val TAG: String = "ESAdapter"
    }
}
