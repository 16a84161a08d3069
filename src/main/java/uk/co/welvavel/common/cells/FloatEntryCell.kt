/*
 * A label-and-value cell that edits a float. Tapping it opens a FloatEntryDialog filled with the
 * title, value and bounds. Only a confirm with the rhs button copies the dialog's value back,
 * refreshes the text and notifies the listener; any other choice leaves the value unchanged.
 */
package uk.co.welvavel.common.cells

import android.app.Activity
import android.content.Context
import android.view.View
import java.text.NumberFormat
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.FloatEntryDialog

open class FloatEntryCell(theme: AppTheme, context: Context, activity: Activity) : LabelAndLabelCell(theme, context) {

    var value = 0f
    var minValue = 0f
    /**
     * The cell never clamps value into minValue..maxValue. It only passes these bounds to the
     * dialog.
     */
    var maxValue = 1f

    var editDialog: FloatEntryDialog = FloatEntryDialog(theme, context, activity)

    interface OnValueChangedListener {
        fun onValueChanged(newValue: Float)
    }

    var mOnValueChangedListener: OnValueChangedListener? = null

    fun updateFromData() {
        // Format the value for display
        val nf = NumberFormat.getInstance()
        nf.maximumFractionDigits = 1
        // Uses the default locale with at most one fraction digit. For example, 1234.56f shows as
        // "1,234.6" in an English locale.
        valueText = nf.format(value.toDouble())
        invalidate()
    }

    fun setOnValueChangedListener(listener: OnValueChangedListener) {
        mOnValueChangedListener = listener
    }
    fun removeOnValueChagnedListener() {
        mOnValueChangedListener = null
    }
    override fun initialize() {
        super.initialize()
        // Subclass setup runs first, then the editor click handler is attached and theme colours
        // are applied.
        setOnClickListener(showEditorDialog)
        setThemeColors()
    }

    override fun resetToDefaults() {
        super.resetToDefaults()
        // Attaches the editor handler again after the superclass reset so the cell stays editable.
        setOnClickListener(showEditorDialog)
    }

    private val showEditorDialog = View.OnClickListener {
        editDialog.titleText = title
        editDialog.singleButton = false
        editDialog.value = value
	    editDialog.minValue = minValue
        editDialog.maxValue = maxValue

        editDialog.showMe(object : BrawDialog.CompletionFunctor {
            override fun onComplete(button: BrawDialog.ButtonChoice) {
                if (button === BrawDialog.ButtonChoice.rhs) {
                    // The display is refreshed before the listener runs, so the listener sees the
                    // cell's text already updated.
                    value = editDialog.value
                    updateFromData()
                    mOnValueChangedListener?.onValueChanged(value)
                }
            }
        })
    }

    companion object {
        @JvmField
        val adapterViewTypeId = 600
    }
}
