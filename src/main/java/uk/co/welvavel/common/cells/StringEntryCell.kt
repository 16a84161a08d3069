package uk.co.welvavel.common.cells

import android.app.Activity
import android.content.Context
import android.view.View
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.TextEntryDialog

/**
 * Shows a text value on the right and edits it in a TextEntryDialog, the text counterpart of
 * IntEntryCell.
 */
open class StringEntryCell(theme: AppTheme, context: Context, activity: Activity) : LabelAndLabelCell(theme, context) {

    var value = ""

    var editDialog: TextEntryDialog = TextEntryDialog(theme, context, activity)

    interface OnValueChangedListener {
        fun onValueChanged(newValue: String)
    }

    var mOnValueChangedListener: OnValueChangedListener? = null

    /**
     * The text's width changes with the value, so the value is placed again by a layout pass.
     */
    fun updateFromData() {
        valueText = value
        requestLayout()
        invalidate()
    }

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        mOnValueChangedListener = listener
    }

    override fun initialize() {
        super.initialize()
        setOnClickListener(showEditorDialog)
        setThemeColors()
    }

    /**
     * The click listener is set again after the base reset so the cell still opens the editor.
     */
    override fun resetToDefaults() {
        super.resetToDefaults()
        setOnClickListener(showEditorDialog)
    }

    private val showEditorDialog = View.OnClickListener {
        editDialog.titleText = title
        editDialog.singleButton = false
        editDialog.value = value

        editDialog.showMe { button ->
            // Only the rhs button commits; cancel leaves value and the listener untouched.
            if (button === BrawDialog.ButtonChoice.rhs) {
                value = editDialog.value
                updateFromData()
                mOnValueChangedListener?.onValueChanged(value)
            }
        }
    }

    companion object {
        /**
         * Keep distinct from the other cell type ids (100, 300, 500, 600, 700).
         */
        @JvmField
        val adapterViewTypeId = 900
    }
}
